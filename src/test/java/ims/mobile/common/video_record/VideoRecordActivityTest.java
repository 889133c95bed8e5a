/*
 * Checks VideoRecordActivity against Robolectric's camera, camcorder and media player shadows. The
 * size limit and volume from the intent must reach the recorder field and the player. Switching to
 * a camera the phone lacks must finish the screen. Pausing and then recording again must keep the
 * same MediaRecorder. Each test builds its intent with frontCameraAndClip and reads private fields
 * by reflection.
 */
package ims.mobile.common.video_record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.VideoView;
import ims.mobile.capi.R;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordActivityTest {
	/** The phone has a front camera only; the screen's intent names the clip to watch. */
	private static Intent frontCameraAndClip() throws IOException {
		// Camera id 0, facing front, is the only camera the shadow knows.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		// createTempFile gives a new empty .mp4 file that the screen can name as its clip.
		return new Intent(RuntimeEnvironment.getApplication(), VideoRecordActivity.class)
				.putExtra(VideoRecordActivity.VIDEO_FILE, File.createTempFile("stimulus", ".mp4"));
	}

	@Test
	public void sizeLimitAndVolumeFromQuestReachRecorderAndPlayer() throws Exception {
		// extras as MovieRatingQuest.start puts them: size limit in bytes (long), volume in percent
		Intent in = frontCameraAndClip()
				.putExtra(VideoRecordActivity.MAX_FILESIZE, 5L * 1024 * 1024)
				.putExtra(VideoRecordActivity.VIDEO_VOLUME, 50);
		// create() only runs onCreate, which is enough to read the extras.
		VideoRecordActivity act = Robolectric.buildActivity(VideoRecordActivity.class, in).create().get();
		Field max = VideoRecordActivity.class.getDeclaredField("maxFileSize");
		max.setAccessible(true);
		// The long extra arrives unchanged: 5 MiB is 5242880 bytes.
		assertEquals(5L * 1024 * 1024, max.get(act));

		MediaPlayer mp = new MediaPlayer();
		// The volume is applied when the player is prepared, so the test fires the prepared
		// listener by hand.
		shadowOf((VideoView) act.findViewById(R.id.videoPlayback)).getOnPreparedListener().onPrepared(mp);
		// A volume of 50 percent becomes a left volume of 0.5.
		assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0.001f);
	}

	@Test
	public void switchToAMissingCameraClosesTheScreenWithoutACrash() throws Exception {
		Intent in = frontCameraAndClip();
		// setup() brings the activity up to resumed, so the recorder has been set up before the
		// switch.
		ActivityController<VideoRecordActivity> c = Robolectric.buildActivity(VideoRecordActivity.class, in).setup();
		// there is no back camera, so the recorder cannot be prepared
		c.get().findViewById(R.id.SwitchCamera).performClick();
		// The failed prepare must end in finish() and not in an exception.
		assertTrue(c.get().isFinishing());
		// Pausing, stopping and destroying the finished screen must not throw either.
		c.pause().stop().destroy();
	}

	@Test
	public void pauseThenRecordGoesOnInTheSameRecording() throws Exception {
		// A high-quality profile for camera 0, 640x480 at 30 frames per second, gives the recorder
		// a configuration it can use.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
		Intent in = frontCameraAndClip();
		VideoRecordActivity act = Robolectric.buildActivity(VideoRecordActivity.class, in).setup().get();
		// Preparing the player runs the setup that creates mediaRecorder.
		shadowOf((VideoView) act.findViewById(R.id.videoPlayback)).getOnPreparedListener().onPrepared(new MediaPlayer());
		Field recorder = VideoRecordActivity.class.getDeclaredField("mediaRecorder");
		recorder.setAccessible(true);
		Object recording = recorder.get(act);
		assertNotNull(recording);
		Button record = act.findViewById(R.id.RecordButton);
		// The first click pauses, so the button label turns to the record text.
		record.performClick();
		assertEquals(act.getString(R.string.quest_video_record), record.getText().toString());
		// The second click resumes in the same recorder object, and the label goes back to pause.
		record.performClick();
		assertSame(recording, recorder.get(act));
		assertEquals(act.getString(R.string.quest_video_pause), record.getText().toString());
	}
}
