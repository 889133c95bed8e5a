/*
 * Stand-in for the phone's media metadata reader (not part of the app): Robolectric's MediaMetadataRetriever knows
 * nothing about a file unless told. This shadow tells it, when the app opens an audio or video file, what a phone
 * reads from the file: the length (WAV format, MP4 movie header) and, for a video, its size and a picture from its
 * middle. Used by the device console.
 */
package ims.mobile.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaFileRetriever extends ShadowMediaMetadataRetriever {

	@Implementation
	@Override
	protected void setDataSource(String path) {
		describe(path);
		super.setDataSource(path);
	}

	@Implementation
	@Override
	protected void setDataSource(Context context, Uri uri) {
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) describe(uri.getPath());
		super.setDataSource(context, uri);
	}

	private static void describe(String path) {
		File f = new File(path);
		if (!f.isFile() || !f.getName().matches("(?i).*\\.(wav|mp3|mp4|3gp|m4a|aac|amr)")) return;
		Context app = RuntimeEnvironment.getApplication();
		boolean video = f.getName().matches("(?i).*\\.(mp4|3gp)");
		int ms = duration(path);
		Bitmap frame = Bitmap.createBitmap(176, 144, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.rgb(40, 120, 200));
		for (DataSource ds : new DataSource[] {DataSource.toDataSource(path), DataSource.toDataSource(app, Uri.parse(path)),
				DataSource.toDataSource(app, Uri.fromFile(f))}) {
			addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
			if (video) {
				addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "176");
				addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "144");
				addFrame(ds, ms * 1000L / 2, frame);
			}
		}
	}

	/** The length in ms of a WAV (from its format) or MP4/3GP file (from its movie header); 1 s when unknown. */
	static int duration(String path) {
		File f = new File(path);
		try {
			if (path.toLowerCase().endsWith(".wav")) {
				AudioFileFormat af = AudioSystem.getAudioFileFormat(f);
				return (int) (af.getFrameLength() * 1000L / (long) af.getFormat().getFrameRate());
			}
			byte[] b = Files.readAllBytes(f.toPath());
			for (int i = 4; i + 28 < b.length; i++) {
				if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
					ByteBuffer bb = ByteBuffer.wrap(b, i + 4, b.length - i - 4);
					boolean v1 = bb.get() == 1;
					bb.position(bb.position() + 3 + (v1 ? 16 : 8));
					long scale = bb.getInt() & 0xffffffffL, len = v1 ? bb.getLong() : bb.getInt() & 0xffffffffL;
					return scale == 0 ? 1000 : (int) (len * 1000 / scale);
				}
			}
		} catch (Exception e) {
			// unknown format
		}
		return 1000;
	}
}
