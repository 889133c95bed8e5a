package ims.mobile.common.table;

/**
 * Data behind a TableLayoutEx: a header per column and a text per cell.
 */
public abstract class AbstractTableModel {

	/**
	 * @return number of rows
	 */
	public abstract int getRowCount();

	/**
	 * @return number of columns
	 */
	public abstract int getColCount();

	/**
	 * @param col column index
	 * @return column header text
	 */
	public abstract String getHeader(int col);

	/**
	 * @param row row index
	 * @param col column index
	 * @return cell text
	 */
	public abstract String getValueAt(int row, int col);

}
