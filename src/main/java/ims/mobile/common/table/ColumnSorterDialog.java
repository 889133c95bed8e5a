/*
 * Builds a small popup, anchored at a table header cell, where the user picks no sort, ascending
 * or descending for one column and types or picks a filter value for it. The header view's tag
 * supplies the column index, and the values the table's sort model returns for that column feed
 * the autocomplete list. Every commit path (a radio button becoming checked, the IME done or next
 * action, picking a suggestion, or tapping the clear icon) goes through setSorterProp.
 * setSorterProp writes the filter and sort state into the TableSortLayout, dismisses the popup,
 * asks the model to re-sort and reloads the table.
 */
package ims.mobile.common.table;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.main.CadasActivity;

/**
 * Dialog for sorting and filtering column.<BR>
 * Show popup with sorting directions and filter autocomplete.
 *
 */
public class ColumnSorterDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener {
	private CadasActivity ca;
	private TableSortLayout table;
	private TableSortLayout.HeaderView tv;
	private RadioButton asc,none,desc;
	private int columnId,colBlue;
	private AutoCompleteTextView filterEdit;
	private String filter;
	private TableSortLayout.ColumnSort sort;

	/**
	 * ctor
	 * @param ca main Activity
	 * @param table table
	 * @param tv header column
	 * @param filter filter
	 * @param sort current column sorting
	 */
	public ColumnSorterDialog(CadasActivity ca,TableSortLayout table,TableSortLayout.HeaderView tv,String filter,TableSortLayout.ColumnSort sort) {
		super();
		this.ca = ca;
		this.table = table;
		this.tv = tv;
		this.filter = filter;
		this.sort = sort;
		// The header view must carry an Integer tag holding its column index; a missing tag or one
		// of another type fails here with an exception.
		this.columnId = (Integer)tv.getTag();
		this.colBlue = ContextCompat.getColor(table.getContext(), R.color.blue);
	}

	/**
	 * Used by the system when it recreates the dialog. Such a dialog has no column and closes.
	 */
	public ColumnSorterDialog() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the no-argument constructor leaves tv null; with no header there is nothing to
		// show, so the fragment turns off its dialog and removes itself without saving state.
		if (tv == null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (tv == null)
            return null;
        // Top-left gravity makes params.x and params.y offsets from the screen's top-left corner,
        // so the popup's corner lands on the header cell's on-screen position.
        getDialog().getWindow().setGravity(Gravity.TOP|Gravity.LEFT);
        int[] loc = new int[2];
        tv.getLocationOnScreen(loc);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.x = loc[0];
        params.y = loc[1];
        getDialog().getWindow().setAttributes(params);
        return createDialogView(container);
    }
    
