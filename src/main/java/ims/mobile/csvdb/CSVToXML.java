package ims.mobile.csvdb;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Class for CSV to XML conversion.
 * 
 * 
 */

public class CSVToXML {

  public static final String VERSION="1.1";

  
  
  
  /**
   * SQL query handling.
   * @param csv CSV file imported to CSV class
   * @param query SQL query
   * @return array of results.
   * @throws CSVQueryException 
   * @throws CSVConditionException 
   * @throws IOException 
   */
  public String[][] ConvertCSVToArray(CSV csv, String query)
      throws CSVQueryException, CSVConditionException, IOException{
    
long time=SystemClock.currentTimeMillis();
    
    CSVQueryParser qp=new CSVQueryParser(query);
    
    // Holds the key of every row already returned; used only for DISTINCT.
    Vector <String>diced = new Vector <String>();
    List<String[]> list=new LinkedList<String[]>(); // store result of query
    
    int counter=0;
    int counterSelected=0;
    
    while(true){
      ArrayList<String> cells=csv.getNextCellsAsList();
    
      if(cells == null)
        break;
      // Counted before filtering, so counter is the 1-based line number of the file. It is used
      // both for POS and for select id 0.
      counter++;
      
      // Lines with fewer cells than any referenced id are skipped, so cell access stays in range.
      if(qp.getMaxSelectCellId()> cells.size() || qp.getMaxWhereCellId()> cells.size() )
        continue;
      
      if(!qp.checkCondtion(cells,counter))
        continue;
      
      // Checked before adding, so at most 2001 rows are returned; the next matching line throws,
      // even a DISTINCT duplicate.
      if(counterSelected > 2000)
        throw new CSVQueryException("Result of query is to large to send (more than 2000) !");
        
      String[] line=new String[qp.getSelectCellIds().length];
      
      // creating single entry in result
      String order="";
      for(int i=0; i < qp.getSelectCellIds().length; i++){    
        String cell;
        if(qp.getSelectCellIds()[i]==0)
          cell=String.valueOf(counter);
        else
          cell=cells.get(qp.getSelectCellIds()[i]-1);
        line[i]=cell;
        // The DISTINCT key joins the selected values, each prefixed with its length.
        order+=String.valueOf(cell).length()+":"+cell;
     
      }
    
      // contains is a linear scan over every key kept so far.
      if(qp.isDistinct() && diced.contains(order))
        continue;
      
      list.add(line);     
      counterSelected++;
      if(qp.isDistinct()) diced.addElement(order);
    }
    
    DebugMessage.println("query "+query+" time "+(SystemClock.currentTimeMillis()-time)+" "+list.size(),DebugMessage.MESSAGE);
    
    return list.toArray(new String[0][]);
  }
}
