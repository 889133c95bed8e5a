/*
 * Checks the splash screen. After 1.1 s of main-looper time it must have started MgmtActivity and
 * be finishing. The management activity built from that intent, with no stored login, must start
 * Preferences first.
 */
package ims.mobile.mgmt.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	@Test
	public void splashStartsManagementAndFinishes() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// 1100 ms of looper time lets any start the splash delayed during setup run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MgmtActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// without stored credentials the management screen opens the options first
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class, next).setup().get();
		assertEquals(Preferences.class.getName(), shadowOf(mgmt).getNextStartedActivity().getComponent().getClassName());
	}
}
