/*
 * Supplies the info pager with pages. addFragment is the only way to add one and keeps the
 * fragment and title lists in step; the getters read both lists by position.
 */
package ims.mobile.info;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the info screens. Each fragment keeps the tab title it was added with.
 */
public class InfoPagerAdapter extends FragmentPagerAdapter {

	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private final ArrayList<String> titles = new ArrayList<String>();

	public InfoPagerAdapter(FragmentManager fm) {
		// With this behavior only the visible page is resumed; the others stay started.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	public void addFragment(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
