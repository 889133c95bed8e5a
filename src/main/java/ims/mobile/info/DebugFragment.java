/*
 * Logs each label/value pair that InfoFragment produces at INFO level instead of adding views for
 * it, so the page it shows stays empty.
 */
package ims.mobile.info;

import ims.mobile.common.DebugMessage;
import ims.mobile.main.CadasActivity;

public class DebugFragment extends InfoFragment {
    public DebugFragment(CadasActivity ca, int typ_info) {
        super(ca, typ_info);
    }

    @Override
    public void addRow(String info1, String info2) {
        // Drops one trailing colon, so a label such as "Secure:" is logged as "Secure=yes".
        if (info1.endsWith(":")) {
            info1 = info1.substring(0, info1.length() - 1);
        }
        DebugMessage.println(info1 + "=" + info2, DebugMessage.INFO);
    }
}
