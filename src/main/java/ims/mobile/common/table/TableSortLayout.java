/*
 * Adds per-column sorting and filtering state to a table layout and shows it in clickable header
 * cells. Sorts are an ordered list whose position is the sort priority, and filters are a map from
 * column index to filter text. Tapping a sortable header opens a ColumnSorterDialog with that
 * column's current filter and sort. The list and the map change through the mutators, and
 * changeSortIcon redraws every sortable header from them.
 */
package ims.mobile.common.table;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import ims.mobile.capi.R;
import ims.mobile.common.Utils;
import ims.mobile.main.CadasActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TableSortLayout extends TableLayoutEx {

	private ArrayList<ColumnSort> sortColumns;
	private HashMap<Integer, String> filterColumns;
	/**
	 * Colors are resolved once per layout: grey for normal header text, light grey as the
	 * background of a filtered column.
	 */
	private int colGrey = ContextCompat.getColor(getContext(), R.color.grey);
	private int colLtGrey = ContextCompat.getColor(getContext(), R.color.light_grey);

	public TableSortLayout(CadasActivity act) {
		super(act);
		sortColumns = new ArrayList<ColumnSort>();
		filterColumns = new HashMap<Integer,String>();
	}

	public void setModel(AbstractTableModel mdl) {
		super.setModel(mdl);
		changeSortIcon();
	}

	/**
	 * Header text is broken into lines when the auto break count is positive. Only sortable
	 * columns outside selection mode get a click listener, with the column index kept as the tag
	 * so the click can find its column.
	 */
	protected View createHeaderView(boolean selection, int col) {
		HeaderView tv = new HeaderView(ca);
		String txt = model.getHeader(col);
		int maxCharCnt = getAutoColumnBreak(col);
		tv.setText(maxCharCnt > 0 ? breakText(txt, maxCharCnt) : txt);
		if (!selection && ((AbstractTableSortModel) model).isColumnSortable(col)) {
			tv.setTag(col);
			tv.setOnClickListener(this);
		}
		return tv;
	}

	/**
	 * Header clicks open the sort dialog; any other view goes to the superclass handling.
	 */
	public void onClick(View view) {
		if (view instanceof HeaderView)
			openDialogFragment((HeaderView)view);
		else
			super.onClick(view);
	}
	
    private void openDialogFragment(HeaderView view) {
		// A header without an Integer tag does nothing when clicked.
		if (view.getTag() != null && view.getTag() instanceof Integer){
			Integer column = (Integer) view.getTag();
			ColumnSort sort = getSort(column);
			String filter = filterColumns.get(column);
			ColumnSorterDialog df = new ColumnSorterDialog(ca, this, view, filter, sort);
			df.show(ca.getFragmentManager(), "odf");
		}
    }

	/**
	 * Returns the order flag of a sorted column; a column that is not in the sort list throws
	 * IllegalArgumentException.
	 */
	public boolean getSortOrder(int column) {
		ColumnSort sort = getSort(column);
		if (sort == null)
			throw new IllegalArgumentException("Column is not sorted "+column);
		return sort.order;
	}

	/**
	 * Linear search by column; returns null when the column is not sorted.
	 */
	private ColumnSort getSort(int column) {
		for (ColumnSort cs: sortColumns)
			if (cs.column == column)
				return cs;
		return null;
	}

	/**
	 * Columns in priority order, highest priority first.
	 */
	public int[] getSortedColumns() {
		int[] cols = new int[sortColumns.size()];
		for (int i = 0; i < sortColumns.size(); i++)
			cols[i] = sortColumns.get(i).column;
		return cols;
	}

	public TableSortLayout.ColumnSort[] getColumnSorts() {
		return sortColumns.toArray(new TableSortLayout.ColumnSort[0]);
	}

	/**
	 * The list is copied into a new ArrayList because the Arrays.asList view is fixed-size, and
	 * addSortColumn and remSortColumn must add to and remove from it.
	 */
	public void setColumnSorts(TableSortLayout.ColumnSort[] sorts) {
		sortColumns = new ArrayList<ColumnSort>(Arrays.asList(sorts));
	}

	/**
	 * Removing first keeps one entry per column and moves a re-added column to the lowest
	 * priority, e.g. sorts on 2 then 5, after adding 2 again, become 5 then 2.
	 */
	protected void addSortColumn(int column, boolean order) {
		remSortColumn(column);
		ColumnSort cs = new ColumnSort(column, order);
		sortColumns.add(cs);
	}

	/**
	 * remove is given the very instance that getSort found.
	 */
	protected void remSortColumn(int column) {
		ColumnSort cs = getSort(column);
		if (cs != null)
			sortColumns.remove(cs);
	}

	/**
	 * Changes the order in place so the column keeps its priority; a column that is not sorted is
	 * ignored.
	 */
	protected void changeSortOrder(int column, boolean order) {
		ColumnSort cs = getSort(column);
		if (cs != null)
			cs.order = order;
	}

	protected boolean isMultiSort() {
		return sortColumns.size() > 1;
	}

	/**
	 * The loop index serves as both column index and header child index. Filter and sort marks are
	 * set independently, and the number shown is the one-based position in the sort list.
	 */
	protected void changeSortIcon() {
		for (int i = 0; i < headerRow.getChildCount(); i++) {
			if (!((AbstractTableSortModel) model).isColumnSortable(i))
				continue;
			HeaderView tv = (HeaderView) headerRow.getChildAt(i);
			boolean isFiltered = filterColumns.containsKey(i);
			ColumnSort sort = getSort(i);
			if (sort != null)
				tv.setSort(sort.order, sortColumns.indexOf(sort)+1, isFiltered, isMultiSort());
			else
				tv.setSort(null, -1, isFiltered, isMultiSort());
		}
	}

	public static class ColumnSort {
		public int column;
		public boolean order;

		public ColumnSort(int c, boolean o) {
			column = c;
			order = o;
		}

		/**
		 * Matches on the column only and ignores the order.
		 */
		public boolean equals(ColumnSort obj) {
			return column == obj.column;
		}
	}

	/**
	 * Returns the live map, so a caller's changes alter the filter state directly;
	 * setFilterColumns likewise keeps the map it is given.
	 */
	public HashMap<Integer, String> getFilter() {
		return filterColumns;
	}
	
	public void setFilterColumns(HashMap<Integer, String> filter){
		this.filterColumns = filter;
	}


	/**
	 * Header cell made of a bold label, with a sort indicator before it only while its column is
	 * sorted.
	 */
	class HeaderView extends LinearLayout {
    	private TextView tv;
    	private TextView sortImage;

    	public HeaderView(CadasActivity ca) {
    		super(ca);
			setPadding(0, 14, 0, 14);
			setBackgroundColor(Color.TRANSPARENT);
    		setGravity(Gravity.CENTER);
    		tv = new AppCompatTextView(ca);
    		tv.setId(Utils.generateViewId());
			tv.setTextColor(colGrey);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.BOLD));
    		addView(tv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

    	public CharSequence getText() {
    		return tv.getText();
    	}

    	public void setText(String txt) {
    		tv.setText(txt);
    	}

		/**
		 * Filter colors are applied first, then a sort turns the label black. With several sorts
		 * the indicator shows its priority number with the arrow above it, and with one sort only
		 * an arrow to its left; true selects arrow_up.
		 */
		public void setSort(Boolean isAsc, int numCol, boolean isFiltered, boolean multi) {
			if (isFiltered) {
				setBackgroundColor(colLtGrey);
				tv.setTextColor(Color.WHITE);
			} else {
				setBackgroundColor(Color.TRANSPARENT);
				tv.setTextColor(colGrey);
			}
    		if (isAsc != null) {
				tv.setTextColor(Color.BLACK);
    			// Created lazily and inserted at index 0 so it sits before the label.
    			if (sortImage == null) {
    				sortImage = new AppCompatTextView(ca);
					sortImage.setTextColor(Color.BLACK);
    				sortImage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
					sortImage.setPadding(0, 0, 5, 0);
					sortImage.setGravity(Gravity.CENTER);
	    			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    			addView(sortImage, 0, lp);
	        	}
    			if (multi)
    				sortImage.setText(String.valueOf(numCol));
    			else
    				sortImage.setText("");
    			if (multi)
					sortImage.setCompoundDrawablesWithIntrinsicBounds(0, isAsc ? R.drawable.arrow_up : R.drawable.arrow_down, 0, 0);
    			else
					sortImage.setCompoundDrawablesWithIntrinsicBounds(isAsc ? R.drawable.arrow_up : R.drawable.arrow_down, 0, 0, 0);
    		} else {
    			// Clearing the reference makes the next sort create a fresh indicator.
    			removeView(sortImage);
    			sortImage = null;
    		}
			invalidate();
    	}
    }
}
