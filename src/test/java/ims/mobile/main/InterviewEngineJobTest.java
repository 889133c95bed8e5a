/*
 * Drives the sample questionnaire through SynchroProjectActivity under Robolectric. Before each
 * test, the project archive is unpacked into app storage and the activity is launched with a
 * minute-stamped launch token. The tests then tap buttons, radio answers, menu items and dialog
 * buttons, and drain the main looper after each action. They poll with waitFor until the shown
 * screen id, a stored address row or a view reaches the expected state. The helpers read the
 * current screen's inner id, find alert messages that are still showing, and find listed table
 * rows. The last test checks folder navigation on model objects alone.
 */
package ims.mobile.main;

import static ims.mobile.JobSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TableRow;
import ims.mobile.JobSupport;
import ims.mobile.files.FileContent;
import ims.mobile.target.TargetView;
import ims.mobile.target.TargetXml;
import java.io.OutputStream;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import ims.mobile.db.TargetStorage;
import ims.mobile.target.IMSAddress;
import android.widget.TextView;
import ims.mobile.capi.R;
import ims.mobile.common.FileUtils;
import ims.mobile.ctrls.UploadQuest;
import ims.mobile.encrypt.DesEncrypter;
import ims.mobile.mgmt.main.SynchroProjectActivity;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Interview engine jobs on the sample questionnaire's real screens. */
@RunWith(RobolectricTestRunner.class)
public class InterviewEngineJobTest {
	/**
	 * Project id used three ways: as the archive's folder and file name under target/server-data,
	 * as the install folder under files/projects, and as the results folder under files/results.
	 */
	static final String PROJECT = "5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f";
	private Application app;
	/**
	 * Activity under test. It is replaced each time openProject runs, and every helper reads it,
	 * so a test that calls openProject again works on the new instance.
	 */
	private ProjectActivity pa;

