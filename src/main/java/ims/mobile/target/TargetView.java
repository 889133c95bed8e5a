/*
 * Shows the current project's target addresses in a paged table that can be sorted and filtered,
 * with a toolbar menu for starting interviews and opening other project screens. The constructor
 * clears the address-access and status caches, inflates the layout and builds the table. The inner
 * model turns the table's sort and filter state into SQL sort columns and a WHERE clause, and
 * reads each requested range through TargetStorage. Tapping the selected row again, or releasing
 * the D-pad center key, reloads that one row from storage and asks for confirmation before the
 * interview starts. Sort and filter choices are kept per project id in static maps, so they
 * outlive this view instance.
 */
package ims.mobile.target;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.StringUtils;
import ims.mobile.common.table.AbstractTableExpandModel;
import ims.mobile.common.table.TableLayoutExpand;
import ims.mobile.common.table.TableSortLayout;
import ims.mobile.db.SortColumn;
import ims.mobile.db.TargetStorage;
import ims.mobile.main.PasswordDialog;
import ims.mobile.main.ProjectActivity;
import ims.mobile.main.ProjectPreferences;
import ims.mobile.status.IMSAddressAcccess;
import ims.mobile.status.IMSIntStatus;
import ims.mobile.status.IMSXmlAddressAccess;
import ims.mobile.status.IMSXmlStatusDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TargetView extends FrameLayout implements View.OnKeyListener {
	
	/**
	 * Menu item ids numbered upward from Menu.FIRST; onOptionsItemSelected and optionsSelected
	 * compare item ids against these.
	 */
	private static final int addMenu = Menu.FIRST;
	private static final int backMenu = Menu.FIRST + 1;
	private static final int optionsMenu = Menu.FIRST + 2;
	private static final int quotaMenu = Menu.FIRST + 3;
	private static final int infoMenu = Menu.FIRST + 4;
	private static final int sendMenu = Menu.FIRST + 5;
	private static final int docsMenu = Menu.FIRST + 6;
	/**
	 * Stays true until the first selection change, so the click hint toast appears only once per
	 * view.
	 */
	private boolean firstRun = true;
	/**
	 * True while a row is being loaded or its confirmation dialog is open; chooseAddress() returns
	 * at once while it is set, so repeated taps or key presses cannot stack dialogs.
	 */
	private boolean loadingAddress = false;

	private TableLayoutExpand tableView;
	private TargetModel model;
	private ProjectActivity pa;
	private LinearLayout ll;
	private TextView pages;
	/**
	 * Keyed by project id; the inner map goes from the database column expression returned by
	 * getDbColName to the filter text.
	 */
	private static HashMap<String, HashMap<String, String>> filter4Project = new HashMap<String, HashMap<String, String>>();
	/**
	 * Keyed by project id; sorts are saved by column name, not table index, so getDbColIndex can
	 * map them back to whatever column layout the next view has.
	 */
	private static HashMap<String, ColumnSort[]> sort4Project = new HashMap<String, ColumnSort[]>();
	
	/**
	 * One saved sort entry: the database column name plus the table's order flag, passed through
	 * unchanged.
	 */
	protected class ColumnSort {
		public String column;
		public boolean order;
		public ColumnSort(String column, boolean order) {
			this.column = column;
			this.order = order;
		}
	}
	
	/**
	 * The caches are cleared first so the address access and status definitions are read anew for
	 * this view. If loading fails, the error is logged and shown as a toast, but the view is still
	 * built, possibly without a table.
	 */
	public TargetView(ProjectActivity pa) {
		super(pa);
		this.pa = pa;
		IMSXmlAddressAccess.clearCache();
		IMSXmlStatusDef.clearCache();
		pa.getLayoutInflater().inflate(R.layout.target, this);

		Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
		toolbar.setSubtitle(R.string.menu_start);
		pa.setSupportActionBar(toolbar);

		ll = findViewById(R.id.target);
		pages = findViewById(R.id.pages);
		TextView v = findViewById(R.id.quest_version);
		v.setText(pa.getString(R.string.menu_version, pa.getProjectVersion()));
				
		try {
			loadAdddress();
		} catch (Exception e) {
            DebugMessage.println(e);
            Toast.makeText(getProjectActivity(), "Error loading target: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Builds a model, estimates column widths from up to the first 100 rows, then creates the
	 * table with overridden selection, width and range behavior and adds it to the layout. The
	 * local column count only feeds the debug line.
	 */
	private void loadAdddress() throws Exception {
	     IMSAddressField[] iaf = getProjectActivity().getIMSAddressFields();
        model = new TargetModel(iaf);
        int cols = 0;
        for (int i = 0; i < iaf.length; i++) {
        	if (iaf[i].ident) {
        		cols++;
            }
        }
        
        DebugMessage.println("IMSAddressField visible cols:" + cols, DebugMessage.MESSAGE);
        // column widths are estimated from the first 100 rows
        final HashMap<Integer, Integer> colWidth = new HashMap<Integer, Integer>();
        // A failure here is only logged; the table then falls back to the default width of 5 for
        // every column.
        try {
        	if (model.getExtend(0, 100) > 0) {
	        	for (int i = 0; i < model.getColCount(); i++) {
	        		// Width starts at 2 characters and grows to the longest value seen, e.g.
	        		// values "7" and "Berlin" give 6.
	        		int w = 2;
	        		for (int r = 0; r < model.getExtendRowCount(); r++) {
	        			String v = model.getExtendValueAt(r, i);
	        			if (v != null) {
	        				w = Math.max(w, v.length());
	        			}
	        		}
	        		colWidth.put(i, w);
	        	}
	        	DebugMessage.println("colWidth=" + colWidth, DebugMessage.MESSAGE);
        	}
        } catch (Exception e) {
        	DebugMessage.println(e);
        }
		tableView = new TableLayoutExpand(getProjectActivity()) {
			@Override
			public void setSelected(int row, boolean is) {
				// Deselecting the row that is already selected, i.e. a second tap, is treated as
				// choosing that row instead of clearing the selection.
				if (getSelectedRow() == row && ! is) {
					chooseAddress();
				} else {
					super.setSelected(row, is);
					if (firstRun) {
						Toast.makeText(getProjectActivity(), getProjectActivity().getString(R.string.target_click), Toast.LENGTH_SHORT).show();
					}
					firstRun = false;
				}
			}
			
			@Override
			public int getAutoColumnBreak(int col) {
				// Columns without a measured width, or all of them when measuring failed, break at
				// 5 characters.
				int len  = 5;
				if (colWidth.containsKey(col)) {
					len = colWidth.get(col);
				} 
				return len;
			}

			@Override
			public void onRangeChanged(int from, int to, int total) {
	       		super.onRangeChanged(from, to, total);
	       		DebugMessage.println(TargetView.this.pa.getString(R.string.target_rowLabel, from, to, total));
	       		// The page label is only updated when there are rows, so an empty result keeps the
	       		// previous text.
	       		if (total > 0) {
		       		TargetView.this.pages.setText(TargetView.this.pa.getString(R.string.target_rowLabel, from, to, total));
	       		}
			}
		};
		 
		// The table gets a fresh model, so the rows fetched for width estimation are not reused;
		// this model loads its own range when the table asks.
		model = new TargetModel(iaf);
	    // Saved sort and filter are applied before setModel, so the first load through the model
	    // already uses them.
	    tableView.setColumnSorts(model.getSort4Project());
	    tableView.setFilterColumns(model.getFilter4Project());
		tableView.setModel(model);
		tableView.setOnKeyListener(this);
		ll.addView(tableView);
	}

	/**
	 * Add, quota and docs items appear only when the project preferences enable them, and are
	 * shown as actions; send and exit appear only in standalone mode.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (ProjectPreferences.isAddInterviewed(getProjectActivity())) {
			MenuItem addItem = menu.add(0, addMenu, 0, R.string.menu_target_add);
			addItem.setIcon(R.drawable.add);
			pa.setAsAction(addItem, true);
		}
		if (ProjectPreferences.isShowQuota(getProjectActivity())) {
			MenuItem quotas = menu.add(0, quotaMenu, 0, R.string.menu_target_quota);
			quotas.setIcon(R.drawable.quota);
			pa.setAsAction(quotas, true);
		}
		if (ProjectPreferences.isShowDoc(getProjectActivity())) {
			MenuItem docs = menu.add(0, docsMenu, 0, R.string.menu_target_docs);
			docs.setIcon(R.drawable.menu_docs);
			pa.setAsAction(docs, true);
		}
		if (getProjectActivity().isStandalone()) {
			MenuItem send = menu.add(0, sendMenu, 0, R.string.menu_send);
			pa.setAsAction(send, false);
		}
		MenuItem opt = menu.add(0, optionsMenu, 0, R.string.menu_target_options);
		pa.setAsAction(opt, false);
		MenuItem info = menu.add(0, infoMenu, 0, R.string.menu_target_info);
		pa.setAsAction(info, false);
		if (getProjectActivity().isStandalone()) {
			MenuItem back = menu.add(0, backMenu, 0, R.string.menu_exit);
			pa.setAsAction(back, false);
		}
		
		return true;
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		DebugMessage.println(item.getTitle() + " id:" + item.getItemId());
		// Adding a new interview passes a null address and is handled before the kiosk password
		// check.
		if (item.getItemId() == addMenu) {
			getProjectActivity().startInterview(null);
			return true;
		}
		// in kiosk mode every other menu action requires the password
		if (pa.isKioskMode() && pa.checkLoginData(false)) {
			// The chosen item runs from the dialog's action callback after the password is
			// entered; true is returned at once so the click counts as handled.
			PasswordDialog pd = new PasswordDialog(pa, pa.getUsername());
			pd.setAction(pd.new ActionListener() {
				@Override
				public void action() {
					optionsSelected(item);
				}
			});
			pd.show();
			return true;
		}
		return optionsSelected(item);
	}

	/**
	 * Dispatches by item id; android.R.id.home, the toolbar's up button, closes the activity like
	 * the exit item. Exceptions from the activity are logged and give false, as unknown ids do.
	 */
	private boolean optionsSelected(final MenuItem item) {
		try {
			if (item.getItemId() == backMenu || item.getItemId() == android.R.id.home) {
				getProjectActivity().finish();
				return true;
			} else if (item.getItemId() == optionsMenu) {
				getProjectActivity().showOpt();
				return true;
			} else if (item.getItemId() == infoMenu) {
				getProjectActivity().showInfo();
				return true;
			} else if (item.getItemId() == quotaMenu) {
				getProjectActivity().showQuotas();
				return true;	                    
			} else if (item.getItemId() == sendMenu) {
				getProjectActivity().showSynchro(false);
				return true;
			} else if (item.getItemId() == docsMenu) {
				getProjectActivity().showDocuments();
				return true;
			}
		} catch (Exception e) {
        	DebugMessage.println(e);
        }
        return false;
    }

	/**
	 * Sets the guard before building the dialog, so no second dialog opens while this one is
	 * showing.
	 */
	private void chooseAddress(final IMSAddress address) {
		loadingAddress = true;
		String msg = "";
		// show at most the first five identifying fields
		for (int i = 0, j = 0; i < model.iaf.length; i++) {
			if (model.iaf[i].ident) {
				// Each line reads "description: <b>value</b>", joined by <br>, with the value
				// taken from address.fields at the field's index; Html.fromHtml renders the
				// markup.
				msg = msg + (j == 0 ? "" : "<br>") + model.iaf[i].getDescription() + ": <b>" + address.fields[model.iaf[i].index] + "</b>";
				j++;
				if (j == 5) break;
			}
		}
		 DebugMessage.println("addressId:" + address.addressId + 
				 " cloneId:" + address.cloneId + 
				 " interrupted:" + address.interrupted, DebugMessage.INFO);
		TextView tv = new AppCompatTextView(getProjectActivity());
		tv.setPadding (50, 30, 50, 10);
		tv.setLineSpacing(0F, 1.5F);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		tv.setText(Html.fromHtml(msg));
		// The dialog cannot be cancelled, so the guard is released only by Yes or No; Yes starts
		// the interview with this address.
		AlertDialog.Builder adb = new AlertDialog.Builder(getProjectActivity())
		.setTitle(R.string.target_run)
		.setView(tv) 
		.setCancelable(false)
		.setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadingAddress = false;
				getProjectActivity().startInterview(address);
			}
		})
		.setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadingAddress = false;
			}
		});
		
		adb.show();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the release of the D-pad center key triggers the choice; returning false leaves the
		// event for other handlers as well.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			chooseAddress();
		}
		return false;
	}

	/**
	 * Takes the selected row's position in the model's sorted and filtered order and fetches
	 * exactly one address at that offset with the same sort columns and filter, so it matches the
	 * row on screen while the data is unchanged.
	 */
	private void chooseAddress() {
		if (!loadingAddress) {
		try {
				this.loadingAddress = true;
			IMSAddress address = null;
			int sel = tableView.getModelSelectedRow();
			// -1 means no row is selected; the guard is released before returning.
			if (sel == -1) {
					this.loadingAddress = false;
					return;
			}
				TargetStorage addressStorage = new TargetStorage(getProjectActivity());
				IMSAddress[] addresses;
				try {
					addresses = addressStorage.getTargetAdresses(
						model.getSortedColumns(), sel, 1, model.getFilter(), 
						IMSXmlAddressAccess.getAddressAccess(pa),
						IMSXmlStatusDef.getStatuses(pa));
				} finally {
					addressStorage.close();
				}
				if (addresses.length > 0) {
					address = addresses[0];
				}
				// The guard is cleared before the dialog opens; chooseAddress(address) sets it
				// again for the dialog's lifetime.
				this.loadingAddress = false;
			if (address != null) {
				DebugMessage
						.println(
						"selected=" + sel + ", address=" + address,
						1);
				// Only an available address with fewer completed than targeted interviews can
				// start; e.g. target_count 3 and completed 3 show the "all completed" toast.
				if (address.available && address.target_count > address.completed) {
						chooseAddress(address);
				} else {
					Toast.makeText(getProjectActivity(), R.string.target_allCompleted,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Logs the loaded range size, total and offset to help match the selected row
				// against what was read.
				DebugMessage.println("cannot find address for row=" + sel
						+ ", size=" + model.address.length + ", total= "
						+ model.getTotalCount() + ", offset="
						+ model.getOffset(), DebugMessage.WARNING);
			}
		} catch (Exception e) {
			// Any failure is logged and releases the guard so the next tap can try again.
			DebugMessage.println(e);
			this.loadingAddress = false;
		}
	}
	}

	/**
	 * Table model: column 0 shows the remaining count or status, and each later column one
	 * identifying field. col2Index maps table columns to field indexes, and address holds only the
	 * currently loaded range of rows.
	 */
	private class TargetModel extends AbstractTableExpandModel {
		private int[] col2Index;
		private IMSAddress[] address = new IMSAddress[0];
		private int cols = 1;
		private IMSAddressField[] iaf;
		
		private TargetModel(IMSAddressField[] iaf) {
			this.iaf = iaf;
			// column 0 holds the remaining count, the others the identifying fields
			for (int i = 0; i < iaf.length; i++) {
				if (iaf[i].ident) 
					cols++;
			}
			// E.g. identifying fields with index 2 and 5 give cols 3 and col2Index {0, 2, 5}; slot
			// 0 is never assigned.
			col2Index = new int[cols];
			for (int i = 0, j = 1; i < iaf.length; i++) {
				if (iaf[i].ident) {
					col2Index[j++] = iaf[i].index;
				}
			}
		}

		@Override
		public String getExtendValueAt(int row, int col) {
			String tmp = null;
			// Column 0 shows the status when one is set, else target_count minus completed, e.g. 5
			// and 2 show "3".
			if (col == 0) {
				if (address[row].status != null) {
					tmp = String.valueOf(address[row].status);
				} else {
					tmp = String.valueOf(address[row].target_count
							- address[row].completed);
				}
			} else {
				// The row index is relative to the loaded range, not to the whole result.
				tmp = address[row].fields[col2Index[col]];
			}
			return (tmp);
		}

		@Override
		public int getExtendRowCount() {
			return address.length;
		}
		
		@Override
		public String getHeader(int col) {
			if (col == 0) {
				return pa.getString(R.string.target_remain);
			} else {
				return IMSAddressField.getAddressFieldForIndex(iaf, col2Index[col]).getDescription();
			}
		}

		@Override
		public int getColCount() {
			return cols;
		}

		@Override
		public int getExtend(int offset, int limit) throws Exception {
			// Replaces the loaded rows with the range starting at offset and returns how many
			// arrived, which may be fewer than limit.
			return (address = getAddresses(offset, limit)).length;
		}
		
		/**
		 * Saves the table's current sort for the project, then turns each sorted table column into
		 * its database expression; integer fields are wrapped in CAST so they sort numerically,
		 * e.g. "10" after "9". A column that throws is logged and skipped. The default sort is
		 * appended after the user's columns.
		 */
		public SortColumn[] getSortedColumns() {
			ArrayList<SortColumn> sort = new ArrayList<SortColumn>();
			int[] cols = null;
			if (tableView != null) {
				setSort4Project(tableView.getColumnSorts());
				cols = tableView.getSortedColumns();
				for (int i : cols) {
					try {
						IMSAddressField ia = IMSAddressField.getAddressFieldForIndex(iaf, col2Index[i]);
						SortColumn sc = new SortColumn();
						sc.columnName = getDbColName(i); 
						if (ia != null && ia.type == Integer.class) {
							sc.columnName = "CAST(" + sc.columnName + " AS integer)"; 
						}
						sc.ascending = tableView.getSortOrder(i);
						sort.add(sc);
					} catch (Exception e) {
						DebugMessage.println(e);
					}
				}
			}
			sort.addAll(Arrays.asList(getDefaultSort()));
			return sort.toArray(new SortColumn[0]);
		}
		
		
		/**
		 * The address access sort priority names database columns; each is mapped to a table
		 * column and kept only when it maps, and the returned SortColumn has its columnName
		 * rewritten to the same expression getSortedColumns would use.
		 */
		public SortColumn[] getDefaultSort() {
			ArrayList<SortColumn> sort = new ArrayList<SortColumn>();
			IMSAddressAcccess aa = IMSXmlAddressAccess.getAddressAccess(pa);
			DebugMessage.println("sort=" + aa.getSortPriority(), DebugMessage.MESSAGE);
			if (StringUtils.isNotEmpty(aa.getSortPriority())) {
				SortColumn[] ascs = aa.getSortPriorityCol();
				for (SortColumn asc : ascs) {
					Integer colIndex = getDbColIndex(asc.columnName);
					DebugMessage.println("col=" + colIndex + " " + asc.columnName, DebugMessage.MESSAGE);
					if (colIndex != null) {
						IMSAddressField ia = IMSAddressField.getAddressFieldForIndex(iaf, col2Index[colIndex]);
						asc.columnName = getDbColName(colIndex); 
						if (ia != null && ia.type == Integer.class) {
							asc.columnName = "CAST(" + asc.columnName + " AS integer)"; 
						}
						sort.add(asc);
					}
				}
			}
			return sort.toArray(new SortColumn[0]);
		}

		/**
		 * Column 0 is the expression "target - completed"; others are "f" plus the field index,
		 * e.g. field index 5 gives "f5".
		 */
		public String getDbColName(int i) {
			if (i == 0) {
				return "target - completed";
			} else {
				return "f" + col2Index[i];
			}
		}

		/**
		 * Reverse of getDbColName: looks up the field by column name and returns its table column,
		 * or null when no field matches or the field is not shown as a column.
		 */
		public Integer getDbColIndex(String colName) {
			Integer colIndex = null;
			if (colName.equals("target - completed")) {
				return Integer.valueOf(0);
			}
			IMSAddressField ia = IMSAddressField.getAddressFieldForColumn(iaf, colName);
			if (ia == null) {
				return colIndex;
			}
			for (int i = 0; i < col2Index.length; i++) {
				if (col2Index[i] == ia.index) {
					return i;
				}
			}
			return colIndex;
		}
		
		/**
		 * Maps the project's saved filters from column names back to current table columns; names
		 * that no longer map are dropped, and nothing saved gives an empty map.
		 */
		public HashMap<Integer, String> getFilter4Project() {
			HashMap<Integer, String> filter = new HashMap<Integer, String>();
			try {
				HashMap<String, String> f4p = TargetView.filter4Project.get(pa.getProjectId());
				if (f4p == null) {
					f4p = new HashMap<String, String>();
				} else {
					for (String key : f4p.keySet()) {
						String val = f4p.get(key);	
						Integer colIndex = getDbColIndex(key);
						if (colIndex != null) {
							filter.put(colIndex, val);
						}
					}
				}				
			} catch (Exception e) {
				DebugMessage.println(e);
			}
        	return filter;
		}
		
		/**
		 * Stores the filter by column name under the project id, replacing the previous entry.
		 */
		public void setFilter4Project(HashMap<Integer, String> filter) {
			try {
				HashMap<String, String> f4p = new HashMap<String, String>();
				for (Integer col : filter.keySet()) {
					String colName = getDbColName(col);
					if (colName != null) {
						f4p.put(colName, filter.get(col));
					}
				}
				TargetView.filter4Project.put(pa.getProjectId(), f4p);
 			} catch (Exception e) {
				DebugMessage.println(e);
			}
		}
		
		/**
		 * Maps the saved sort back to table column indexes in saved order, dropping columns that
		 * no longer exist.
		 */
		public TableSortLayout.ColumnSort[] getSort4Project() {
			ArrayList<TableSortLayout.ColumnSort> sort = new ArrayList<TableSortLayout.ColumnSort>();
			try {
				ColumnSort[] s4p = TargetView.sort4Project.get(pa.getProjectId());
				if (s4p != null) {
					for (ColumnSort cs : s4p) {
						Integer colIndex = getDbColIndex(cs.column);
						if (colIndex != null) {
							sort.add(new TableSortLayout.ColumnSort(colIndex.intValue(), cs.order));
						}
					}
				}				
			} catch (Exception e) {
				DebugMessage.println(e);
			}
			return sort.toArray(new TableSortLayout.ColumnSort[0]);
		}
		
		public void setSort4Project(TableSortLayout.ColumnSort[] sort) {
			try {
				ArrayList<ColumnSort> s4p = new ArrayList<ColumnSort>();
				for (TableSortLayout.ColumnSort col : sort) {
					String colName = getDbColName(col.column);
					if (colName != null) {
						s4p.add(new ColumnSort(colName, col.order));
					}
				}
				TargetView.sort4Project.put(pa.getProjectId(), s4p.toArray(new ColumnSort[0]));
 			} catch (Exception e) {
				DebugMessage.println(e);
			}
		}

		
		/**
		 * Saves the table filter for the project, then adds one LIKE condition per filtered column
		 * with single quotes doubled, e.g. O'Neil on the column for field 5 gives f5 LIKE
		 * '%O''Neil%'. Quota auto-filters are appended and everything is joined with AND.
		 */
		public String getFilter() {
			ArrayList<String> sqlFilter = new ArrayList<String>();
			if (tableView != null) {
				HashMap<Integer, String> filter = tableView.getFilter();
				setFilter4Project(filter);
				for (Integer col : filter.keySet()) {
					String colName = getDbColName(col);
					sqlFilter.add(colName + " LIKE '%" + String.valueOf(filter.get(col)).replace("'", "''") + "%'");
				}
			}
			sqlFilter.addAll(getAutoFilter());
			return filterToSql(sqlFilter);
		}
		
		/**
		 * An empty list gives null, meaning no condition; e.g. ["a", "b"] gives "a AND b".
		 */
		private String filterToSql(ArrayList<String> sqlFilter) {
			String sql = null;
			for (int i = 0; i < sqlFilter.size(); i++) {
				sql = (sql == null ? "" : sql + " AND ") + sqlFilter.get(i);
			}
			return sql;
		}
		
        /**
         * Each quota may add a condition, wrapped in parentheses so an OR inside it stays grouped
         * once joined with AND. A quota that throws is logged and skipped.
         */
        public ArrayList<String> getAutoFilter() {
        	ArrayList<String> filter = new ArrayList<String>();
			for (int i = 0; i < getProjectActivity().getQuotaLen(); i++) {
				try {					
					String sqlFilter = getProjectActivity().getQuotas()[i].getAutoFilter(getProjectActivity());
					if (sqlFilter != null) {
						filter.add(("(" + sqlFilter + ")"));
					}
				} catch (Exception e) {
					DebugMessage.println(e);
				}
			}
			return filter;
        }

		@Override
		public String[] getValues(int column) {
			String[] values = new String[0];
			try {
				// filter by all columns except the one whose values are requested
				ArrayList<String> sqlFilter = new ArrayList<String>();
				if (tableView != null) {
					HashMap<Integer, String> filter = tableView.getFilter();
					for (Integer col : filter.keySet()) {
						if (col != column) {
							String colName = getDbColName(col);
							sqlFilter.add(colName + " LIKE '%"
									+ String.valueOf(filter.get(col)).replace("'", "''") + "%'");
						}
					}
				}
				sqlFilter.addAll(getAutoFilter());
				String sql = filterToSql(sqlFilter);
				TargetStorage addressStorage = new TargetStorage(
						getProjectActivity());
				try {
					String columnName = getDbColName(column);
					DebugMessage.println("columnName=" + columnName + ", sql="+ sql, DebugMessage.MESSAGE);
					values = addressStorage.getValues(columnName, sql);
				} finally {
					addressStorage.close();
				}
			} catch (Exception e) {
				DebugMessage.println(e);
			}
			return values;
		}
		
		/**
		 * Uses the same sort and filter as chooseAddress, so row positions agree. A missing table,
		 * detected by "no such table" in the message, is logged and gives an empty array; other
		 * SQLite errors are rethrown.
		 */
		private IMSAddress[] getAddresses(int offset, int limit) throws Exception {
			IMSAddress[] addresses = new IMSAddress[0];
			try {
				SortColumn[] cols = getSortedColumns();
				for (SortColumn s : cols) {
					DebugMessage.println("sort " + s.columnName + " " + s.ascending, DebugMessage.MESSAGE);
				}
				String filter = getFilter();
				IMSAddressAcccess aa = IMSXmlAddressAccess.getAddressAccess(pa); 
				IMSIntStatus[] statusDef = IMSXmlStatusDef.getStatuses(pa);
			
				DebugMessage
						.println(
						"sort="
								+ cols.length + ", filter=" + filter + ", priority=" + aa.getPriority() + 
								", offset=" + offset + ", limit=" + limit,
								1);
				TargetStorage addressStorage = new TargetStorage(getProjectActivity());
				try {
					addresses = addressStorage.getTargetAdresses(cols, offset, limit, filter, aa, statusDef);
				} finally {
					addressStorage.close();
				}
			} catch (SQLiteException s) {
				if (s.getMessage().indexOf("no such table") != -1) {
					DebugMessage.println(s.getMessage(), DebugMessage.WARNING);
				} else {
					throw s;
				}
			}
			return addresses;
		}

		@Override
		public int getTotalCount() throws Exception {
			int cnt = 0;
			try {
				TargetStorage addressStorage = new TargetStorage(getProjectActivity());
				try {
					cnt = addressStorage.getTargetCount(getFilter());
				} finally {
					addressStorage.close();
				}
			} catch (SQLiteException s) {
				if (s.getMessage().indexOf("no such table") != -1) {
					DebugMessage.println(s.getMessage(), DebugMessage.WARNING);
				} else {
					throw s;
				}
			}
			return cnt;
		}
		
		@Override
		public boolean isColumnSortable(int col) {
			return true;
		}
		
	}

/**
 * Accessor used by the inner model and the anonymous table subclass as well as by this view.
 */
public ProjectActivity getProjectActivity() {
	return pa;
}

}
