/*
 * Shows a window of a large table model and grows it as the user scrolls: reaching the bottom
 * appends the next block, reaching the top prepends the previous one, and a reload rebuilds the
 * whole window. Each load goes through extendTable, which blocks further loads and shows a modal
 * progress dialog. A worker thread then runs extendRows to fetch rows and build views, and a
 * posted runnable swaps them into the table. The canLoadNext and canLoadPrev flags are shared by
 * the scroll listener and this load path, and progressDialogDismiss restores them from the model
 * when a load ends.
 */
package ims.mobile.common.table;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TableRow;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.main.CadasActivity;

import java.util.ArrayList;

public class TableLayoutExpand extends TableSortLayout {

	private boolean canLoadPrev = false;
	private boolean canLoadNext = true;
	private int lastScrollY = -1;
	private int total = -1;

	public TableLayoutExpand(CadasActivity act) {
		super(act);
		// The scroll listener is attached only after the first layout pass; this listener removes
		// itself so setExtendable runs once.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				setExtendable();
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	@Override
	protected void addTableRows(boolean isExtend) {
		extendTable(true, isExtend);

	}

	@Override
	public void reload(boolean isExtend) {
		extendTable(null, isExtend);
	}

	public AbstractTableExpandModel getModel() {
		return (AbstractTableExpandModel) this.model;
	}

	/**
	 * Turns the table-relative selection into a model index by adding the visible start, e.g. row
	 * 3 with visibleStart 40 gives 43; -1 for no selection passes through unchanged.
	 */
	public int getModelSelectedRow() {
		int selRow = getSelectedRow();
		if (selRow == -1)
			return selRow;
		return selRow + ((AbstractTableExpandModel) model).getVisibleStart();
	}

	public void setExtendable() {
		scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				@Override public void onScrollChanged() {
					// Skips notifications where the vertical offset did not change.
					if (lastScrollY == scroll.getScrollY())
						return;
					if (canLoadPrev && scroll.getScrollY() <= 0) {
						extendTable(false, false);
					} else {
						// The bottom counts as reached once the hidden height of the table is no
						// more than the offset, e.g. a table of 2000 in a 600 viewport loads at
						// scrollY 1400; the top check wins when both apply.
						if (canLoadNext && table.getHeight() - scroll.getHeight() <= scroll.getScrollY()) {
							extendTable(true, false);
						}
					} 
					lastScrollY = scroll.getScrollY();
				}
		});
	}

	/**
	 * next has three cases: null rebuilds the window, true appends the next block, false prepends
	 * the previous one. Both flags are cleared first so scrolling cannot start a second load while
	 * this one runs; only progressDialogDismiss sets them again.
	 */
	private void extendTable(Boolean next, boolean isExtend) {
		DebugMessage.println("next="+next+", from="+isExtend, DebugMessage.MESSAGE);
		canLoadNext = false;
		canLoadPrev = false;

		final ProgressDialog dialog = new ProgressDialog(ca);
		dialog.setMessage(getContext().getString(R.string.target_wait));
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.show();

		new Thread(new Runnable() {
			@Override public  void run() {
				try {
					extendRows(next, isExtend, dialog);
				} catch (Exception e) {
					DebugMessage.println(e);
					progressDialogDismiss(dialog);
					ca.showToastInUiThread(R.string.main_errorLoadData, 0);
				}
			}
		}).start();
	}

	/**
	 * Runs on the worker thread; rows are created here, but the table is changed only inside the
	 * posted runnable on the UI thread.
	 */
	private void extendRows(final Boolean next, final boolean isExtend, final ProgressDialog dialog) throws Exception {
		int size = getModel().extendRows(next, isExtend);
		if (isExtend)
			try {
				total = getModel().getTotalCount();
			} catch (Exception e) {
				DebugMessage.println(e);
				total = -1;
			}
		// An empty next or previous block leaves the table as it is, while a full reload goes on
		// so that the old rows are cleared.
		if (size <= 0 && (next != null)) {
			progressDialogDismiss(dialog);
			return;
		}

		final ArrayList<TableRow> list1 = new ArrayList<TableRow>();
		int posDel = 1;
		int numDel = 0;
		try {
			if (next == null) {
				// Child 0 is the header row, so everything after it is replaced.
				numDel = table.getChildCount() - 1;
				for (int i = getModel().getVisibleStart(); i < getModel().getRowCount(); i++)
					list1.add(createRow(i));
			} else if (next) {
				// Once the model holds more than two blocks, the oldest block is dropped from the
				// top, e.g. extendSize 20 removes table rows 1 to 20.
				if (getModel().getRowCount() > getModel().getExtendSize()*2)
					numDel = getModel().getExtendSize();
				for (int i = getModel().getOffset(), end = getModel().getOffset()+size; i < end; i++)
					list1.add(createRow(i));
			} else {
				// Keeps the first extendSize data rows and drops the rest, e.g. extendSize 20 with
				// 61 children removes 40 views from index 21.
				posDel = getModel().getExtendSize() + 1;
				numDel = table.getChildCount() - posDel;
				// rows are inserted one by one at position 1, so build them in reverse order
				int end = getModel().getOffset()+getModel().getExtendSize();
				for (int i = end - 1; i >= getModel().getOffset(); i--)
					list1.add(createRow(i));
			}
		}catch(Exception e2){
			DebugMessage.println(e2);
			throw e2;
		}
		final int start = posDel;
		final int count = numDel;
		final TableRow[] rows = list1.toArray(new TableRow[0]); 
		ca.post(new Runnable() {
			@Override public void run() {
				try {
				int iFore = getModel().getVisibleStart();
				int nSize = getModel().getRowCount();
				// The first index is passed one-based.
				onRangeChanged(iFore+1, nSize, total);
				table.removeViews(start, count);
				for (TableRow row: rows)
					if (next != null && !next)
						table.addView(row, 1);
					else
						table.addView(row);
				// The selection follows its row; a row that was removed leaves none.
				if (getSelectedRow() != -1)
					selectedRow = Math.max(table.indexOfChild(selectedItem), 0) - 1;
				setScrollPos(next, isExtend);
				} catch(Exception e2){
					DebugMessage.println(e2);
				} finally {
					progressDialogDismiss(dialog);
				}
			}
		});
	}

	/**
	 * Reached on every exit of a load, success or failure; reading canGoNext and canGoPrev here is
	 * what re-enables loading on scroll.
	 */
	private void progressDialogDismiss(ProgressDialog dialog) {
		try {
			canLoadNext = getModel().canGoNext();
			canLoadPrev = getModel().canGoPrev();
			dialog.dismiss();
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}

	protected void setScrollPos(final Boolean next, boolean isExtend) {
		// Only a reload made with isExtend jumps to the top; a plain reload keeps the current
		// scroll offset.
		if (next == null && isExtend)
			table.post(new Runnable() {
				@Override public void run() {
					scroll.fullScroll(View.FOCUS_UP);
			}});
		else if (next != null) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override public void onGlobalLayout() {
					// Child extendSize+1 is the first row past the block boundary. After the next
					// layout it is scrolled to the bottom edge when appending, or one row height
					// below the top when prepending, e.g. top 1000, viewport 600 and row height 50
					// give 450 for next.
					View view = table.getChildAt(getModel().getExtendSize() + 1);
					if (view != null) {
						int yPos = view.getTop();
						if (yPos > 0) {
							if (next)
								yPos -= scroll.getHeight() - view.getHeight();
							else
								yPos -= view.getHeight();
							DebugMessage.println("scrollTo pos:"+yPos);
							scroll.scrollTo(scroll.getScrollX(), yPos);
						}
					}
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}});
		}
	}

	/**
	 * Hook for subclasses, run on the UI thread after each load with the one-based first index,
	 * the model row count and the total, which is -1 until it is fetched or if fetching it fails.
	 */
	public void onRangeChanged(int from, int to, int total) {
	}
}
