package ims.mobile.db;

/**
 * One ORDER BY column of the target list.
 */
public class SortColumn {
	public String columnName;
	public boolean ascending;
}
