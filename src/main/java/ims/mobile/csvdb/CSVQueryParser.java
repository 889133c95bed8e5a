package ims.mobile.csvdb;

import ims.mobile.common.RE;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * CSVQueryParser extract part of of SQL query regarding to CSV files.
 */
public class CSVQueryParser {

  private String where = null;
  
  private String select = null;

  private int[] selectCellIds = null;

  private String[] selectCellNames = null;
  
  private String query=null;
  
  private CSVCondtionParser cp = null; // compiled condition

  private boolean distinct = false;

  /**
   * Constructor.
   * @param query SQL query.
   * 
   * @throws CSVQueryException
   * @throws CSVConditionException
   */
  public CSVQueryParser(String query) throws CSVQueryException, CSVConditionException {
    this.query=query;
    
    where = extractWhere(query);
    select = extractSelect(query);
    selectCellNames = extractSelectCellNames(select);
    selectCellIds = extractSelectCellIds(select);
    distinct = extractDistinct(query);
    cp = new CSVCondtionParser(where);
  }

  /**
   *  Check if line of  csv file meets condition specified in query where part.
   *  
   *  
   * @param cells line of CSV file form CSV.getNextCellsAsList().
   * @param position  line number of CSV file.
   * @return true if condtion in Where part is true.
   */
  public boolean checkCondtion(ArrayList<String> cells,int position){
    return cp.checkCondition(cells,position);
  }

  /**
   * @return true if query contains DISTINCT option.
   */
  public boolean isDistinct() {
    return distinct;
  }

  /**
   * @return Query select part.
   */
  public String getSelect() {
    return select;
  }

  /**
   * @return Cells IDs specified in query.
   */
  public int[] getSelectCellIds() {
    return selectCellIds;
  }

  /**
   * @return Cell names specified in query.
   */
  public String[] getSelectCellNames() {
    return selectCellNames;
  }

  /**
   * @return Query where part.
   */
  public String getWhere() {
    return where;
  }
  
  /**
   * @return Query.
   */
  public String getQuery() {
    return query;
  }
  
  /**
   * @return maximum cell number speciied in select part.
   */
  public int getMaxSelectCellId(){
    // POS items have id 0, so a select that lists only POS gives 0.
    int[] ids= getSelectCellIds();
    int max=0;

    for(int i=0; i<ids.length; i++){
      int temp=ids[i];
      if(temp>max)
        max=temp;
    }
    return max;
  }

  /**
   * @return maximum cell number speciied in where part.
   */
  public int getMaxWhereCellId(){
    return cp.getMaxCellId();
  }
 
  
  /**
   * Extract cells names from select part of query.
   * @param select select from SQL query
   * @return cells names
   * @throws CSVQueryException 
   */
  private String[] extractSelectCellNames(String select) throws CSVQueryException {
    String[] cells = this.extractSelectCells(select);

    String[] ret = new String[cells.length];

    for (int i = 0; i < cells.length; i++) {
      ret[i] = extractCell(cells[i])[0];
    }

    return ret;
  }

  /**
   * Extract cells IDs from select part of query.
   * @param select select from SQL query
   * @return cells IDs
   * @throws CSVQueryException 
   */
  private int[] extractSelectCellIds(String select) throws CSVQueryException {
    String[] cells = extractSelectCells(select);

    int[] ret = new int[cells.length];

    for (int i = 0; i < cells.length; i++) {
      ret[i] = Integer.parseInt(extractCell(cells[i])[1]);
    }

    return ret;
  }

  /**
   * Extract cell from single part of select.
   * @param s part of select
   * @throws CSVQueryException 
   */
  private String[] extractCell(String s) throws CSVQueryException {
    // A select item is CELL[n], POS or letters, optionally followed by AS alias.
    RE r = new RE("^\\s*((CELL\\[(\\d+)\\])|POS|([a-z]+))(\\s+AS\\s+(\\w+))?\\s*$", RE.MATCH_CASEINDEPENDENT);
        
    if(!r.match(s))
      throw new CSVQueryException("Invalid cell definition in '" + s + "'");
  
    // Returns {alias or null, id}. POS gets id "0", which later stands for the line number.
    // Examples: "B AS name" gives {"name","2"}, and "CELL[3]" gives {null,"3"}.
    String[] ret= {r.getParen(6),r.getParen(2)==null?"0":r.getParen(3)};
    if(r.getParen(4)!=null){
      ret[1]=String.valueOf(CSV.cell4ExcelColumnName(r.getParen(4)));
    }
    return ret;
  }

  /**
   * Extract cells from select part of query.
   * @param select select from SQL query
   * @return cells
   */
  private String[] extractSelectCells(String select) {
    Vector <String>v=new Vector <String>();
    
    // StringTokenizer skips empty tokens, so "a,,b" yields two items.
    StringTokenizer st = new StringTokenizer(select, ",");
    while (st.hasMoreElements()) {
      v.add(st.nextToken());
    }
    return v.toArray(new String[0]);
  }

  /**
   * Extract where part of query.
   * @param query SQL
   * @return Where part of query
   * @throws CSVQueryException
   */
  private String extractWhere(String query) throws CSVQueryException {
    // The condition is everything after WHERE up to the end of the query.
    RE r = new RE("WHERE\\s*(.+)\\s*$", RE.MATCH_CASEINDEPENDENT);
    if(!r.match(query)||r.getParenCount()<2)
      throw new CSVQueryException("Invalid query, where requaired in '"+query+"'");
    return r.getParen(1);

  }
  
  /**
   * Extract select part of query.
   * @param query SQL
   * @return Select part of query
   * @throws CSVQueryException
   */
  private String extractSelect(String query) throws CSVQueryException {
    // Group 1 takes an optional DISTINCT, so it is not part of the select list.
    RE r = new RE("^SELECT(\\s+DISTINCT)?\\s*(.+)\\s*WHERE", RE.MATCH_CASEINDEPENDENT);
    if(!r.match(query))
      throw new CSVQueryException("Invalid query, select requaired in '"+query+"'");
    return r.getParen(2);

  }
  
  /**
   * Check if query contains DISTINCT option.
   * @param query SQL
   * @return  true if query contains DISTINCT option.
   * @throws CSVQueryException
   */  
  private boolean extractDistinct(String query) throws CSVQueryException {
    RE r = new RE("^SELECT\\s+DISTINCT\\s+", RE.MATCH_CASEINDEPENDENT);
    return r.match(query);
}

 

}