	@Before
	public void openProject() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Location, audio and camera are granted before the activity is built, so the shadowed
		// application already reports them as granted when they are checked.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
		// The .apa archive must be unpacked into files/projects/<id> before the activity is built,
		// because the activity opens the project from there.
		FileUtils.extractZip(new File("target/server-data/projects/" + PROJECT + "/" + PROJECT + ".apa"), new File(app.getFilesDir(), "projects/" + PROJECT));
		// The auth extra is the current time formatted to the minute (yyyy.MM.dd HH:mm) and
		// encrypted with DesEncrypter, so its value changes from one minute to the next.
		Intent intent = new Intent(app, SynchroProjectActivity.class).putExtra("projectId", PROJECT)
				.putExtra("extras_auth", new DesEncrypter("extras").encrypt(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(System.currentTimeMillis())));
		// setup() runs create, start, resume and visible in turn, so the activity's first content
		// view is in place before a test begins.
		pa = Robolectric.buildActivity(SynchroProjectActivity.class, intent).setup().get();
	}

	@Test
	public void aLaterOpeningOfTheProjectShowsItsTitle() throws Exception {
		openProject(); // opened again, as after a restart: the launch extras are already in the preferences
		assertEquals("Sample questionnaire (all controls)", pa.getTitle().toString());
	}

	/**
	 * Forwards to JobSupport.waitFor with 200, so every wait in this class uses that same setting.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		JobSupport.waitFor(200, done);
	}

	/**
	 * Returns null while there is no interview view or main form yet. Waits can therefore compare
	 * with "q1".equals(...) before the interview has loaded, without a NullPointerException.
	 */
	private String screen() {
		InterviewView iv = pa.getInterviewView();
		return iv == null || iv.getMainForm() == null ? null : iv.getMainForm().getScreen().getInnerId();
	}

	/**
	 * The looper is drained after the click, so work the click posted to the main thread has run
	 * before the caller reads the screen.
	 */
	private void tap(int id) {
		pa.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks every radio button on the current main form whose label equals answer exactly. With
	 * no match nothing is clicked, and only the looper is drained.
	 */
	private void choose(String answer) {
		for (RadioButton rb : views(pa.getInterviewView().getMainForm(), RadioButton.class, new ArrayList<>())) {
			if (rb.getText().toString().equals(answer)) rb.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Dismissed dialogs stay in getShownDialogs, so the isShowing check stops an earlier alert
	 * that is already closed from matching. A dialog without a message TextView never matches.
	 */
	private static boolean alerted(String message) {
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			View text = d.isShowing() ? d.findViewById(android.R.id.message) : null;
			if (text instanceof TextView && message.equals(((TextView) text).getText().toString())) return true;
		}
		return false;
	}

	@Test
	public void nextNeedsTheAnswerFollowsTheSkipScriptAndPrevGoesBack() throws Exception {
		pa.startInterview(null);
		waitFor(() -> "q1".equals(screen()));
		// Next with nothing chosen on q1 must raise the answer-required alert and leave q1 in
		// place.
		tap(R.id.btnNext);
		waitFor(() -> alerted(pa.getString(R.string.int_ansRequired)));
		assertEquals("q1", screen());

		choose("Group B");
		// A choice can advance the screen by itself, as Group A does in startWithGroupA, so Next
		// is pressed only if q1 is still shown. Either way the skip logic must reach q3, passing
		// over q2.
		if ("q1".equals(screen())) tap(R.id.btnNext);
		waitFor(() -> "q3".equals(screen()));
		// Prev must return to q1, not to the skipped q2.
		tap(R.id.btnPrev);
		waitFor(() -> "q1".equals(screen()));
	}

	@Test
	public void scriptGoToOnNoJumpsFromQ37ToQ48() throws Exception {
		pa.startInterview(null);
		waitFor(() -> "q1".equals(screen()));
		pa.getInterviewView().goTo(pa.getScreenForInnerId("q37"), null, false, false); // a backward jump needs no answer on q1
		waitFor(() -> "q37".equals(screen()));
		// Clicks every button labelled No on q37. If that click alone leaves q37 in place, Next is
		// pressed below, and the script's jump must then reach q48.
		for (Button b : views(pa.getInterviewView().getMainForm(), Button.class, new ArrayList<>())) {
			if (b.getText().toString().equals("No")) b.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		if ("q37".equals(screen())) tap(R.id.btnNext);
		waitFor(() -> "q48".equals(screen()));
	}

	/**
	 * Fills a fresh MenuBuilder the way the activity prepares its options menu. It then selects
	 * each visible item whose title equals the given string. Hidden items are never selected, and
	 * if no title matches nothing happens apart from draining the looper.
	 */
	private void menu(int title) {
		MenuBuilder menu = new MenuBuilder(pa);
		pa.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().toString().equals(pa.getString(title))) pa.onOptionsItemSelected(menu.getItem(i));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Uses a new TargetStorage on each call, so polling sees what the interview has written. A
	 * storage exception becomes an AssertionError, because the BooleanSupplier lambdas that call
	 * this cannot throw checked exceptions.
	 */
	private IMSAddress row(String id) {
		try {
			return new TargetStorage(pa).getAddress(id);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A new interview, Group A picked on q1: on to q2. */
	private void startWithGroupA() throws InterruptedException {
		pa.startInterview(null);
		waitFor(() -> "q1".equals(screen()));
		choose("Group A");
		waitFor(() -> "q2".equals(screen()));
	}

	@Test
	public void interruptedInterviewIsMarkedAndResumesWithItsAnswers() throws Exception {
		startWithGroupA();
		// The running interview's address id is read before interrupting, so the stored row can be
		// found afterwards.
		String id = pa.getInterviewView().getAddress().addressId;
		menu(R.string.menu_int_interrupt);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File dir = new File(app.getFilesDir(), "results/" + PROJECT + "/data/int");
		// Waits until the row exists and names its interrupted file.
		waitFor(() -> row(id) != null && row(id).interrupted != null);
		IMSAddress row = row(id);
		// The row must end with status M, and its interrupted name must be a .dats file that
		// exists in data/int.
		assertEquals("M", String.valueOf(row.status));
		assertTrue(row.interrupted.endsWith(".dats"));
		assertTrue(new File(dir, row.interrupted).isFile());

		pa.startInterview(row); // resumes at the last screen passed, q1, with its answer
		waitFor(() -> "q1".equals(screen()));
		// The first radio button, Group A, is still checked, which shows the saved answer was
		// restored.
		assertTrue(views(pa.getInterviewView().getMainForm(), RadioButton.class, new ArrayList<>()).get(0).isChecked());
	}

	@Test
	public void theQuotaCountsARunningInterviewOnceInProgressAndNoneAfterItEnds() throws Exception {
		startWithGroupA();
		// While the interview runs, the first quota counts it once, giving a total progress of 1.
		assertEquals(1, pa.getQuotas()[0].getTotalProgress());
		menu(R.string.menu_int_end);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The quota is read again only after the target list is back. By then the ended interview
		// no longer counts, giving 0.
		waitFor(() -> pa.getContentView() instanceof TargetView);
		assertEquals(0, pa.getQuotas()[0].getTotalProgress());
	}

	/**
	 * Searches the latest dialog's window if that dialog is showing, otherwise the activity
	 * window. This lets one helper serve lists shown in dialogs and lists shown in the activity.
	 * Returns the first row with a text cell equal to cellText, or null.
	 */
	private TableRow listed(String cellText) {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : pa.getWindow().getDecorView();
		for (TableRow row : views(top, TableRow.class, new ArrayList<>())) {
			for (TextView cell : views(row, TextView.class, new ArrayList<>())) {
				if (cell.getText().toString().equals(cellText)) return row;
			}
		}
		return null;
	}

	/**
	 * Looks the row up again before each of the two clicks, then drains the main looper once after
	 * both.
	 */
	private void tapTwice(String cellText) throws InterruptedException {
		waitFor(() -> listed(cellText) != null); // the rows are built on a worker thread
		listed(cellText).performClick();
		listed(cellText).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void targetLoadedFromXmlIsListedAndATwiceTappedRowStartsItsInterview() throws Exception {
		// Writes target.xml for this project with two targets, a1 and a2, each with name and city
		// fields. loadTargetToDB then puts them into the database that the address list reads.
		try (OutputStream out = new FileContent(pa, PROJECT).getFileOutputStream(null, "target.xml")) {
			out.write(("<targets count=\"2\"><target addressId=\"a1\" target=\"1\" completed=\"0\"><field name=\"name\">Alice Brown</field>"
					+ "<field name=\"city\">Springfield</field></target><target addressId=\"a2\" target=\"1\" completed=\"0\">"
					+ "<field name=\"name\">Bob Green</field><field name=\"city\">Riverton</field></target></targets>").getBytes("UTF-8"));
		}
		new TargetXml(pa).loadTargetToDB(null);
		// chooseAddress shows the address list, and idling the looper lets its building start.
		pa.chooseAddress();
		shadowOf(Looper.getMainLooper()).idle();
		tapTwice("Bob Green");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "q1".equals(screen()));
		// The interview runs on a new address whose cloneId is a2 but whose own addressId differs,
		// so the listed target is copied rather than used in place.
		assertEquals("a2", pa.getInterviewView().getAddress().cloneId);
		assertTrue(!"a2".equals(pa.getInterviewView().getAddress().addressId));
	}

	@Test
	public void questionnaireMenuShownByTheScriptJumpsToATwiceTappedBlock() throws Exception {
		startWithGroupA();
		// Opens the questionnaire list from the options menu once q2 is reached. A double tap on
		// the block titled Media and device questions must land on q38.
		menu(R.string.menu_target_quest);
		tapTwice("Media and device questions");
		waitFor(() -> "q38".equals(screen()));
	}

	@Test
	public void documentTappedTwiceOpensInAViewerThroughTheFileProviderAndItsCopyGoesOnReturn() throws Exception {
		pa.showDocuments();
		tapTwice("interviewer_guide.pdf");
		// The viewer is started for a result, as ACTION_VIEW with the PDF MIME type and a content
		// URI whose authority is the package name plus .fileprovider.
		Intent view = shadowOf(pa).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(pa.getPackageName() + ".fileprovider", view.getData().getAuthority());
		// While the viewer is open, a copy of the document sits in the activity's temp dir.
		// Delivering RESULT_OK for that same intent must delete it.
		File copy = new File(pa.getTempDir(), "interviewer_guide.pdf");
		assertTrue(copy.isFile());
		shadowOf(pa).receiveResult(view, Activity.RESULT_OK, null);
		assertTrue(!copy.exists());
	}

	/**
	 * True when any TextView in the activity window shows exactly this text.
	 */
	private boolean shows(String text) {
		for (TextView t : views(pa.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
			if (t.getText().toString().equals(text)) return true;
		}
		return false;
	}

	@Test
	public void listMenuOpensPreferencesAndBackTheListThenTheQuotaTable() throws Exception {
		// The list's reference is kept so a later check can tell that the list was replaced by a
		// new instance.
		View list = pa.getContentView();
		assertTrue(list instanceof TargetView);
		menu(R.string.menu_target_options);
		// The options entry must start Preferences for a result, identified by the class name of
		// the intent's component.
		ShadowActivity.IntentForResult settings = shadowOf(pa).getNextStartedActivityForResult();
		assertEquals(Preferences.class.getName(), settings.intent.getComponent().getClassName());
		shadowOf(pa).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertTrue(pa.getContentView() instanceof TargetView && pa.getContentView() != list); // the list is read again

		// The quota table must show both groups of the sample quota, Group A and Group B.
		menu(R.string.menu_target_quota);
		waitFor(() -> shows("Group A") && shows("Group B"));
	}

	@Test
	public void uploadKeepsTheChosenFileWhenTheNextPickIsCancelledOrTheSameFile() throws Exception {
		pa.startInterview(null);
		waitFor(() -> "q1".equals(screen()));
		pa.getInterviewView().goTo(pa.getScreenForInnerId("q45"), null, false, false);
		waitFor(() -> "q45".equals(screen()));
		// Jumps straight to q45 and takes the first UploadQuest control on its form.
		UploadQuest upload = views(pa.getInterviewView().getMainForm(), UploadQuest.class, new ArrayList<>()).get(0);
		// A PNG from the stubs is copied into the cache dir as the file the picker returns.
		File ticket = new File(app.getCacheDir(), "ticket.png");
		java.nio.file.Files.copy(new File("stubs/questionnaire/project/img/logo.png").toPath(), ticket.toPath());
		// Each click starts a picker for a result. The first pick returns the file, so checkCanGo
		// becomes true.
		upload.performClick();
		shadowOf(pa).receiveResult(shadowOf(pa).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ticket)));
		assertTrue(upload.checkCanGo());
		upload.performClick();
		// A cancelled pick must keep the file already chosen.
		shadowOf(pa).receiveResult(shadowOf(pa).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(upload.checkCanGo());
		upload.performClick();
		// Picking the same file again must also leave the upload accepted.
		shadowOf(pa).receiveResult(shadowOf(pa).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ticket)));
		assertTrue(upload.checkCanGo());
	}

	/**
	 * Uses model objects only. Going forward from s1 and back from s2 must skip the empty folder
	 * f2 and return the neighbouring item itself, which assertSame checks.
	 */
	@Test
	public void nextAndPrevStepOverAnEmptyFolderInsideAFolder() {
		MDFolder folder = new MDFolder("f1", "F1"), empty = new MDFolder("f2", "F2");
		MDItem before = new MDItem("s1", "a1"), after = new MDItem("s2", "a2");
		folder.addItem(before);
		folder.addItem(empty);
		folder.addItem(after);
		assertSame(after, folder.getNextPrevScreen(before, true));
		assertSame(before, folder.getNextPrevScreen(after, false));
	}
}
