package ims.mobile.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemClock {
	/**
	 * Wall-clock time is read once at class load, and later readings add the monotonic
	 * elapsedRealtime. Changes to the device clock therefore have no effect until reload().
	 */
	private static long startElapsed = android.os.SystemClock.elapsedRealtime();
	private static long startWallClock = System.currentTimeMillis(); 

	/**
	 * Calculates the current time in milliseconds from the wall-clock time
	 * at start plus the elapsed realtime since then.
	 * 
	 * @return time.
	 */
	public static long currentTimeMillis() {
		long delta = android.os.SystemClock.elapsedRealtime() - startElapsed;
		return startWallClock + delta;
	}

	/**
	 * Resets the reference points to the current system time.
	 */
	public static void reload() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"); 
		// Both readings are logged before the anchors are reset, so the log shows how far they had
		// drifted apart.
		DebugMessage.println("Reload systemClock system:" + sdf.format(new Date(System.currentTimeMillis())) + " clock:" + sdf.format(new Date(currentTimeMillis())));
		startElapsed = android.os.SystemClock.elapsedRealtime();
		startWallClock = System.currentTimeMillis();
	}
}
