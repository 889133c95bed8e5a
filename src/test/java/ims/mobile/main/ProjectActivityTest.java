/*
 * Unit checks on a ProjectActivity that Robolectric builds but does not set up. They cover
 * question counting across nested folders, the private close receiver setting RESULT_OK, and the
 * count of sent interview files after Synchro moves one out of the data folder.
 */
package ims.mobile.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;

import ims.mobile.files.FileContent;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.synchro.Synchro;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {

	/**
	 * Built with get() only, so no lifecycle method has run; the tests call its methods directly.
	 */
	private final ProjectActivity pa = Robolectric.buildActivity(ProjectActivity.class).get();

	/**
	 * Builds a screen item holding the given number of questions of type S, with ids such as s1_0
	 * and s1_1.
	 */
	private static MDItem screen(String id, int questions) {
		MDItem screen = new MDItem(id, id);
		for (int i = 0; i < questions; i++)
			screen.addQuestion(new MDQuestion(id + "_" + i, id + "_" + i, 'S'));
		return screen;
	}

	@Test
	public void questLenCountsNestedFoldersOnce() {
		MDFolder inner = new MDFolder("f2", "f2");
		inner.addItem(screen("s2", 1));
		MDFolder outer = new MDFolder("f1", "f1");
		outer.addItem(screen("s1", 2));
		outer.addItem(inner);
		pa.addItem(outer);
		pa.addItem(screen("s3", 1));
		// Two questions in s1, one in nested s2 and one in s3 give 4, so the nested folder's
		// questions are counted exactly once.
		assertEquals(4, pa.getQuestLen());
	}

	@Test
	public void shutdownBroadcastSetsActivityResult() throws Exception {
		// The receiver is a private inner class, so reflection builds it with the activity as its
		// constructor argument.
		Constructor<?> c = Class.forName(ProjectActivity.class.getName() + "$CloseBroadcastReceiver").getDeclaredConstructor(ProjectActivity.class);
		c.setAccessible(true);
		((BroadcastReceiver) c.newInstance(pa)).onReceive(pa, new Intent("ims.mobile.action.SHUTDOWN_x"));
		assertEquals(Activity.RESULT_OK, shadowOf(pa).getResultCode());
	}

	@Test
	public void sentCountReadsTheFolderSynchroniseMovesSentFilesTo() throws Exception {
		pa.setProjectId("5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f");
		new FileContent(pa).getFileOutputStream(ProjectActivity.getProjectData(), "20250101120000.dats").close();
		// move2trash moves the file just written to data, and getSendDat must count it there,
		// giving 1.
		new Synchro(pa, pa.getProjectId(), null, null, null, null).move2trash("20250101120000.dats");
		assertEquals(1, pa.getSendDat());
	}
}
