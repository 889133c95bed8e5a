/*
 * Shows an AbstractTableModel as a scrollable grid whose header row stays fixed while data rows
 * scroll vertically. setModel must run first: it builds a HorizontalScrollView holding a header
 * TableLayout, whose first row is the fixed header and whose second child is a vertical ScrollView
 * around the data TableLayout. The data table's child 0 is a zero-height copy of the header, so
 * data row n is child n+1 and column widths include the header text; after each layout those
 * widths are copied to the fixed header. Rows are built on a worker thread and attached on the UI
 * thread, and a click or an up/down key moves a single highlighted row.
 */
package ims.mobile.common.table;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.main.CadasActivity;

import java.util.ArrayList;

public class TableLayoutEx extends HorizontalScrollView implements View.OnClickListener {
	protected TableLayout table;
	protected ScrollView scroll;
	/**
	 * Must be set before open!
	 */
	protected AbstractTableModel model;
	protected CadasActivity ca;
	/**
	 * -1 means no row is selected; selectedItem is the highlighted TableRow and is null exactly
	 * when selectedRow is -1.
	 */
	protected int selectedRow = -1;
	protected TableRow selectedItem = null;
	protected TableRow headerRow;
	protected int selectedColor = Color.CYAN;
	protected int rowColor = Color.TRANSPARENT;
	/**
	 * Header wrap length in characters; the default of -1 turns wrapping off unless a subclass
	 * overrides getAutoColumnBreak.
	 */
	private int autoColumnBreak = -1;
	
	public TableLayoutEx(CadasActivity context) {
		super(context);
		this.ca = context;
		this.selectedColor = ContextCompat.getColor(context, R.color.light_grey);
	}
	
	public void setModel(AbstractTableModel model){
		this.model = model;
		table = new TableLayout(ca){
			@Override
		    protected void onLayout (boolean changed, int l, int t, int r, int b) {
		        super.onLayout(changed, l, t, r, b);
		        // keep header column widths in line with the table columns
		        TableRow row = (TableRow) table.getChildAt(0);
		        // The loop walks the data table's child 0, the zero-height header copy, so it
		        // covers every column even before any data row is attached.
		        for (int i = 0; i < row.getChildCount(); i++) {
		            ViewGroup.LayoutParams lp = headerRow.getChildAt(i).getLayoutParams();
		            // Only a differing width requests a new header layout, so a pass where the
		            // widths already match asks for no further layout.
		            if (lp.width != row.getChildAt(i).getWidth()) { 
		                lp.width = row.getChildAt(i).getWidth();
		                headerRow.requestLayout();
		            }  
		        }
		    }
		};
		table.setStretchAllColumns(true);
		table.setShrinkAllColumns(false);
		table.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE| LinearLayout.SHOW_DIVIDER_END);
		table.setDividerDrawable(getResources().getDrawable(R.drawable.table_row_divider));

		TableLayout headerTable = new TableLayout(ca);
	    headerRow = createHeader(false);
		headerTable.addView(headerRow);
		// createHeader(true) builds zero-height cells: this copy sits in the data table only so
		// the column widths take the header text into account.
		table.addView(createHeader(true));
		
		scroll = new ScrollView(ca);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(10, 0, 10, 0);
		scroll.setLayoutParams(layoutParams);
		scroll.setHorizontalScrollBarEnabled(true);
		scroll.setVerticalScrollBarEnabled(true);
		scroll.setFillViewport(true);
		scroll.setMinimumHeight(150);
		scroll.addView(table);
		// The scroll view sits below the fixed header row in the same TableLayout, so vertical
		// scrolling moves only the data rows.
		headerTable.addView(scroll);

		this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.setHorizontalScrollBarEnabled(true);
		this.setVerticalScrollBarEnabled(true);
		this.setFillViewport(true);
		this.setMinimumHeight(150);
		this.addView(headerTable);
		
