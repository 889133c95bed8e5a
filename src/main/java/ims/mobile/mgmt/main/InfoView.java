/*
 * Builds the information screen in code. It stacks a toolbar, a tab strip and a swiping pager in a
 * vertical layout, and installs the toolbar as the activity's action bar. The pager holds three
 * InfoFragment pages for application, system and connectivity details. setupWithViewPager makes
 * the tab titles come from the adapter.
 */
package ims.mobile.mgmt.main;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ims.mobile.capi.R;
import ims.mobile.common.Utils;
import ims.mobile.info.InfoFragment;
import ims.mobile.info.InfoPagerAdapter;

public class InfoView extends FrameLayout {
	private MgmtActivity projectActivity;
	
	public InfoView(MgmtActivity projectActivity) {
		super(projectActivity);
		this.projectActivity = projectActivity;
		
		LinearLayout linearLayout = new LinearLayout(projectActivity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		addView(linearLayout);

		Toolbar toolbar = (Toolbar) LayoutInflater.from(projectActivity).inflate(R.layout.toolbar, this, false);
		toolbar.setSubtitle(R.string.menu_info);
		projectActivity.setSupportActionBar(toolbar);
		linearLayout.addView(toolbar);

		ViewPager viewPager = new ViewPager(projectActivity);
		// A ViewPager backed by fragments needs a unique id to attach its pages, and a view
		// created in code has none until one is set.
		viewPager.setId(Utils.generateViewId());

		InfoPagerAdapter adapter = new InfoPagerAdapter(projectActivity.getSupportFragmentManager());
		adapter.addFragment(new InfoFragment(projectActivity, InfoFragment.INFO_APP), getContext().getString(R.string.info_appInfo));
		adapter.addFragment(new InfoFragment(projectActivity, InfoFragment.INFO_SYS), getContext().getString(R.string.info_systemInfo));
		adapter.addFragment(new InfoFragment(projectActivity, InfoFragment.INFO_CON), getContext().getString(R.string.info_connectivity));
		viewPager.setAdapter(adapter);

		TabLayout tabLayout = new TabLayout(projectActivity);
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		// Tabs are created from the adapter's page titles, so the order of addFragment calls is
		// the tab order.
		tabLayout.setupWithViewPager(viewPager);
		linearLayout.addView(tabLayout);
        
		// Added after the tab strip, so the tabs sit above the pages.
		linearLayout.addView(viewPager);
	}	

	public MgmtActivity getProjectActivity() {
		return projectActivity;
	}
}
