/*
 * Stand-in for the phone's recorder (not part of the app): Robolectric's MediaRecorder writes nothing, while a
 * phone leaves a recording in the output file. On stop this shadow writes a minimal MP4 there (file type and movie
 * header with the recorded length), so the app finds, plays and attaches its recording. Used by the device console.
 */
package ims.mobile.device;

import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaRecorder.class)
public class ShadowRecordingMediaRecorder extends ShadowMediaRecorder {
	@RealObject private MediaRecorder realObject;
	private long started;
	/** Length recorded before the last pause; started is -1 while paused. */
	private long recorded;

	@Implementation
	@Override
	protected void start() {
		super.start();
		started = SystemClock.uptimeMillis();
		recorded = 0;
	}

	@Implementation
	protected void pause() {
		recorded += SystemClock.uptimeMillis() - started;
		started = -1;
	}

	@Implementation
	protected void resume() {
		started = SystemClock.uptimeMillis();
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		byte[] mp4 = mp4(recorded + (started < 0 ? 0 : SystemClock.uptimeMillis() - started));
		File file = getOutputPath() != null ? new File(getOutputPath()) : ReflectionHelpers.getField(realObject, "mFile");
		FileDescriptor fd = getOutputFileDescriptor();
		try (OutputStream os = file != null ? new FileOutputStream(file) : fd != null ? new FileOutputStream(fd) : null) {
			if (os != null) os.write(mp4);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An MP4 holding no samples: 'ftyp' and a 'moov' with the movie header (time scale 1000, the length in ms). */
	static byte[] mp4(long ms) {
		ByteBuffer b = ByteBuffer.allocate(20 + 8 + 108);
		b.putInt(20).put("ftypisom".getBytes()).putInt(0x200).put("isom".getBytes());
		b.putInt(8 + 108).put("moov".getBytes());
		b.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) ms);
		b.putInt(0x00010000).putShort((short) 0x0100).put(new byte[10]);
		for (int m : new int[] {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) b.putInt(m);
		b.put(new byte[24]).putInt(1);
		return b.array();
	}
}