		// Rows load asynchronously, so the table can still be empty when setModel returns.
		addTableRows(true);
		table.setFocusable(true);
		table.setFocusableInTouchMode(true);
	}
	
	protected void addTableRows(final boolean resetOffset){
		// The dialog cannot be cancelled by the user; it is dismissed on the UI thread once the
		// rows are attached or loading fails.
		final ProgressDialog dialog = new ProgressDialog(ca);
		dialog.setMessage(getContext().getString(R.string.target_wait));
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.show();
        new Thread(new Runnable(){
            public void run() {
                try {
					final ArrayList<TableRow> views = new ArrayList<TableRow>();
					// Each model row is read and its TableRow built on this worker thread;
					// getRowCount is read again on every pass, so the model's row count must stay
					// stable while loading.
					for (int i=0;i<model.getRowCount();i++)
						views.add(createRow(i));
					// Only attaching the built rows to the table runs on the UI thread, through
					// ca.post.
					ca.post(new Runnable(){
						public void run() {
							try {
								for (TableRow row : views)
								   table.addView(row);
							} catch (Exception e) {
	                      		Toast.makeText(ca,R.string.main_errorLoadData, Toast.LENGTH_SHORT).show();
		                    }finally {
	                    		dialog.dismiss();
		                    }
						}
					});
				} catch (Exception e) {
					// A failure while reading the model still reaches the UI thread, which shows
					// the error and closes the dialog.
					DebugMessage.println(e);
                    ca.post(new Runnable(){
						public void run() {
                    		Toast.makeText(ca,R.string.main_errorLoadData,Toast.LENGTH_SHORT).show();
                    		dialog.dismiss();
						}
                    });
				}
            }
        }).start();
	}

	public void reload(boolean resetOffest){
		// Removal starts at index 1, so the hidden header copy at child 0 stays for column sizing
		// while every data row is cleared.
		table.removeViews(1,table.getChildCount()-1);
		addTableRows(resetOffest);
	}
	
	public void setSelected(int row,boolean isSelected){
		// Rows are checked against the model's row count, not against the children attached to the
		// table.
		if(row < 0 || row >= model.getRowCount())
			throw new IllegalArgumentException("Invalid row " + row);
		if(isSelected){
			// The previous highlight is cleared first, so only one row carries the selected color.
			if(selectedRow != -1)
				selectedItem.setBackgroundColor(rowColor);
			selectedItem = getTableRow(row);
			selectedItem.setBackgroundColor(selectedColor);
			selectedRow = row;
		} else
			if(row == selectedRow){
				getTableRow(row).setBackgroundColor(rowColor);
				selectedItem = null;
				selectedRow = -1;
			}
	}
	
	private TableRow getTableRow(int row){
		// The offset of one skips child 0, the hidden header copy.
		return ((TableRow)table.getChildAt(row+1));
	}

	private boolean isVisible(int row){
	    Rect scrollBounds = new Rect();
	    TableRow item = getTableRow(row);
		// Row bounds are in the data table's coordinates, which match the scroll view's scrolled
		// content, so the visible window is the scroll offset plus the scroll view's size; any
		// overlap, even one pixel, counts as visible.
		int scrollY = scroll.getScrollY();
		int scrollX = scroll.getScrollX();

	    scrollBounds.top = item.getTop();
	    scrollBounds.left = item.getLeft();
	    scrollBounds.bottom = item.getTop() + item.getHeight();
	    scrollBounds.right = item.getLeft() + item.getWidth();
	    Rect view = new Rect(scrollX,scrollY,scrollX + scroll.getWidth(),scrollY + scroll.getHeight());

		if(Rect.intersects(view, scrollBounds))
	        return true;
		else
			return false;
	}
	
	public int getSelectedRow(){
		return selectedRow;
	}

	private TableRow createHeader(boolean visible){
		TableRow tableRow = new TableRow(ca);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tableRow.setLayoutParams(lp);
		tableRow.setClickable(false);
		for(int i=0;i<model.getColCount();i++){
    	  TableRow.LayoutParams params1 = new TableRow.LayoutParams();
    	  // The copy placed in the data table gets zero height so it only widens columns, while
    	  // the fixed header's cells fill the row height.
    	  params1.height = visible ? 0 : ViewGroup.LayoutParams.FILL_PARENT;
    	  params1.leftMargin = params1.rightMargin = 1;
    	  tableRow.addView(createHeaderView(visible,i),params1);
		}
		return tableRow;
	}

	protected View createHeaderView(boolean visible,int col){
		TextView tv = new androidx.appcompat.widget.AppCompatTextView(ca);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		String str = model.getHeader(col);
		int ccount = getAutoColumnBreak(col);
		// With ccount 5, "Total sales amount" becomes "Total\nsales\namount".
		if(ccount > 0)
			str = breakText(str, ccount);
		tv.setText(str);
		tv.setBackgroundColor(rowColor);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.BOLD));
		return tv;
	}
	
	protected TableRow createRow(int row){
		TableRow tableRow = new TableRow(ca);
	    TableRow.LayoutParams params = new TableRow.LayoutParams(
	    		TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
	    params.setMargins(1, 1, 1, 1);
	    tableRow.setLayoutParams(params);	
	    tableRow.setClickable(true);
	    for (int col=0;col<model.getColCount();col++)
	    	tableRow.addView(createColumn(row, col), params);
   	    // Every row reports its clicks to this view, and onClick maps the row back to its index.
   	    tableRow.setOnClickListener(this);
		return tableRow;
   }
    
	protected View createColumn(int row, int col){
	   TextView columnTextView = new androidx.appcompat.widget.AppCompatTextView(ca);
	   columnTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
	   String text = model.getValueAt(row, col);
	   columnTextView.setText(text);
	   columnTextView.setPadding(2, 10, 2, 10);
  	   TableRow.LayoutParams params2 = new TableRow.LayoutParams();
  	   params2.height = ViewGroup.LayoutParams.FILL_PARENT;
	   columnTextView.setBackgroundColor(rowColor);
       columnTextView.setGravity(Gravity.CENTER_HORIZONTAL);
       columnTextView.setLayoutParams(params2);
       return columnTextView;
	}
	
	protected int getAutoColumnBreak(int col){
		return autoColumnBreak;
	}
	
    /**
     * Replaces a space by a line break once at least ccount characters
     * stand on the current line, at most 3 breaks.
     */
    protected String breakText(String text,int ccount)
    {
    	int cnt = 0,brc = 0;
    	String str = "";
    	for (int i=0;i<text.length();i++)
    	{
    		// The space that triggers a break is replaced, not kept; characters count from the
    		// last break, and after 3 breaks every further space stays a space.
    		if (text.charAt(i) == ' ' && cnt >= ccount && brc < 3)
    		{
    			str += "\n";
    			cnt=0;
    			brc++;
    		}else{
    			cnt++;
        		str += text.charAt(i);
    		}
    	}
    	return str;
    }

	@Override
	public void onClick(View v) {
		if(v instanceof TableRow){
			// One is subtracted for the hidden header copy; clicking the row that is already
			// selected deselects it.
			int row = table.indexOfChild(v) - 1;
			if(row >= 0)
				setSelected(row,getSelectedRow() != row);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugMessage.println("keyCode=" + keyCode, DebugMessage.MESSAGE);
		// With no selection, up does nothing and down selects row 0.
		if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			int row = getSelectedRow();
			if(row > 0){
				row--;
				setSelected(row,true);
				// The key is consumed only when the newly selected row is already on screen;
				// otherwise it goes on to the superclass handler.
				if(isVisible(row))
					return true;
			}
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			int row = getSelectedRow();
			// The rows shown, less the hidden header: an expanding table shows only part of its model.
			int max = table.getChildCount() - 1;
			// row < max-1 means a following row is already attached to the table.
			if(row < max-1){
				row++;
				setSelected(row,true);
				if(isVisible(row))
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
}
