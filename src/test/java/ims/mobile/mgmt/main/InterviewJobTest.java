/*
 * Runs one interview from start to end on the installed sample project. The archive is unpacked,
 * and SynchroProjectActivity is launched with a minute-stamped launch token. A new interview is
 * started, its first answer is chosen, and the interview is ended through the options menu and its
 * confirmation dialog. The test then waits for exactly one result file in the project's data
 * folder, decrypts it, and checks that it names the project.
 */
package ims.mobile.mgmt.main;

import static ims.mobile.JobSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.RadioButton;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import ims.mobile.JobSupport;
import ims.mobile.capi.R;
import ims.mobile.common.FileUtils;
import ims.mobile.common.archive.ArchiveCryptInputStream;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.encrypt.DesEncrypter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The sample questionnaire (stubs/questionnaire), installed as synchronisation installs it, run as StartInterview starts it. */
@RunWith(RobolectricTestRunner.class)
public class InterviewJobTest {
	static final String PROJECT = "5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f";

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		JobSupport.waitFor(200, done);
	}

	@Test
	public void sampleProjectRunsAnInterviewToItsEnd() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		FileUtils.extractZip(new File("target/server-data/projects/" + PROJECT + "/" + PROJECT + ".apa"), new File(app.getFilesDir(), "projects/" + PROJECT));
		Intent intent = new Intent(app, SynchroProjectActivity.class).putExtra("projectId", PROJECT)
				.putExtra("extras_auth", new DesEncrypter("extras").encrypt(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(System.currentTimeMillis())));
		SynchroProjectActivity pa = Robolectric.buildActivity(SynchroProjectActivity.class, intent).setup().get();
		// The sample project defines exactly one quota.
		assertEquals(1, pa.getQuotas().length);

		pa.startInterview(null); // the address list's "new interview"
		// Polls until at least one ScreenForm is in the window; only then is the first form taken.
		waitFor(() -> !views(pa.getWindow().getDecorView(), ScreenForm.class, new ArrayList<>()).isEmpty());
		ScreenForm screen1 = views(pa.getWindow().getDecorView(), ScreenForm.class, new ArrayList<>()).get(0);
		// The form's class must sit in the package ims.mobile.qpr_ followed by the project id, so
		// it comes from this project's own classes.
		assertEquals("ims.mobile.qpr_" + PROJECT, screen1.getClass().getPackage().getName());
		List<RadioButton> answers = views(screen1, RadioButton.class, new ArrayList<>());
		assertEquals("Group A", answers.get(0).getText().toString());
		answers.get(0).performClick();

		// Searches the prepared menu by title for the end entry. end stays null if no title
		// matches.
		MenuBuilder menu = new MenuBuilder(pa);
		pa.onPrepareOptionsMenu(menu);
		MenuItem end = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(pa.getString(R.string.menu_int_end))) end = menu.getItem(i);
		}
		pa.onOptionsItemSelected(end);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Ending writes the result under results/<id>/data, and the wait ends once exactly one
		// entry is listed there.
		File data = new File(app.getFilesDir(), "results/" + PROJECT + "/data");
		waitFor(() -> data.list() != null && data.list().length == 1);
		File result = data.listFiles()[0];
		assertTrue(result.getName().endsWith(".dats"));
		// The file is read through ArchiveCryptInputStream. \\A as the delimiter makes Scanner
		// return the whole stream as one token, which must contain a tab, the project id and CRLF
		// in that order.
		try (InputStream in = new ArchiveCryptInputStream("ARCHIVE_KEY_PLACEHOLDER", new FileInputStream(result))) {
			String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			assertTrue(text, text.contains("\t" + PROJECT + "\r\n"));
		}
	}
}
