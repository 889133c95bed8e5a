/*
 * Runs MgmtActivity against a real server process that each test starts on a free local port, fed
 * from a fresh temporary copy of target/server-data. Each test first writes the login settings
 * with options(), then builds the activity, and mostly acts through synchronise(). That helper
 * presses start, waits for the end toast and returns the detail lines. Assertions then look at
 * files under the app's files directory and at the server's data copy, which the app uploads into.
 * The server process is destroyed after every test, so no state carries from one test to the next.
 */
package ims.mobile.mgmt.synchro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import ims.mobile.JobSupport;
import ims.mobile.capi.R;
import ims.mobile.common.FileUtils;
import ims.mobile.common.archive.ArchiveCryptOutputStream;
import ims.mobile.mgmt.main.MgmtActivity;
import ims.mobile.mgmt.main.Preferences;
import ims.mobile.synchro.SynchroProgressAdapter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login and synchronisation against the stand-in survey server (stubs/server) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SynchroJobTest {
	/**
	 * Project id used as the folder name under projects/ and results/ on both sides and as the
	 * base name of its .jar and .apa files.
	 */
	static final String PROJECT = "5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f";
	private Process server;
	private Path data;
	private int port;
	private Context ctx;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own copy, so uploads and the package rewrite in
		// synchroniseInstallsAProjectPackedWithFolderEntries never reach target/server-data, which
		// installSample still reads.
		data = Files.createTempDirectory("server-data");
		Path from = Paths.get("target/server-data");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk yields the root first and each folder before its contents, so folders are
			// created before the files copied into them.
			for (Path p : (Iterable<Path>) files::iterator) {
				// The root relativizes to "", so its copy targets data itself, which already
				// exists; REPLACE_EXISTING lets that empty-folder copy succeed.
				Files.copy(p, data.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		port = JobSupport.freePort();
		server = JobSupport.startServer(port, data.toString(), "target/test-server.log");
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.destroy();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// All waits here go through JobSupport.waitFor with the limit 400; CheckDateTest uses 200.
		JobSupport.waitFor(400, done);
	}

	private void options(String password, boolean auth) {
		// commit() writes synchronously, so the settings are in place before the activity is
		// built. The server address points at this test's port, and auth sets the stored
		// authenticated flag.
		ctx.getSharedPreferences("ims.mobile", Context.MODE_PRIVATE).edit().putString("username_preference", "demo")
				.putString("password_preference", password).putString("server_preference", "localhost:" + port)
				.putBoolean("secure_preference", false).putBoolean("authenticated_preference", auth)
				.putBoolean("remember_preference", true).commit();
	}

	@Test
	public void optionsAreCheckedAgainstTheServer() throws Exception {
		// With a wrong password and no stored authentication, setup opens Preferences straight
		// away, as the next assertion checks.
		options("wrong", false);
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		assertEquals(Preferences.class.getName(), shadowOf(mgmt).getNextStartedActivity().getComponent().getClassName());
		// Returning from Preferences is what starts the credential check against the server.
		shadowOf(mgmt).callOnActivityResult(MgmtActivity.REQUEST_PREFERENCES, 0, null);
		waitFor(() -> "Invalid user name or password".equals(ShadowToast.getTextOfLatestToast()));
		// Preferences reopens only after the failed check comes back, so the test waits for it
		// instead of asserting at once.
		waitFor(() -> shadowOf(mgmt).peekNextStartedActivity() != null);
		assertEquals(Preferences.class.getName(), shadowOf(mgmt).getNextStartedActivity().getComponent().getClassName());
		assertFalse(mgmt.isAuth());

		// The same return path with the right password now authenticates, and the saved-settings
		// toast follows.
		mgmt.setPassword("demo123");
		shadowOf(mgmt).callOnActivityResult(MgmtActivity.REQUEST_PREFERENCES, 0, null);
		waitFor(mgmt::isAuth);
		waitFor(() -> mgmt.getString(R.string.main_savedSettings).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Synchronises from the Synchronise screen; returns the lines that it shows with its details. */
	private List<String> synchronise(MgmtActivity mgmt) throws InterruptedException {
		// Clears earlier toasts, so a second call cannot match the end toast left over from the
		// first.
		ShadowToast.reset();
		mgmt.showSynchro();
		mgmt.findViewById(R.id.synchro_start_button).performClick();
		waitFor(() -> mgmt.getString(R.string.synchro_synchroEnd).equals(ShadowToast.getTextOfLatestToast()));
		// The details view fills synchro_list with the progress lines shown during the run.
		mgmt.findViewById(R.id.synchro_details).performClick();
		ListAdapter shown = ((ListView) mgmt.findViewById(R.id.synchro_list)).getAdapter();
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < shown.getCount(); i++) lines.add(((SynchroProgressAdapter.ListElement) shown.getItem(i)).message);
		// Leaves the Synchronise screen before the lines are returned.
		mgmt.onBackPressed();
		return lines;
	}

	@Test
	public void synchroniseInstallsTheProjectThenSendsResults() throws Exception {
		options("demo123", true);
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		// The first run finds the project on the server and installs it, leaving its jar under
		// projects/PROJECT.
		synchronise(mgmt);
		assertTrue(new File(ctx.getFilesDir(), "projects/" + PROJECT + "/" + PROJECT + ".jar").isFile());
		assertEquals(1, mgmt.getProjectsLocal().size());

		// A result waiting in results/PROJECT/data is sent on the next run, to
		// uploads/PROJECT/<user>/ on the server, with the user "demo" from options().
		File sent = new File(ctx.getFilesDir(), "results/" + PROJECT + "/data/20250101120000.dats");
		sent.getParentFile().mkdirs();
		byte[] result = "an encrypted interview".getBytes("UTF-8");
		Files.write(sent.toPath(), result);
		synchronise(mgmt);
		assertArrayEquals(result, Files.readAllBytes(data.resolve("uploads/" + PROJECT + "/demo/" + sent.getName())));
		// After a successful send the file leaves data and is kept in the project's trash folder.
		assertFalse(sent.exists());
		assertTrue(new File(ctx.getFilesDir(), "results/" + PROJECT + "/trash/" + sent.getName()).isFile());
	}

	/** The sample project as a synchronisation installs it. */
	private void installSample() throws Exception {
		// Unpacks the server's .apa straight into projects/PROJECT, so a test has the project
		// without a first synchronise.
		FileUtils.extractZip(new File("target/server-data/projects/" + PROJECT + "/" + PROJECT + ".apa"), new File(ctx.getFilesDir(), "projects/" + PROJECT));
	}

	@Test
	public void sentInterviewsAreCountedByTheStatusThatTheServerReadsFromThem() throws Exception {
		options("demo123", true);
		installSample();
		File results = new File(ctx.getFilesDir(), "results/" + PROJECT + "/data");
		results.mkdirs();
		String[] status = {"E", "I"};
		for (int i = 0; i < status.length; i++) {
			// Two encrypted .dats files, ...00 and ...01, each holding one answer line whose last
			// field is the status E or I.
			try (OutputStream out = new ArchiveCryptOutputStream("ARCHIVE_KEY_PLACEHOLDER", new FileOutputStream(new File(results, "2025010112000" + i + ".dats")))) {
				out.write(("r14\t\t1735732800000\t0\t\t" + status[i] + "\r\n").getBytes("UTF-8"));
			}
		}
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		List<String> shown = synchronise(mgmt);
		// The expected summary line is formatted with 2, 1, 1, 0: the two files written above, one
		// with each status.
		assertTrue(shown.toString(), shown.contains(mgmt.getString(R.string.synchro_projectEndExt, 2, 1, 1, 0)));
	}

	@Test
	public void manualExportZipsTheResultsToThePickedDocument() throws Exception {
		options("demo123", true);
		installSample();
		File results = new File(ctx.getFilesDir(), "results/" + PROJECT + "/data");
		new File(results, "int").mkdirs();
		// Four results: a .dat, a .dats, a .resume and a .dat in the int subfolder.
		for (String name : new String[] {"1.dat", "2.dats", "3.resume", "int/4.dat"}) Files.write(new File(results, name).toPath(), name.getBytes("UTF-8"));
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		mgmt.showSynchro();
		mgmt.findViewById(R.id.synchro_manual_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the app start its document-create request.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(mgmt).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
		assertEquals("application/zip", pick.intent.getType());

		// a document Uri as the system picker gives it, its stream registered with the resolver
		Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fresults.zip");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Registering the buffer makes the resolver's output stream for this Uri write into zip.
		shadowOf(ctx.getContentResolver()).registerOutputStream(picked, zip);
		shadowOf(mgmt).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(mgmt.getString(R.string.synchro_manualEnd, picked.getPath()), ShadowToast.getTextOfLatestToast());
		TreeMap<String, String> entries = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) entries.put(e.getName(), new String(in.readAllBytes(), "UTF-8"));
		}
		// TreeMap sorts the entries for a stable string. The .dat and .dats files are exported,
		// 3.resume is left out, and int/4.dat lands flat as PROJECT/4.dat.
		assertEquals("{" + PROJECT + "/1.dat=1.dat, " + PROJECT + "/2.dats=2.dats, " + PROJECT + "/4.dat=int/4.dat}", entries.toString());
		// The export copies; the original results stay in place.
		assertTrue(new File(results, "1.dat").isFile());
	}

	@Test
	public void synchroniseClearsOldResultsOfProjectsNoLongerInstalled() throws Exception {
		options("demo123", true);
		installSample();
		File root = new File(ctx.getFilesDir(), "results");
		String removed = "0123456789abcdef0123456789abcdef";
		// files[0] and files[1] belong to a project id that is not installed; notes is a folder
		// with no project, and the last file is in the installed project's trash.
		File[] files = {new File(root, removed + "/data/old.dat"), new File(root, removed + "/data/new.dat"), new File(root, "notes/old.txt"), new File(root, PROJECT + "/trash/old.dat")};
		for (File f : files) {
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile());
			// Only the "old" files are aged, 31 days back.
			if (f.getName().startsWith("old")) assertTrue(f.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
		}
		synchronise(Robolectric.buildActivity(MgmtActivity.class).setup().get());
		// Of the four, only the aged file in the uninstalled project's data folder goes. Its fresh
		// neighbour, the notes folder and the installed project's trash all stay.
		assertFalse(files[0].exists());
		for (int i = 1; i < files.length; i++) assertTrue(files[i].getPath(), files[i].exists());
	}

	@Test
	public void synchroniseInstallsAProjectPackedWithFolderEntries() throws Exception {
		// the sample package as zip tools write it: each folder as its own entry before its files
		Path apa = data.resolve("projects/" + PROJECT + "/" + PROJECT + ".apa");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apa)); ZipOutputStream out = new ZipOutputStream(zip)) {
			List<String> folders = new ArrayList<>();
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				String name = e.getName();
				// For "img/logo.png" the prefix is "img/", added once. A deeper path such as
				// "a/b/c" adds only "a/", because indexOf finds the first slash.
				if (name.contains("/") && !folders.contains(name.substring(0, name.indexOf('/') + 1))) {
					folders.add(name.substring(0, name.indexOf('/') + 1));
					out.putNextEntry(new ZipEntry(folders.get(folders.size() - 1)));
				}
				out.putNextEntry(new ZipEntry(name));
				out.write(in.readAllBytes());
			}
		}
		Files.write(apa, zip.toByteArray());
		options("demo123", true);
		MgmtActivity mgmt = Robolectric.buildActivity(MgmtActivity.class).setup().get();
		synchronise(mgmt);
		// The installer must skip the folder entries and still extract the files beneath them.
		assertTrue(new File(ctx.getFilesDir(), "projects/" + PROJECT + "/img/logo.png").isFile());
		assertTrue(new File(ctx.getFilesDir(), "projects/" + PROJECT + "/" + PROJECT + ".jar").isFile());
		assertEquals(1, mgmt.getProjectsLocal().size());
	}
}
