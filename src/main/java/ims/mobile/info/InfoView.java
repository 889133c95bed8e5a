/*
 * Builds the info screen as a vertical stack made of a toolbar, a tab strip and a swipeable pager
 * holding four InfoFragment pages: project, app, system and connectivity. It installs its toolbar
 * as the activity's action bar. The tabs take their labels from the titles registered with the
 * adapter.
 */
package ims.mobile.info;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ims.mobile.capi.R;
import ims.mobile.common.Utils;
import ims.mobile.main.ProjectActivity;

public class InfoView extends FrameLayout {
    private ProjectActivity pa;

    public InfoView(ProjectActivity pa) {
        super(pa);
        this.pa = pa;

        LinearLayout llw = new LinearLayout(pa);
        llw.setOrientation(LinearLayout.VERTICAL);
        addView(llw);

        // Inflated with attachToRoot false so it can be added to llw below, not to this frame.
        Toolbar toolbar = (Toolbar) LayoutInflater.from(pa).inflate(R.layout.toolbar, this, false);
        toolbar.setSubtitle(R.string.menu_info);
        pa.setSupportActionBar(toolbar);
        llw.addView(toolbar);

        ViewPager viewPager = new ViewPager(pa);
        // A fragment-backed pager adapter places its fragments into the pager's container by view
        // id, so the pager needs a unique id.
        viewPager.setId(Utils.generateViewId());

        InfoPagerAdapter adapter = new InfoPagerAdapter(pa.getSupportFragmentManager());
        // The order of these calls sets the tab order, and each title string becomes that tab's
        // label through setupWithViewPager.
        adapter.addFragment(new InfoFragment(pa, InfoFragment.INFO_PROJECT), this.getContext().getString(R.string.info_projectInfo));
        adapter.addFragment(new InfoFragment(pa, InfoFragment.INFO_APP), this.getContext().getString(R.string.info_appInfo));
        adapter.addFragment(new InfoFragment(pa, InfoFragment.INFO_SYS), this.getContext().getString(R.string.info_systemInfo));
        adapter.addFragment(new InfoFragment(pa, InfoFragment.INFO_CON), this.getContext().getString(R.string.info_connectivity));
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = new TabLayout(pa);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);

        // Added before the pager so the tabs sit above the pages in the vertical layout.
        llw.addView(tabLayout);
        llw.addView(viewPager);
    }

    public ProjectActivity getProjectActivity() {
        return pa;
    }
}
