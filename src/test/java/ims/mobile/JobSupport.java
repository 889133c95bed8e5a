package ims.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** What the job tests share: waiting for the app's main looper and threads, finding views, the stand-in server. */
public class JobSupport {
	/** Lets the main looper and background threads run, 50 ms a round, until done (at most rounds rounds). */
	public static void waitFor(int rounds, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(done.getAsBoolean());
	}

	/** Adds v and each view under it that is of the type to found. */
	public static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) found.add(type.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, found);
		}
		return found;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the stand-in survey server (stubs/server) on the port over the data folder and waits until it answers; the phone's clock is set automatic, as the app's clock check wants. */
	public static Process startServer(int port, String data, String log) throws Exception {
		Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", "target/classes",
				"stubs/server/SurveyServer.java", String.valueOf(port), data).redirectErrorStream(true).redirectOutput(new File(log)).start();
		waitFor(400, () -> {
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		Context ctx = RuntimeEnvironment.getApplication();
		Settings.System.putInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		Settings.System.putInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
		return server;
	}
}
