/*
 * Checks how TableLayoutExpand keeps its selection on the same model row while it adds and drops
 * pages of rows. The Rows model serves 250 rows a page at a time and remembers where the current
 * page starts, so each cell is named after its model index. Each test waits for the first page,
 * then calls the private extendTable the way a scroll would and waits on the table's child count,
 * which is always one more than the number of rows shown.
 */
package ims.mobile.common.table;

import static ims.mobile.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import ims.mobile.main.ProjectActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TableLayoutExpandTest {
	/** 250 rows, fetched a page at a time as the address list fetches them. */
	static class Rows extends AbstractTableExpandModel {
		/**
		 * from is the model index of the current page's first row, and count is how many rows that
		 * page holds.
		 */
		private int from, count;

		/**
		 * Cuts the page off at the end of the model: an offset of 200 with a count of 100 gives 50
		 * rows, 200 to 249.
		 */
		@Override public int getExtend(int offset, int count) {
			from = offset;
			this.count = Math.min(count, 250 - offset);
			return this.count;
		}
		@Override public int getExtendRowCount() { return count; }
		@Override public String getExtendValueAt(int row, int column) { return "r" + (from + row); }
		@Override public int getTotalCount() { return 250; }
		@Override public int getColCount() { return 1; }
		@Override public String getHeader(int col) { return "Row"; }
		@Override public String[] getValues(int column) { return null; }
		@Override public boolean isColumnSortable(int column) { return false; }
	}

	private TableLayoutExpand table;

	@Before
	public void setUp() throws InterruptedException {
		table = new TableLayoutExpand(Robolectric.buildActivity(ProjectActivity.class).setup().get());
		table.setModel(new Rows());
		// The first page shows rows 0 to 99, which makes 101 children.
		waitFor(100, () -> table.table.getChildCount() == 101);
	}

	/** What a scroll to the bottom (true) or the top (false) starts; shown then holds this many rows. */
	private void load(boolean next, int shown) throws InterruptedException {
		// extendTable is private, so it is called by reflection; next goes in as a boxed Boolean
		// and the second flag as a primitive false.
		ReflectionHelpers.callInstanceMethod(table, "extendTable", ClassParameter.from(Boolean.class, next), ClassParameter.from(boolean.class, false));
		waitFor(100, () -> table.table.getChildCount() == shown + 1);
	}

	@Test
	public void selectionFollowsItsRowWhenPagesAreAddedOrDropped() throws InterruptedException {
		// A second page is appended, so rows 0 to 199 are shown.
		load(true, 200);
		table.setSelected(150, true);
		load(true, 150); // rows 100-249: the top page is dropped
		// Model row 150 is still the selected one, although its place in the table moved from 150
		// to 50.
		assertEquals(150, table.getModelSelectedRow());
		load(false, 200); // rows 0-199 again
		assertEquals(150, table.getModelSelectedRow());
		table.setSelected(20, true);
		load(true, 150);
		// Row 20 was in the page that was dropped, so no model row is selected.
		assertEquals(-1, table.getModelSelectedRow());
	}

	@Test
	public void downOnTheLastShownRowOfAMovedWindowStaysThere() throws InterruptedException {
		load(true, 200);
		// The window now shows rows 100 to 249, and table row 149 is model row 249, the last row
		// of the model.
		load(true, 150);
		table.setSelected(149, true);
		table.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		// DPAD_DOWN on the model's last row leaves the selection where it was.
		assertEquals(249, table.getModelSelectedRow());
	}
}
