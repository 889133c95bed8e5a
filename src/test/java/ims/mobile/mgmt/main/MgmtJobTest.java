/*
 * Exercises the management activity MgmtActivity under Robolectric. start installs the sample
 * project and creates empty result files. It writes stored credentials into the ims.mobile shared
 * preferences, with the password DES-encrypted behind an enc: prefix, and only then sets up the
 * activity. The tests act through the login dialog, the rows of the Lista view, the info tabs and
 * the notification manager. One test runs a local server process through JobSupport and destroys
 * it in a finally block.
 */
package ims.mobile.mgmt.main;

import static ims.mobile.JobSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import ims.mobile.JobSupport;
import ims.mobile.capi.R;
import ims.mobile.common.FileUtils;
import ims.mobile.encrypt.DesEncrypter;
import ims.mobile.mgmt.menu.MainMenu;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, start of an interview, the notification and the info screen of the management app. */
@RunWith(RobolectricTestRunner.class)
public class MgmtJobTest {
	static final String PROJECT = "5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f";
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Files and preferences are written before setup, because the activity reads them as it is
	 * created. Each entry in results is a path relative to results/<id>. createNewFile must
	 * succeed, so every name must be new and may appear only once.
	 */
	private MgmtActivity start(String user, String password, String server, boolean remember, String... results) throws Exception {
		FileUtils.extractZip(new File("target/server-data/projects/" + PROJECT + "/" + PROJECT + ".apa"), new File(ctx.getFilesDir(), "projects/" + PROJECT));
		for (String name : results) {
			File f = new File(ctx.getFilesDir(), "results/" + PROJECT + "/" + name);
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile());
		}
		// commit writes synchronously, so the stored login is in place before the activity is
		// built.
		ctx.getSharedPreferences("ims.mobile", Context.MODE_PRIVATE).edit().putString("username_preference", user)
				.putString("password_preference", "enc:" + new DesEncrypter("des-key-placeholder").encrypt(password))
				.putString("server_preference", server).putBoolean("secure_preference", false)
				.putBoolean("authenticated_preference", true).putBoolean("remember_preference", remember).commit();
		return Robolectric.buildActivity(MgmtActivity.class).setup().get();
	}

	/**
	 * Forwards to JobSupport.waitFor with 400, where the interview tests pass 200.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		JobSupport.waitFor(400, done);
	}

	/**
	 * Sends a down event and an up event at (5,5), 10 ms apart, so the row sees a complete tap.
	 * The main looper is then advanced by 100 ms so that delayed work from the tap runs.
	 */
	private static void tapMenuRow(MgmtActivity mgmt, int i) {
		View row = ((ViewGroup) mgmt.findViewById(ims.mobile.R.id.Lista)).getChildAt(i);
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String menuRowText(MgmtActivity mgmt, int i) {
		return ((TextView) ((ViewGroup) mgmt.findViewById(ims.mobile.R.id.Lista)).getChildAt(i).findViewById(ims.mobile.R.id.txt)).getText().toString();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills the shown login dialog (user null: left as it is) and presses Login. */
	private static AlertDialog login(String user, String password, boolean remember) {
		AlertDialog d = dialog();
		// The first EditText is the user field, the second is the password, and the first CheckBox
		// is the remember option.
		List<EditText> fields = views(d.getWindow().getDecorView(), EditText.class, new ArrayList<>());
		if (user != null) fields.get(0).setText(user);
		fields.get(1).setText(password);
		views(d.getWindow().getDecorView(), CheckBox.class, new ArrayList<>()).get(0).setChecked(remember);
		press(d, DialogInterface.BUTTON_POSITIVE);
		return d;
	}

	@Test
	public void loginChecksThePasswordOfTheStoredUser() throws Exception {
		MgmtActivity mgmt = start("demo", "demo123", "survey.example.org", false);
		// A user is already stored, so only a password is typed. A wrong one must retitle the
		// dialog with the incorrect-login text.
		login(null, "wrong", true);
		assertEquals(mgmt.getString(R.string.login_incorrectLogin), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		// After that dialog is dismissed, the login form shows the stored user again, filled in
		// and disabled. Remember is still false although the box was ticked on the failed attempt.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		EditText user = views(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
		assertEquals("demo", user.getText().toString());
		assertFalse(user.isEnabled());
		assertFalse(mgmt.isRemember());
		// The right password opens the main menu, and only now is remember stored as true.
		login(null, "demo123", true);
		assertTrue(mgmt.getContentView() instanceof MainMenu);
		assertTrue(mgmt.isRemember());
	}

	@Test
	public void changeUserIsCheckedByTheServerThenStored() throws Exception {
		// The server runs as a separate process on a free port. It is destroyed in finally, so a
		// failed assertion does not leave it running.
		int port = JobSupport.freePort();
		Process server = JobSupport.startServer(port, "target/server-data", "target/test-server-login.log");
		try {
			MgmtActivity mgmt = start("someone", "secret", "localhost:" + port, false);
			// The first dialog is left through its negative button, and the next login fills the
			// user field with another name.
			press(dialog(), DialogInterface.BUTTON_NEGATIVE);
			AlertDialog refused = login("demo", "wrong", true);
			// The server refuses the wrong password with a toast. A new dialog, not the refused
			// one, must then show an empty, editable user field, while the stored user stays
			// unchanged.
			waitFor(() -> "Invalid user name or password".equals(ShadowToast.getTextOfLatestToast()));
			waitFor(() -> dialog() != refused && dialog().isShowing());
			EditText user = views(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
			assertTrue(user.isEnabled());
			assertEquals("", user.getText().toString());
			assertEquals("someone", mgmt.getUsername());

			// The server accepts correct credentials, and only then are they stored. getPassword()
			// returns the plain text and getPassword(true) the enc: form.
			login("demo", "demo123", true);
			waitFor(() -> mgmt.getContentView() instanceof MainMenu);
			assertEquals("demo", mgmt.getUsername());
			assertEquals("demo123", mgmt.getPassword());
			assertTrue(mgmt.getPassword(true).startsWith("enc:"));
			assertTrue(mgmt.isRemember());
			assertTrue(mgmt.isAuth());
		} finally {
			server.destroy();
		}
	}

	@Test
	public void startInterviewStartsTheProjectThenCountsItsResult() throws Exception {
		MgmtActivity mgmt = start("demo", "demo123", "survey.example.org", true);
		tapMenuRow(mgmt, 0);
		AlertDialog d = dialog();
		assertEquals("Sample questionnaire (all controls) (1.0)", ((ListView) d.findViewById(ims.mobile.R.id.start_list)).getAdapter().getItem(0));
		((CheckBox) d.findViewById(ims.mobile.R.id.start_test)).setChecked(true);
		// For example, at 57.3 s into a minute the remainder is 57300, which is above 55000, so
		// the loop sleeps until the next minute starts. The press then has at least five seconds
		// before the minute changes.
		while (System.currentTimeMillis() % 60000 > 55000) {
			Thread.sleep(100); // the launch token holds only in the minute it was made
		}
		press(d, DialogInterface.BUTTON_POSITIVE);
		// The start must launch SynchroProjectActivity for a result with request code
		// START_INTERVIEW. The password extra is enc: followed by DES text, so substring(4) drops
		// the four-character prefix before decrypting.
		ShadowActivity.IntentForResult started = shadowOf(mgmt).getNextStartedActivityForResult();
		assertEquals(MgmtActivity.START_INTERVIEW, started.requestCode);
		Intent intent = started.intent;
		assertEquals(SynchroProjectActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(PROJECT, intent.getStringExtra("projectId"));
		assertTrue(intent.getBooleanExtra("extras_test", false));
		assertEquals("demo", intent.getStringExtra("username_preference"));
		assertEquals("survey.example.org", intent.getStringExtra("server_preference"));
		assertEquals("demo123", new DesEncrypter("des-key-placeholder").decrypt(intent.getStringExtra("password_preference").substring(4)));
		// An activity created from that same intent must report isCadasCapiMode as true.
		assertTrue(Robolectric.buildActivity(SynchroProjectActivity.class, intent).create().get().isCadasCapiMode());

		// A result file is created before the activity result arrives, so the refresh that the
		// result triggers counts one interview to send in row 1.
		File result = new File(ctx.getFilesDir(), "results/" + PROJECT + "/data/20250101120000.dats");
		result.getParentFile().mkdirs();
		assertTrue(result.createNewFile());
		shadowOf(mgmt).receiveResult(intent, Activity.RESULT_OK, null);
		waitFor(() -> mgmt.getString(R.string.synchro_interviews2Send, 1).equals(menuRowText(mgmt, 1)));
	}

	@Test
	public void notificationCountsInterviewsToSendUntilNoneAreLeft() throws Exception {
		// One .dat file and one .dats file in data give a notification whose text counts 2.
		MgmtActivity mgmt = start("demo", "demo123", "survey.example.org", true, "data/1.dat", "data/2.dats");
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(0) != null);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(mgmt.getString(R.string.notify_text, 2), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// After both files are deleted and an interview result arrives, notification 0 must be
		// cancelled.
		for (File f : new File(ctx.getFilesDir(), "results/" + PROJECT + "/data").listFiles()) assertTrue(f.delete());
		shadowOf(mgmt).callOnActivityResult(MgmtActivity.START_INTERVIEW, Activity.RESULT_OK, null);
		waitFor(() -> shadowOf(nm).getNotification(0) == null);
	}

	/**
	 * Finds the page's fragment by its android:switcher:<pager id>:<page> tag. It then pairs the
	 * fragment's TextViews in order, label then value; an odd last TextView is dropped.
	 */
	private Map<String, String> infoRows(MgmtActivity mgmt, ViewPager pager, int page) {
		View v = mgmt.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + page).getView();
		List<TextView> texts = views(v, TextView.class, new ArrayList<>());
		Map<String, String> rows = new LinkedHashMap<>();
		for (int i = 0; i + 1 < texts.size(); i += 2) rows.put(texts.get(i).getText().toString(), texts.get(i + 1).getText().toString());
		return rows;
	}

	@Test
	public void infoTabsShowAppSystemAndConnectionRows() throws Exception {
		MgmtActivity mgmt = start("demo", "demo123", "survey.example.org", true);
		// Row 3 opens the info view. Each of the three tabs is selected and given 500 ms of looper
		// time, so its page fragment exists before its rows are read.
		tapMenuRow(mgmt, 3);
		InfoView info = (InfoView) mgmt.getContentView();
		TabLayout tabs = views(info, TabLayout.class, new ArrayList<>()).get(0);
		ViewPager pager = views(info, ViewPager.class, new ArrayList<>()).get(0);
		List<Map<String, String>> pages = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			tabs.getTabAt(i).select();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			pages.add(infoRows(mgmt, pager, i));
		}
		Map<String, String> app = pages.get(0), sys = pages.get(1), con = pages.get(2);
		assertEquals(new File(ctx.getFilesDir(), "results").getPath(), app.get(mgmt.getString(R.string.info_dataFolder)));
		assertEquals("survey.example.org", app.get(mgmt.getString(R.string.info_synchroServer)));
		// Only this label is looked up with a colon appended. It reads no because
		// secure_preference was stored as false.
		assertEquals(mgmt.getString(R.string.main_no), app.get(mgmt.getString(R.string.pref_secure) + ":"));
		assertEquals("demo", app.get(mgmt.getString(R.string.info_user)));
		assertEquals(Build.VERSION.RELEASE, sys.get(mgmt.getString(R.string.info_androidVer)));
		assertTrue(sys.containsKey(mgmt.getString(R.string.info_freeSpace)));
		assertEquals(mgmt.getString(R.string.main_yes), con.get(mgmt.getString(R.string.info_internetAccess)));
		assertTrue(con.containsKey(mgmt.getString(R.string.info_macAddress)));
		// Back from the info view must return to the main menu.
		mgmt.onBackPressed();
		assertTrue(mgmt.getContentView() instanceof MainMenu);
	}

	@Test
	public void aProjectWhosePropertiesCannotBeReadIsLeftOutOfTheList() throws Exception {
		File broken = new File(ctx.getFilesDir(), "projects/broken/project.properties");
		broken.getParentFile().mkdirs();
		Files.write(broken.toPath(), "project.title=\\uZZZZ\n".getBytes(StandardCharsets.UTF_8));
		MgmtActivity mgmt = start("demo", "demo123", "survey.example.org", true);
		assertEquals(mgmt.getString(R.string.menu_start_txt, 1), menuRowText(mgmt, 0));
	}
}
