/*
 * Builds one scrollable page of label/value rows describing the app, the device, the network or
 * the current project, chosen by an index fixed at construction. onCreateView creates the vertical
 * container and then calls showInfo. showInfo calls addRow once per fact, and addRow appends two
 * text views to that container. Subclasses can override addRow to send the same rows somewhere
 * else, as DebugFragment does.
 */
package ims.mobile.info;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.DynamicProjectActivity;
import ims.mobile.main.ProjectActivity;

public class InfoFragment extends Fragment {
    /**
     * These four values are the only ones showInfo checks; any other index produces an empty page.
     */
    public static final int INFO_APP = 0;
    public static final int INFO_SYS = 1;
    public static final int INFO_CON = 2;
    public static final int INFO_PROJECT = 3;

    /**
     * Set only by the two-argument constructor; with the no-argument constructor it stays null and
     * onCreateView returns no view.
     */
    private CadasActivity ca;
    private int idx;
    /**
     * Created afresh in every onCreateView call, so rows are rebuilt on each view creation rather
     * than appended to old ones; addRow needs it to be non-null.
     */
    private LinearLayout ll;

    public InfoFragment(CadasActivity ca, int idx) {
        super();
        this.ca = ca;
        this.idx = idx;
    }

    public InfoFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment built with the no-argument constructor has no activity reference and shows
        // nothing.
        if (ca == null) {
            return null;
        }
        ScrollView sv = new ScrollView(ca);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(10, 0, 10, 0);
        sv.setLayoutParams(lp);
        sv.setHorizontalScrollBarEnabled(false);
        sv.setVerticalScrollBarEnabled(true);
        sv.setFillViewport(true);
        ll = new LinearLayout(ca);
        ll.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams llLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ll.setLayoutParams(llLayoutParams);
        // setPadding takes pixels, so the 120-pixel side padding looks different on screens with
        // different densities.
        ll.setPadding(120, 10, 120, 10);
        sv.addView(ll);
        // Must run after ll is assigned, because the base addRow adds its views to ll.
        showInfo();
        return sv;
    }

    public CadasActivity getCa() {
        return ca;
    }

    /**
     * Each group has its own try block, so an exception stops the remaining rows of that group
     * while rows already added stay on screen.
     */
    public void showInfo() {
        if (idx == INFO_APP) {
            try {
                // The cast is valid because DynamicProjectActivity extends ProjectActivity. A
                // dynamic, non-standalone project shows its mobi version; every other case shows
                // the capi version text.
                if (ca instanceof DynamicProjectActivity && !((ProjectActivity) ca).isStandalone()) {
                    addRow(getCa().getString(R.string.info_appVersion), ((ProjectActivity) ca).getMobiVersion());
                } else {
                    // The menu_version string is formatted with an empty argument.
                    addRow(getCa().getString(R.string.menu_version, ""), ca.getCadasCapiVersionTxt());
                }
                addRow(getCa().getString(R.string.info_dataFolder), (new FileContent(ca, null)).getRootInfo());
                addRow(getCa().getString(R.string.info_synchroServer), ca.getServer());
                // A colon is appended to these preference labels; DebugFragment removes a trailing
                // colon again when it logs them.
                addRow(getCa().getString(R.string.pref_secure) + ":", Bool2Str(ca.isSecureConn()));
                addRow(getCa().getString(R.string.pref_autoSync) + ":", Bool2Str(ca.isAutoSync()));
                addRow(getCa().getString(R.string.info_user), ca.getUsername());
            } catch (Exception e) {
                DebugMessage.println(e);
            }
        }
        if (idx == INFO_SYS) {
            try {
                addRow(getCa().getString(R.string.info_androidVer), android.os.Build.VERSION.RELEASE);
                addRow(getCa().getString(R.string.info_manufacturer), Build.MANUFACTURER);
                addRow(getCa().getString(R.string.info_model), Info.getModel());
                addRow(getCa().getString(R.string.info_androidId), Info.getAndroidId(ca));
                addRow(getCa().getString(R.string.info_density), Info.getDensity(ca, false));
                addRow(getCa().getString(R.string.info_screen), Info.getScreenSize(ca, false));
                addRow(getCa().getString(R.string.info_currentTime), Info.currentTimeString());
                addRow(getCa().getString(R.string.info_cameraFeature), Bool2Str(Info.isCamera(ca)));
                addRow(getCa().getString(R.string.info_locationFeature), Bool2Str(Info.isLocation(ca)));
                addRow(getCa().getString(R.string.info_gpsFeature), Bool2Str(Info.isGpsEnabled(ca)));
                addRow(getCa().getString(R.string.info_freeSpace), Info.getFreeSpaceHumanReadable(ca));
            } catch (Exception e) {
                DebugMessage.println(e);
            }
        }
        if (idx == INFO_CON) {
            try {
                addRow(getCa().getString(R.string.info_internetAccess), Bool2Str(Info.isNetworkAvailable(ca)));
                addRow(getCa().getString(R.string.info_connType), Info.getActiveConnetionType(ca));
                addRow(getCa().getString(R.string.info_ipAddress), Info.getLocalIpAddress());
                addRow(getCa().getString(R.string.info_macAddress), Info.getMACAddress());
            } catch (Exception e) {
                DebugMessage.println(e);
            }
        }
        if (idx == INFO_PROJECT) {
            // Only a ProjectActivity can supply project data; with any other activity this page
            // stays empty.
            if (ca instanceof ProjectActivity) {
                try {
                    ProjectActivity pa = (ProjectActivity) ca;

                    addRow(getCa().getString(R.string.info_projectName), pa.getProjectTitle());
                    addRow(getCa().getString(R.string.info_projectVersion), pa.getProjectVersion());
                    addRow(getCa().getString(R.string.info_projectCompiled), pa.getProjectCompiled());
                    addRow(getCa().getString(R.string.info_screenCount), String.valueOf(pa.getScreenLen()));
                    addRow(getCa().getString(R.string.info_questCount), String.valueOf(pa.getQuestLen()));
                    addRow(getCa().getString(R.string.info_projectLang), pa.getProjectLang());
                    addRow(getCa().getString(R.string.info_intNotSend), String.valueOf(pa.getNoSendDat()));
                    addRow(getCa().getString(R.string.info_intSend), String.valueOf(pa.getSendDat()));
                    addRow(getCa().getString(R.string.info_intInterrupt), String.valueOf(pa.getInterruptDat()));
                } catch (Exception e) {
                    DebugMessage.println(e);
                }
            }
        }
    }

    /**
     * Turns a flag into the localized yes or no string, so the text follows the app language.
     */
    private String Bool2Str(boolean b) {
        return getCa().getString(b ? R.string.main_yes : R.string.main_no);
    }

    /**
     * A null value skips the whole row, label included, so facts that are not available simply do
     * not appear. TableRow.LayoutParams extends LinearLayout.LayoutParams, so it works inside the
     * vertical LinearLayout. The 15-pixel gap above each label and below each value visually
     * groups every label with its bold value.
     */
    public void addRow(String info1, String info2) {
        if (info2 == null) {
            return;
        }
        // getContext() is the host context, so rows can only be built while the fragment is
        // attached.
        TextView t1 = new AppCompatTextView(getContext());
        t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        t1.setText(info1);
        TableRow.LayoutParams lp1 = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(0, 15, 0, 2);
        t1.setLayoutParams(lp1);
        ll.addView(t1);

        TextView t2 = new AppCompatTextView(getContext());
        t2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        t2.setText(info2);
        t2.setTypeface(Typeface.create(t2.getTypeface(), Typeface.BOLD));

        TableRow.LayoutParams lp2 = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(0, 0, 10, 15);
        t2.setLayoutParams(lp2);
        ll.addView(t2);
    }
}