    private View createDialogView(ViewGroup container) {
		LinearLayout root = new LinearLayout(ca);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(20, 10, 20, 10);
		
		TextView title = new TitleView(ca);
        title.setTextColor(Color.GRAY);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setText(tv.getText());
        title.setSingleLine(true);
		root.addView(title, WRAP_CONTENT,WRAP_CONTENT);
		
		TextView hint = new AppCompatTextView(ca);
		hint.setText(R.string.main_sortHint);
		// A TextInputLayout is created only to borrow its hint text color, so these labels match
		// material text fields.
		hint.setTextColor(new TextInputLayout(ca).getHintTextColor());
		hint.setTextSize(14);
		hint.setSingleLine();
		root.addView(hint, WRAP_CONTENT,WRAP_CONTENT);
		
		RadioGroup direction = new RadioGroup(ca);
		root.addView(direction, WRAP_CONTENT,WRAP_CONTENT);
		
		none = new AppCompatRadioButton(ca);
		// Each button is checked before its listener is attached, so restoring the current sort
		// while building the view does not fire setSorterProp.
		none.setChecked(sort == null);
		none.setOnCheckedChangeListener(this);
		none.setFocusableInTouchMode(true);
		none.setText(R.string.main_sortNone);
		direction.addView(none);
		
		asc = new AppCompatRadioButton(ca);
		// A null sort means the column is unsorted; otherwise an order of true selects ascending
		// and false selects descending.
		asc.setChecked(sort != null && sort.order);
	    asc.setOnCheckedChangeListener(this);
		asc.setText(R.string.main_sortAscending);
		direction.addView(asc);
		
		desc = new AppCompatRadioButton(ca);
		desc.setChecked(sort != null && !sort.order);
		desc.setOnCheckedChangeListener(this);
		desc.setText(R.string.main_sortDescending);
		direction.addView(desc);
		
		hint = new AppCompatTextView(ca);
		hint.setText(R.string.main_sortFilter);
		hint.setTextColor(new TextInputLayout(ca).getHintTextColor());
		hint.setTextSize(14);
		hint.setSingleLine();
		root.addView(hint, WRAP_CONTENT,WRAP_CONTENT);

		filterEdit = new AppCompatAutoCompleteTextView(ca);
		// The table's model must be an AbstractTableSortModel; the values it returns for this
		// column become the suggestions, listed after one typed character.
		AbstractTableSortModel model = (AbstractTableSortModel)table.model;
		String[] values = model.getValues(columnId);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ca, R.layout.autocomplete, values);
		filterEdit.setAdapter(adapter);
		filterEdit.setThreshold(1);
		filterEdit.setSingleLine();
		filterEdit.setText(filter);
		filterEdit.setMinEms(9);
		filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				DebugMessage.println("action=" + actionId, DebugMessage.MESSAGE);
		    	// Done or Next commits the typed filter without a radio button, so only the filter
		    	// changes; returning false lets the editor still run its default action.
		    	if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
		    		setSorterProp(null);
		    	}
		    	return false;
			}
		});
		filterEdit.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		if(event.getAction() == MotionEvent.ACTION_UP){
        			// Index 2 of the compound drawables is the right-hand one, the clear icon that
        			// the text watcher below sets while the field has text.
        			final Drawable x = filterEdit.getCompoundDrawables()[2];
        			if(x != null){
	                     DebugMessage.println("draw right " + event.getX() + " > (" + filterEdit.getRight() + " - " + x.getBounds().width() + ")",DebugMessage.MESSAGE);
	                     // A release inside the rightmost icon-wide strip counts as a tap on the
	                     // clear icon: for a field 300 pixels wide with a 48-pixel icon, an x of
	                     // 252 or more clears the field and commits the empty filter, and
	                     // returning true consumes the tap.
	                     if(event.getX() >= filterEdit.getWidth() - x.getBounds().width()) {
	                           filterEdit.getText().clear();
	                           setSorterProp(null);
                			   return true;
	                     }
        			}
        		} else
           			filterEdit.showDropDown();
        		return false;
        	}
        });
		filterEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setSorterProp(null);
		    }
		});
		filterEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() > 0)
					filterEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0); //right
				else
					filterEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}});
		// The text was set before the watcher was added, so the clear icon for a preset filter has
		// to be shown here.
		if(Utils.isNotEmpty(filter))
			filterEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_delete, 0); //right

		root.addView(filterEdit, WRAP_CONTENT,WRAP_CONTENT);
		
        return root;
    }
    
    public class TitleView extends TextView
    {
		Paint paint;
    	
    	public TitleView(Context context)
    	{
    		super(context);
    		paint = new Paint();
    		paint.setColor(colBlue);
            setPadding(0, 0, 0, 15);
    	}
    	
		@Override
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
	        // The line sits 10 pixels above the bottom, inside the 15-pixel bottom padding set in
	        // the constructor, so it underlines the title without crossing the text.
	        canvas.drawLine(0, canvas.getHeight()-10, canvas.getWidth(), canvas.getHeight()-10, paint);
		}
    }

    private void setSorterProp(CompoundButton compoundButton){
		// Mapping a null starting filter to an empty string makes a dialog opened with no filter
		// and committed with an empty field count as unchanged.
		String old = filter;
		if(old == null) old = "";
    	filter = filterEdit.getText().toString();
		// An empty field removes the column's entry from the shared filter map instead of storing
		// an empty string.
		if(filter.length() > 0)
    		table.getFilter().put(columnId,filter);
    	else
    		table.getFilter().remove(columnId);
    	// The none button drops the column from the sort; any other button adds the column when it
    	// had no sort before, or switches the direction of an existing sort, with asc meaning
    	// ascending.
    	if(compoundButton != null){
    		if(compoundButton == none)
    			table.remSortColumn(columnId);
    		else if(sort == null)
    			table.addSortColumn(columnId, compoundButton == asc);
    		else
    			table.changeSortOrder(columnId, compoundButton == asc);
    	}
    	table.changeSortIcon();
		this.dismiss();
    	((AbstractTableSortModel)table.model).changeSort(table.getSortedColumns(), table.getFilter());
       	table.reload(!Utils.equalsWithNull(old, filter)); //check last and current filters
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		// Unchecking also lands here when the group clears the previous choice; only the newly
		// checked button commits.
		if(b && (compoundButton == asc || compoundButton == desc || compoundButton == none))
			setSorterProp(compoundButton);
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    // The window title is dropped because the view draws its own underlined title.
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    return dialog;
	}

}
