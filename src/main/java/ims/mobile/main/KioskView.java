/*
 * Builds the kiosk start screen. It inflates a layout into this frame, installs the layout's
 * toolbar as the activity's action bar, shows the project version, and wires a start button that
 * tints while pressed and starts an interview when tapped. Menu creation adds items depending on
 * the activity's preferences and mode. A selected item may first have to pass a PasswordDialog
 * before optionsSelected sends its id to the matching ProjectActivity screen.
 */
package ims.mobile.main;

import android.graphics.PorterDuff;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;

public class KioskView extends FrameLayout {
    private ProjectActivity pa;
    /**
     * Item ids count up from Menu.FIRST so each one is distinct. optionsSelected compares against
     * these same constants, so any new id needs a matching branch there.
     */
    private static final int addMenu = Menu.FIRST;
    private static final int backMenu = Menu.FIRST + 1;
    private static final int optionsMenu = Menu.FIRST + 2;
    private static final int quotaMenu = Menu.FIRST + 3;
    private static final int infoMenu = Menu.FIRST + 4;
    private static final int sendMenu = Menu.FIRST + 5;
    private static final int docsMenu = Menu.FIRST + 6;


    private ImageButton start;

    public KioskView(ProjectActivity pa) {
        super(pa);
        this.pa = pa;

        // Inflating with this as the root attaches the layout's views to this frame, which is why
        // the findViewById calls below can find them.
        pa.getLayoutInflater().inflate(R.layout.kiosk_main, this);
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // Set toolbar's subtitle
        tb.setSubtitle(R.string.menu_start);
        // Set toolbar
        pa.setSupportActionBar(tb);

        TextView ver = (TextView) findViewById(R.id.kiosk_bottom);
        // Fills the bottom text from the menu_version format string, with the project version as
        // its argument.
        ver.setText(pa.getString(R.string.menu_version, pa.getProjectVersion()));

        start = (ImageButton) findViewById(R.id.startInterview);
        start.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Pressing tints the button's background with a fixed color filter and releasing
                // clears it again. invalidate forces a redraw so the change shows at once.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.getBackground().setColorFilter(0xe0f47521, PorterDuff.Mode.SRC_ATOP);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        view.getBackground().clearColorFilter();
                        view.invalidate();
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // receives the tap.
                return false;
            }
        });



        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getProjectActivity().startInterview(null);
            }
        });
    }

    public ProjectActivity getProjectActivity() {
        return pa;
    }

    /**
     * Items are added in a fixed order. Quota and documents appear only when their preferences are
     * on and go in as actions (true). Send appears only in standalone mode. Options and info are
     * always added, as non-actions (false).
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (ProjectPreferences.isShowQuota(getProjectActivity())) {
            MenuItem item = menu.add(0, quotaMenu, 0, R.string.menu_target_quota);
            item.setIcon(R.drawable.quota);
            pa.setAsAction(item, true);
        }

        if (ProjectPreferences.isShowDoc(getProjectActivity())) {
            MenuItem item = menu.add(0, docsMenu, 0, R.string.menu_target_docs);
            item.setIcon(R.drawable.menu_docs);
            pa.setAsAction(item, true);
        }


        if (getProjectActivity().isStandalone()) {
            MenuItem item = menu.add(0, sendMenu, 0, R.string.menu_send);
            pa.setAsAction(item, false);
        }
        MenuItem item = menu.add(0, optionsMenu, 0, R.string.menu_target_options);
        pa.setAsAction(item, false);
        MenuItem altItem = menu.add(0, infoMenu, 0, R.string.menu_target_info);
        pa.setAsAction(altItem, false);
        return true;
    }

    /**
     * When both isKioskMode and checkLoginData(false) are true, the item is acted on only after
     * the password is accepted. true is returned at once because the action runs later, from the
     * dialog's callback.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        DebugMessage.println(item.getTitle()+" id:"+item.getItemId(), DebugMessage.MESSAGE);
        if (pa.isKioskMode() && pa.checkLoginData(false)) {
            PasswordDialog entryDialog = new PasswordDialog(pa, pa.getUsername());
            entryDialog.setAction(entryDialog.new ActionListener() {
                public void action() {
                    optionsSelected(item);
                }
            });
            entryDialog.show();
            return true;
        }

        return optionsSelected(item);
    }

    /**
     * backMenu and the toolbar's home id both finish the activity. Unknown ids return false so the
     * caller sees the item as not handled here.
     */
    private boolean optionsSelected(final MenuItem item) {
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
        return false;
    }

}
