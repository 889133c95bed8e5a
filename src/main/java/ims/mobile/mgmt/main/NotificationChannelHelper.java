/*
 * Keeps NotificationChannel construction in a class targeted at API 26; MgmtActivity calls the
 * empty prepare, then createChannel only on API 26 and above.
 */
package ims.mobile.mgmt.main;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.O)
final class NotificationChannelHelper {
	@SuppressWarnings("EmptyMethod")
	public static void prepare() {
	}

	public static NotificationChannel createChannel(String id, CharSequence title, int importance) {

		return new NotificationChannel(id, title, importance);
	}
}
