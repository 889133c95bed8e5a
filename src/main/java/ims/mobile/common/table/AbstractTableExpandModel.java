package ims.mobile.common.table;

import java.util.HashMap;

/**
 * Abstract class to load more data
 *
 */
public abstract class AbstractTableExpandModel extends AbstractTableSortModel {
	/**
	 * how many rows
	 */
	private static final int EXTEND_SIZE = 100;
	/**
	 * start point offset
	 */
	private int offset = 0;
	/**
	 * current visible part
	 */
	private int start = 0,end = 0;
	/**
	 * to more records in table
	 */
	private boolean canGoNext = true;
	
	/**
	 * how much rows to show 
	 */
	public int getExtendSize() {
		return EXTEND_SIZE;
	}

	/**
	 * extend table
	 * @param next to next if true or up if false 
	 * @param refresh reload table data
	 * @return count rows 
	 */
	public int extendRows(Boolean next,boolean refresh) throws Exception {
		// Keeps a window of rows [start, end) with at most two pages of getExtendSize() rows;
		// getExtend loads the rows from offset, which later index lookups subtract.
		int count = 0;
		if(next == null){
			// A refresh goes back to the first page; canGoNext stays true only when a full page
			// came back.
			if(refresh){
				start = offset = 0;
				count = getExtend(offset,getExtendSize());
				end = start + count;
				canGoNext = count == getExtendSize();
			} else {
				// Without refresh the current window is fetched again at its own size.
				offset = start;
				count = getExtend(offset,end - start);
			}
		} else {
            if (next) {
            	int last = offset;
                offset = end;
                count = getExtend(offset,getExtendSize());
                if(count > 0){
                	// The window starts to slide only once it holds more than one page. From start
                	// 0, end 100, paging down gives 0..200; paging again gives 100..300.
                	if(end > getExtendSize())
		                start += getExtendSize();
		            end += count;
				} else
					offset = last;
				canGoNext = count == getExtendSize();
            } else {
            	if(start > 0){
        			// One page back from start 100, end 300 gives start 0, end 200 and a fetch
        			// from offset 0.
        			offset = start -= getExtendSize();
        			end = start + getExtendSize()*2;
        			count = getExtend(offset,getExtendSize());
        			canGoNext = count == getExtendSize();
        		}
            }
        }
		return count;
	}
	
	public abstract int getExtendRowCount();
	
	public abstract String getExtendValueAt(int row,int column);
	
	public abstract int getExtend(int offset,int count) throws Exception ;

	public abstract int getTotalCount() throws Exception;
	
	public int getOffset(){
		return offset;
	}
	
	public int getVisibleStart(){
		return start;
	}
	
	@Override
	public String getValueAt(int row,int column){
		// Turns an absolute table row into an index into the rows fetched from offset.
		return getExtendValueAt(row - offset,column);
	}

	@Override
	public int getRowCount() {
		// The row count is the end of the window, not the number of fetched rows.
		return end;
	}
	
	@Override
	public void changeSort(int[] ints, HashMap<Integer, String> filter) {
	}
	
	public boolean canGoNext(){
		return canGoNext;
	}
	
	public boolean canGoPrev(){
		return start > 0;
	}
}
