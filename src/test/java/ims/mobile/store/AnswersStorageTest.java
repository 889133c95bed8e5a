package ims.mobile.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ims.mobile.capi.R;
import ims.mobile.files.FileContent;
import ims.mobile.main.InterviewView;
import ims.mobile.main.ProjectActivity;

import java.io.IOException;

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
		new FileContent(pa).getFileOutputStream(null, "data").close();
		Exception[] thrown = new Exception[1];
		Thread worker = new Thread(() -> {
			try {
				pa.getStorage().saveAll(iv, "data", "a.dats");
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		worker.start();
		worker.join();
		assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof IOException);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(pa.getString(R.string.main_noWrite, "data/a.dats"), ShadowToast.getTextOfLatestToast());
	}
}
