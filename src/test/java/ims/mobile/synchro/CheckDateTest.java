/*
 * Tests the server date check that the app runs when the options close, before any credential
 * check. The server is the JDK HttpServer on a loopback port, answering only
 * /mobi/synchro_date.xml with an XML body. That body carries the version field and the server's
 * time in GMT to the minute. Tests set version and serverTime before closing the options, and the
 * handler records the raw query. These fields are volatile because the handler runs on the
 * server's own thread. The phone's automatic time and zone settings are switched on, and the login
 * settings point at the server's port before the activity is built. optionsClosed() clears old
 * toasts and fakes the return from the options screen, which starts the check that the tests then
 * wait on.
 */
package ims.mobile.synchro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.sun.net.httpserver.HttpServer;
import ims.mobile.JobSupport;
import ims.mobile.capi.R;
import ims.mobile.mgmt.main.MgmtActivity;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The clock check that runs before the options' credential check: a server that answers only its date request. */
@RunWith(RobolectricTestRunner.class)
public class CheckDateTest {
	private HttpServer server;
	private volatile String version;
	private volatile long serverTime;
	private volatile String query;
	private MgmtActivity mgmt;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, read back later through getAddress().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/mobi/synchro_date.xml", ex -> {
			// The raw query keeps its URL encoding, so a test can see how the user name was sent.
			query = ex.getRequestURI().getRawQuery();
			SimpleDateFormat gmt = new SimpleDateFormat("yyyy.MM.dd HH:mm");
			gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The date carries minutes only, in GMT, so the app compares the clocks to the minute.
			byte[] body = ("<synchro><system><version>" + version + "</version></system><date>" + gmt.format(serverTime) + "</date></synchro>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Context ctx = RuntimeEnvironment.getApplication();
		Settings.System.putInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		Settings.System.putInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
		ctx.getSharedPreferences("ims.mobile", Context.MODE_PRIVATE).edit().putString("username_preference", "demo")
				.putString("password_preference", "demo123").putString("server_preference", "localhost:" + server.getAddress().getPort())
				.putBoolean("secure_preference", false).putBoolean("remember_preference", true).commit();
		mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Waits here pass 200 to JobSupport.waitFor, half the limit SynchroJobTest uses.
		JobSupport.waitFor(200, done);
	}

	private void optionsClosed() {
		ShadowToast.reset();
		shadowOf(mgmt).callOnActivityResult(MgmtActivity.REQUEST_PREFERENCES, 0, null);
	}

	@Test
	public void serverBelowVersion502IsRefused() throws Exception {
		// 5.01 is below the required 5.02, so the check stops with the version-limit toast and no
		// login.
		version = "5.01";
		serverTime = System.currentTimeMillis();
		optionsClosed();
		waitFor(() -> mgmt.getString(R.string.synchro_versionLimit, "5.02").equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(mgmt.isAuth());
	}

	@Test
	public void clockOffByMoreThanFourMinutesIsRefusedWhenNotCorrected() throws Exception {
		version = "5.10";
		// Six minutes ahead is past the four-minute limit, which brings up the date dialog.
		serverTime = System.currentTimeMillis() + 6 * 60 * 1000;
		optionsClosed();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog is recognised by its title, read from appcompat's alertTitle view.
		assertEquals(mgmt.getString(R.string.synchro_dateDiff), ((TextView) ask.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		// The negative button declines to correct the clock; the app then shows menu_error_date
		// and stays logged out.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> mgmt.getString(R.string.menu_error_date).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(mgmt.isAuth());
	}

	@Test
	public void userNameWithASpaceReachesTheServerWhole() throws Exception {
		// The version is below the limit, so the run ends after the date request; only its query
		// matters here.
		version = "5.01";
		serverTime = System.currentTimeMillis();
		mgmt.getPref().edit().putString("username_preference", "jan kowalski").commit();
		optionsClosed();
		waitFor(() -> mgmt.getString(R.string.synchro_versionLimit, "5.02").equals(ShadowToast.getTextOfLatestToast()));
		// Form encoding turns the space into "+", and the whole name reaches the server as the
		// first parameter.
		assertTrue(query.startsWith("usr=jan+kowalski&"));
	}
}
