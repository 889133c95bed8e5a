/*
 * Tests answer storage on a ProjectActivity with a fixed project id. A save on a worker thread
 * that cannot write must throw IOException and also post the main_noWrite toast. A single answer
 * line of 6000 characters must read back whole, next to the line after it. Script tables with
 * braces inside their strings must survive objToStr and strToObj. MDHashMap text, where "/,"
 * stands for a comma inside a value, must parse and rebuild to an equal map.
 */
package ims.mobile.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ims.mobile.capi.R;
import ims.mobile.files.FileContent;
import ims.mobile.main.InterviewView;
import ims.mobile.main.ProjectActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnswersStorageTest {

	@Test
	public void failedSaveOnWorkerReportsWriteError() throws Exception {
		ProjectActivity pa = Robolectric.buildActivity(ProjectActivity.class).get();
		pa.setProjectId("5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f");
		InterviewView iv = new InterviewView(pa);
		// Creates a plain file named data where saveAll needs a folder, so writing data/a.dats
		// fails.
		new FileContent(pa).getFileOutputStream(null, "data").close();
		Exception[] thrown = new Exception[1];
		Thread worker = new Thread(() -> {
			try {
				// The exception is kept for the assertion, because JUnit sees nothing thrown on
				// another thread.
				pa.getStorage().saveAll(iv, "data", "a.dats");
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		worker.start();
		worker.join();
		assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof IOException);
		// The toast is posted to the main looper from the worker, so the looper has to run before
		// the toast exists.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(pa.getString(R.string.main_noWrite, "data/a.dats"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longOpenAnswerReloadsWhole() throws Exception {
		ProjectActivity pa = Robolectric.buildActivity(ProjectActivity.class).get();
		pa.setProjectId("5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f");
		InterviewView iv = new InterviewView(pa);
		// 500 repeats of a 12-character text give one answer line of 6000 characters.
		String text = "long answer ".repeat(500);
		try (OutputStream os = new FileContent(pa).getFileOutputStream("data", "long.dat")) {
			// Tab-separated answer lines ending in \r\n, with the response in the last field.
			os.write(("q7\t\t1\t0\t\t" + text + "\r\nq8\t\t1\t0\t\tnext\r\n").getBytes(StandardCharsets.UTF_8));
		}
		pa.getStorage().readAll(iv, "data", "long.dat");
		assertEquals(text, pa.getStorage().get("q7")[0].response);
		assertEquals("next", pa.getStorage().get("q8")[0].response);
	}

	@Test
	public void scriptTableWithBracesRestoresEqual() {
		String[][] table = {{"a{b}", "c"}, {"d}"}};
		assertArrayEquals(table, (Object[]) StoreUtil.strToObj(StoreUtil.objToStr(table), String[][].class));
	}

	@Test
	public void pairMapKeepsItsPairsThroughItsText() {
		MDHashMap map = new MDHashMap("{\"city\",\"Berlin\"},{\"zip\",\"10/,115\"}");
		assertEquals("Berlin", map.get("city"));
		// "10/,115" reads back as "10,115": the slash keeps the comma from splitting the pair.
		assertEquals("10,115", map.get("zip"));
		assertEquals(map, new MDHashMap(map.toString()));
	}
}
