package ims.mobile.common.table;

import java.util.HashMap;

/**
 * TableModel for sorting
 * 
 *
 */
public abstract class AbstractTableSortModel extends AbstractTableModel {

	/**
	 * select by filter and sort it
	 * @param order sorting order
	 * @param filters filters
	 */
	public abstract void changeSort(int[] order, HashMap<Integer, String> filters);
	
	/**
	 * @param column column index
	 * @return all column values
	 */
	public abstract String[] getValues(int column);

	/**
	 * @param column column index
	 * @return sorted flag
	 */
	public abstract boolean isColumnSortable(int column);

}
