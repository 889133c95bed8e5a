/*
 * Full-screen main menu built from a layout. It installs the toolbar as the activity's action bar,
 * then creates five rows: start, send, options, info and exit. Each row is tagged with its index,
 * and onTouch maps a short tap on a row to the matching MgmtActivity action by that index, so the
 * row order and the tag checks must stay aligned. The project count and pending-interview count
 * are read once while building, and reloadProjectInfo rebuilds the whole view to refresh them.
 */
package ims.mobile.mgmt.menu;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import ims.mobile.R;
import ims.mobile.mgmt.main.MgmtActivity;

public class MainMenu extends RelativeLayout implements View.OnTouchListener {

	private MgmtActivity ca;
	
	private RowBean[] rowBean_data;
	private LinearLayout list;
	
	/**
	 * The value 10 is only a fallback; the constructor replaces it with the device's scaled touch
	 * slop.
	 */
	private int touchSlop = 10;
	/**
	 * X and Y of the last ACTION_DOWN. All rows share this array because they share one listener.
	 */
	private float[] downPoint = new float[2];
	
	public MainMenu(MgmtActivity ca) {
		super(ca);
		this.ca = ca;
		touchSlop = ViewConfiguration.get(ca).getScaledTouchSlop();
		create();
	}

	private void create() {

		LayoutInflater inflater = ca.getLayoutInflater();
		inflater.inflate(R.layout.menu, this);

		Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
		ca.setSupportActionBar(toolbar);
		ActionBar actionBar = ca.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setIcon(ims.mobile.capi.R.drawable.ic_phone);
		}

		// Indices 0 to 4 become the row tags that onTouch dispatches on.
		rowBean_data = new RowBean[5];

		int iconID = R.drawable.ic_interview;
		String title = ca.getString(ims.mobile.capi.R.string.menu_start);
		String smallTxt = ca.getString(ims.mobile.capi.R.string.menu_start_smallTxt);
		String txt = ca.getString(ims.mobile.capi.R.string.menu_start_txt, ca.getProjectsLocal().size());
		RowBean item = new RowBean(iconID, title, smallTxt, txt);
		rowBean_data[0] = item;

		iconID = R.drawable.ic_sync;
		title = ca.getString(ims.mobile.capi.R.string.menu_send);
		smallTxt = ca.getString(ims.mobile.capi.R.string.menu_send_smallTxt);
		txt = ca.getString(ims.mobile.capi.R.string.synchro_interviews2Send, ca.getInterviews2Send());
		item = new RowBean(iconID, title, smallTxt, txt);
		rowBean_data[1] = item;

		iconID = R.drawable.ic_options;
		title = ca.getString(ims.mobile.capi.R.string.menu_options);
		smallTxt = ca.getString(ims.mobile.capi.R.string.menu_options_smallTxt);
		txt = ca.getString(ims.mobile.capi.R.string.menu_options_txt, ca.getServer());
		item = new RowBean(iconID, title, smallTxt, txt);
		rowBean_data[2] = item;

		iconID = ims.mobile.capi.R.drawable.ic_info;
		title = ca.getString(ims.mobile.capi.R.string.menu_info);
		smallTxt = ca.getString(ims.mobile.capi.R.string.menu_info_smallTxt);
		txt = "";
		item = new RowBean(iconID, title, smallTxt, txt);
		rowBean_data[3] = item;

		iconID = R.drawable.ic_exit;
		title = ca.getString(ims.mobile.capi.R.string.menu_exit);
		smallTxt = ca.getString(ims.mobile.capi.R.string.menu_exit_smallTxt);
		txt = "";
		item = new RowBean(iconID, title, smallTxt, txt);
		rowBean_data[4] = item;
		
		// Rows switch to their active icon when there is at least one local project or at least
		// one interview waiting to be sent.
		if (ca.getProjectsLocal().size() > 0) rowBean_data[0].icon = R.drawable.ic_interview_active;
		if (ca.getInterviews2Send() > 0) rowBean_data[1].icon = R.drawable.ic_sync_active;

		list = (LinearLayout) findViewById(R.id.Lista);
		for (int i = 0; i < rowBean_data.length; i++) {
			item = rowBean_data[i];
			// Inflating with this as root but without attaching gives the row layout params
			// without adding it here; the row is added to the list below.
			RelativeLayout row = (RelativeLayout) ca.getLayoutInflater().inflate(R.layout.row, this, false);
			row.setOnTouchListener(this);
			// The tag is stored as a boxed Integer and read back in onTouch.
			row.setTag(i);

			ImageView icon = (ImageView) row.findViewById(R.id.imgIcon);
			TextView titleText = (TextView) row.findViewById(R.id.txtTitle);
			TextView descText = (TextView) row.findViewById(R.id.txt);
			TextView smallTextView = null;
			// The small-text view is optional in the row layout; when absent, smallTxt is simply
			// not shown.
			if (row.findViewById(R.id.smallTxt) != null) {
				smallTextView = (TextView) row.findViewById(R.id.smallTxt);
			}

			titleText.setText(item.title);
			icon.setImageResource(item.icon);
			descText.setText(item.txt);
			if (smallTextView != null) smallTextView.setText(item.smallTxt);

			list.addView(row);

			// Set layout weight
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
			// Five rows at 0.2 each sum to 1.0, so the rows share the list's space equally.
			params.weight = 0.2f;
		}
		
		TextView version = (TextView) findViewById(R.id.version);
		version.setText(ca.getString(ims.mobile.capi.R.string.menu_version, ca.getCadasCapiVersionTxt()));
	}
	
	public void reloadProjectInfo() {
		// Removing all views first keeps the re-inflation from stacking a second copy of the menu,
		// and create reads the counts again.
		this.removeAllViews();
		create();
	}

	// A row counts as tapped only if the finger stayed within the touch slop
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downPoint[0] = event.getX();
			downPoint[1] = event.getY();
			// Returning true on ACTION_DOWN is needed to receive the later MOVE and UP events for
			// this gesture.
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Example: with a slop of 24 px, lifting the finger 30 px to the side of the press
			// point counts as a drag, and no action runs.
			if (Math.abs(event.getX() - downPoint[0]) > touchSlop) {
				return true;
			} else if (Math.abs(event.getY() - downPoint[1]) > touchSlop) {
				return true;
			}
			int tag = (Integer)view.getTag();
			if (tag == 0) {
				ca.showStart();
			} else if (tag == 1) {
				ca.showSynchro();
			} else if (tag == 2) {
				ca.showOpt();
			} else if (tag == 3) {
				ca.showInfo();
			} else if (tag == 4) {
				ca.close();
			}
		}
		// A completed tap also ends up here and returns false; other actions, such as
		// ACTION_CANCEL, do nothing.
		return false;
	}
}
