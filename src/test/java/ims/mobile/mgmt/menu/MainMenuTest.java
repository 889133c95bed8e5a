/*
 * Tests MgmtActivity's main menu when a user is remembered. Each test gets a freshly set-up
 * activity from menu, reads rows of the Lista view by position, and taps a row with a down and an
 * up touch event, draining the main looper afterwards.
 */
package ims.mobile.mgmt.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import ims.mobile.R;
import ims.mobile.common.FileUtils;
import ims.mobile.encrypt.DesEncrypter;
import ims.mobile.mgmt.main.MgmtActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main menu of a remembered user: its rows, the counts they show, and leaving the app from it. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	static final String PROJECT = "5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f";
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** The sample project installed, the given files under its results folder, then the app started. */
	private MgmtActivity menu(String... results) throws Exception {
		FileUtils.extractZip(new File("target/server-data/projects/" + PROJECT + "/" + PROJECT + ".apa"), new File(ctx.getFilesDir(), "projects/" + PROJECT));
		for (String name : results) {
			File f = new File(ctx.getFilesDir(), "results/" + PROJECT + "/" + name);
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile());
		}
		ctx.getSharedPreferences("ims.mobile", Context.MODE_PRIVATE).edit().putString("username_preference", "demo")
				.putString("password_preference", "enc:" + new DesEncrypter("des-key-placeholder").encrypt("demo123"))
				.putString("server_preference", "survey.example.org").putBoolean("authenticated_preference", true)
				.putBoolean("remember_preference", true).commit();
		return Robolectric.buildActivity(MgmtActivity.class).setup().get();
	}

	/**
	 * Rows are taken by position in Lista: 0 is start, 1 is interviews to send, 2 is options and 4
	 * is exit.
	 */
	private static View row(MgmtActivity mgmt, int i) {
		return ((ViewGroup) mgmt.findViewById(R.id.Lista)).getChildAt(i);
	}

	private static void tap(View row) {
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowsCountInstalledProjectsAndInterviewsToSend() throws Exception {
		// Only data/1.dat and data/2.dats count as interviews to send; the .resume file and the
		// file under data/int do not, which gives 2.
		MgmtActivity mgmt = menu("data/1.dat", "data/2.dats", "data/3.resume", "data/int/4.dat");
		// The menu holds five rows.
		assertEquals(5, ((ViewGroup) mgmt.findViewById(R.id.Lista)).getChildCount());
		String[] texts = {mgmt.getString(ims.mobile.capi.R.string.menu_start_txt, 1),
				mgmt.getString(ims.mobile.capi.R.string.synchro_interviews2Send, 2),
				mgmt.getString(ims.mobile.capi.R.string.menu_options_txt, "survey.example.org")};
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], ((TextView) row(mgmt, i).findViewById(R.id.txt)).getText().toString());
		}
		// The first two rows must show their active icons, checked by the drawable resource each
		// was created from.
		int[] icons = {R.drawable.ic_interview_active, R.drawable.ic_sync_active};
		for (int i = 0; i < icons.length; i++) {
			ImageView icon = row(mgmt, i).findViewById(R.id.imgIcon);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void exitAsksFirstAndBackExitsOnlyWhenPressedTwice() throws Exception {
		MgmtActivity mgmt = menu();
		// Row 4 asks before exiting. The negative button must leave the activity running, and the
		// positive button must finish it.
		for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			tap(row(mgmt, 4));
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(mgmt.getString(ims.mobile.capi.R.string.main_questExit), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
			ask.getButton(which).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(which == DialogInterface.BUTTON_POSITIVE, mgmt.isFinishing());
		}

		// A fresh activity is used for the back-button check. The first press only shows the exit
		// toast, and the second finishes the activity.
		MgmtActivity again = menu();
		again.onBackPressed();
		assertEquals(again.getString(ims.mobile.capi.R.string.menu_exit_app), ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}
}
