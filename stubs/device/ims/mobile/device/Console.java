/*
 * Device console: the stand-in for the phone's touch screen and activity manager (not part of the app).
 * Robolectric hosts the app; this program launches SplashScreen as the launcher would and then takes typed
 * commands from standard input, one a line:
 *   screen | click <text|id> | long <text|id> | type <id|hint> <text> | back | menu | wait <seconds>
 *   (instead of a text or id, Class@n names the n-th visible view of that class, e.g. EditText@1)
 *   pick <file> | cancel | gps <lat> <lon> | frame <image file> | quit
 *   tap <what> <x> <y> | swipe <what> <x1> <y1> <x2> <y2>   (x, y: fractions of the view's width and height)
 *   drag <what> onto <what>   (a finger drag from the middle of one view to the middle of another)
 *   restart   (the app is swiped away and started again from the launcher; its files and settings stay)
 * Activities the app starts are created and shown, results go back to the caller, other apps' intents are
 * answered from the user's choice (pick/cancel) or printed. Screens are printed and saved as target/screens/NNN.png,
 * toasts and notifications as they come. An exception that the app leaves uncaught on the main thread is reported as
 * the phone reports an app that stopped (the trace), and the run ends.
 * The console also plays the rest of the phone where Robolectric has nothing: cameras and camcorder profiles, the
 * camera app (answers a capture with a picture), a chooser, file picker and viewer, media playback, the recorder's
 * file and the media metadata (the shadows beside this file), drawing surfaces, the window's scroll change after a
 * swipe, the system's drag and drop, storage and clock.
 */
package ims.mobile.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;
import ims.mobile.mgmt.main.SplashScreen;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp", shadows = {ShadowRecordingMediaRecorder.class, ShadowMediaFileRetriever.class})
public class Console {
	/** Console output: the app replaces System.out with its log. */
	static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

	public static void main(String[] args) {
		int failures = JUnitCore.runClasses(Console.class).getFailureCount();
		System.exit(failures == 0 ? 0 : 1);
	}

	static class Entry {
		ActivityController<? extends Activity> ctrl;
		Activity act;
		Entry parent;
		int requestCode;
	}

	private final List<Entry> stack = new ArrayList<>();
	private Entry external; // a request to another app that waits for pick/cancel
	private Intent externalIntent;
	private Menu openMenu;
	private int toasts, screens;
	private Application app;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowLog.stream = new PrintStream(new FileOutputStream(FileDescriptor.err), true); // logcat
		new File("target/screens").mkdirs();
		phone();
		// the phone plays every media file for its own length
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ShadowMediaFileRetriever.duration(dataSourcePath(ds)), 0));
		// the phone takes its time and zone from the network: its clock shows today
		SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		Settings.System.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
		try {
			session();
		} catch (Throwable t) {
			if (thrownByApp(t)) stopped(t);
			throw t; // the run fails (exit status 1)
		}
	}

	/** The app is launched as the launcher does, then the commands run one a line until the input or the app ends. */
	private void session() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, SplashScreen.class.getName());
		start(SplashScreen.class, launch, null, -1);
		settle();
		screen();
		waitFor(1.2);
		screen();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (!stack.isEmpty() && (line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			out.println("> " + line);
			if (line.equals("quit")) break;
			try {
				clockInStep();
				command(line);
			} catch (Throwable t) {
				if (thrownByApp(t)) throw t;
				out.println("error: " + t);
				t.printStackTrace(out);
			}
			settle();
			// the user looks at the screen a moment later: short animations have ended
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			settle();
		}
		out.println(stack.isEmpty() ? "app ended" : "console ended");
	}

	/** Whether the exception came through the app's own code (not only the console's and the phone's). */
	private static boolean thrownByApp(Throwable t) {
		for (; t != null; t = t.getCause()) {
			for (StackTraceElement f : t.getStackTrace()) {
				if (f.getClassName().startsWith("ims.mobile.") && !f.getClassName().startsWith(Console.class.getPackage().getName() + ".")) return true;
			}
		}
		return false;
	}

	/** An exception on the main thread that the app did not catch: the phone reports the app as stopped and ends it. */
	private void stopped(Throwable t) {
		out.println("FATAL EXCEPTION: main");
		out.println("Process: " + app.getPackageName());
		t.printStackTrace(out);
		out.println(app.getApplicationInfo().loadLabel(app.getPackageManager()) + " has stopped");
		out.println("app ended");
	}

	private void command(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
			case "screen": screen(); break;
			case "click": click(arg, false); break;
			case "long": click(arg, true); break;
			case "type": type(arg); break;
			case "back": back(); break;
			case "menu": menu(); break;
			case "wait": waitFor(Double.parseDouble(arg)); break;
			case "pick": pick(arg); break;
			case "cancel": answerExternal(Activity.RESULT_CANCELED, null); break;
			case "gps": gps(arg); break;
			case "frame": frame(arg); break;
			case "tap": tapAt(arg); break;
			case "swipe": swipe(arg, false); break;
			case "drag": swipe(arg, true); break;
			case "restart": restart(); break;
			default: out.println("unknown command: " + w[0]);
		}
	}

	// ---- activities -------------------------------------------------------------------------------------

	private Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).act;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void start(Class<? extends Activity> cls, Intent intent, Entry parent, int requestCode) {
		if (parent != null && parent == topEntry()) {
			try { parent.ctrl.windowFocusChanged(false).pause(); } catch (RuntimeException e) { out.println("pause: " + e); }
		}
		Entry e = new Entry();
		e.parent = parent;
		e.requestCode = requestCode;
		e.ctrl = (ActivityController) Robolectric.buildActivity(cls, intent);
		e.act = e.ctrl.get();
		stack.add(e);
		out.println("started " + cls.getSimpleName());
		e.ctrl.setup();
		if (e == topEntry()) e.ctrl.windowFocusChanged(true); // the top window has the input focus
	}

	/** The user swipes the app away and starts it again from the launcher: the app's files and settings stay. */
	private void restart() throws InterruptedException {
		external = null;
		openMenu = null;
		for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) d.dismiss();
		while (!stack.isEmpty()) {
			Entry e = stack.remove(stack.size() - 1);
			try { e.ctrl.pause().stop().destroy(); } catch (RuntimeException ex) { /* already gone */ }
			out.println("ended " + e.act.getClass().getSimpleName());
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, SplashScreen.class.getName());
		start(SplashScreen.class, launch, null, -1);
		settle();
		waitFor(1.2);
	}

	private Entry topEntry() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Lets the main looper run, then handles started and finished activities, permission requests and toasts. */
	private void settle() {
		for (int round = 0; round < 50; round++) {
			boolean changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			idleBackground();
			changed |= surfaces();
			Activity act = top();
			if (act != null) {
				ShadowActivity sa = shadowOf(act);
				ShadowActivity.IntentForResult ir;
				while ((ir = sa.getNextStartedActivityForResult()) != null) {
					started(ir.intent, ir.requestCode);
					changed = true;
				}
				ShadowActivity.PermissionsRequest pr = shadowOf(top()).getLastRequestedPermission();
				if (pr != null) grant(top(), pr);
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Entry e = stack.get(i);
				if (e.act.isFinishing()) {
					finished(e);
					changed = true;
					break;
				}
			}
			List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
			for (; toasts < shown.size(); toasts++) {
				out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
			}
			notifications();
			if (!changed) return;
		}
	}

	private final java.util.Map<String, Notification> notified = new java.util.HashMap<>();

	/** The status bar: each notification that the app posts, or cancels while it is shown, is printed (title and text). */
	private void notifications() {
		java.util.Map<String, Notification> shown = new java.util.HashMap<>();
		for (StatusBarNotification n : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			shown.put(n.getTag() + "/" + n.getId(), n.getNotification());
			if (notified.get(n.getTag() + "/" + n.getId()) != n.getNotification()) out.println("notification: " + text(n.getNotification()));
		}
		for (java.util.Map.Entry<String, Notification> n : notified.entrySet()) {
			if (!shown.containsKey(n.getKey())) out.println("notification cancelled: " + text(n.getValue()));
		}
		notified.clear();
		notified.putAll(shown);
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private final java.util.Map<SurfaceView, Boolean> surfaces = new java.util.WeakHashMap<>();

	/** The display gives each shown surface view its drawing surface (created, sized) and takes it back when the view goes. */
	private boolean surfaces() {
		List<View> shown = new ArrayList<>();
		if (top() != null) collect(top().getWindow().getDecorView(), shown);
		boolean changed = false;
		for (View v : shown) {
			if (v instanceof SurfaceView && v.isAttachedToWindow() && v.getWidth() > 0 && surfaces.put((SurfaceView) v, true) == null) {
				ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
				for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
				for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceChanged(h, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
				if (v instanceof VideoView) prepare((VideoView) v);
				changed = true;
			}
		}
		for (SurfaceView v : new ArrayList<>(surfaces.keySet())) {
			if (!shown.contains(v)) {
				surfaces.remove(v);
				ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(v).getFakeSurfaceHolder();
				for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceDestroyed(h);
			}
		}
		return changed;
	}

	/**
	 * A video view with a video and a surface is prepared by the phone's media player, which plays it to its end once
	 * started (the stand-in's video view has no player).
	 */
	private void prepare(VideoView v) {
		ShadowVideoView sv = shadowOf(v);
		String path = sv.getVideoPath() != null ? sv.getVideoPath() : sv.getVideoURIString();
		if (path == null) return;
		if (path.startsWith("file://")) path = Uri.parse(path).getPath();
		int length = ShadowMediaFileRetriever.duration(path);
		sv.setDuration(length);
		MediaPlayer mp = new MediaPlayer();
		if (sv.getOnPreparedListener() != null) sv.getOnPreparedListener().onPrepared(mp);
		Handler h = new Handler(Looper.getMainLooper());
		Runnable end = new Runnable() {
			int played;
			public void run() {
				if (!v.isAttachedToWindow()) return;
				if (sv.getCurrentVideoState() == ShadowVideoView.START) played += 100;
				if (played < length) h.postDelayed(this, 100);
				else if (sv.getOnCompletionListener() != null) sv.getOnCompletionListener().onCompletion(mp);
			}
		};
		h.postDelayed(end, 100);
	}

	/** Waits a moment until the app's own looper threads (dialogs shown from a worker thread) have nothing due. */
	private void idleBackground() {
		for (Looper l : ShadowLooper.getAllLoopers()) {
			if (l == Looper.getMainLooper() || !l.getThread().isAlive()) continue;
			long end = System.currentTimeMillis() + 2000;
			for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
				quiet = l.getQueue().isIdle() ? quiet + 1 : 0;
				try { Thread.sleep(5); } catch (InterruptedException e) { return; }
			}
		}
	}

	private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();

	private void grant(Activity act, ShadowActivity.PermissionsRequest pr) {
		if (answered.contains(pr)) return;
		answered.add(pr);
		int[] results = new int[pr.requestedPermissions.length];
		for (String p : pr.requestedPermissions) {
			shadowOf(app).grantPermissions(p);
			out.println("permission granted: " + p);
		}
		act.onRequestPermissionsResult(pr.requestCode, pr.requestedPermissions, results);
	}

	@SuppressWarnings("unchecked")
	private void started(Intent intent, int requestCode) {
		Entry parent = topEntry();
		if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
			try {
				Class<?> cls = Class.forName(intent.getComponent().getClassName());
				start((Class<? extends Activity>) cls, intent, parent, requestCode);
				return;
			} catch (ClassNotFoundException e) {
				out.println("no such activity: " + intent.getComponent());
				return;
			}
		}
		String action = String.valueOf(intent.getAction());
		if (action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) return; // answered by grant()
		if (action.equals(Intent.ACTION_CHOOSER) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
			// the chooser: the user takes the phone's own app for the request
			Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			out.println("chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\": " + target.getAction());
			intent = target;
			action = String.valueOf(intent.getAction());
		}
		if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE) || action.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
			Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			out.println("camera: " + action + " -> " + output);
			try (OutputStream os = app.getContentResolver().openOutputStream(output)) {
				Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
				b.eraseColor(Color.rgb(40, 120, 200));
				b.compress(Bitmap.CompressFormat.JPEG, 80, os);
			} catch (Exception e) {
				out.println("camera write failed: " + e);
			}
			deliver(parent, requestCode, Activity.RESULT_OK, new Intent().setData(output));
		} else if (action.equals(Intent.ACTION_GET_CONTENT) || action.equals(Intent.ACTION_OPEN_DOCUMENT)
				|| action.equals(Intent.ACTION_CREATE_DOCUMENT) || action.equals(Intent.ACTION_OPEN_DOCUMENT_TREE)) {
			Entry e = new Entry();
			e.parent = parent;
			e.requestCode = requestCode;
			external = e;
			externalIntent = intent;
			out.println("picker: " + intent + " (answer with: pick <file> | cancel)");
		} else {
			out.println("started " + intent);
			if (requestCode >= 0) deliver(parent, requestCode, Activity.RESULT_CANCELED, null);
		}
	}

	private void finished(Entry e) {
		stack.remove(e);
		ShadowActivity sa = shadowOf(e.act);
		out.println("finished " + e.act.getClass().getSimpleName());
		try { e.ctrl.pause().stop().destroy(); } catch (RuntimeException ex) { /* already gone */ }
		if (e.requestCode >= 0 && e.parent != null && stack.contains(e.parent)) {
			deliver(e.parent, e.requestCode, sa.getResultCode(), sa.getResultIntent());
		}
		Entry top = topEntry();
		if (top != null && top == e.parent) {
			try { top.ctrl.resume().windowFocusChanged(true); } catch (RuntimeException ex) { out.println("resume: " + ex); }
		}
	}

	private void deliver(Entry to, int requestCode, int resultCode, Intent data) {
		if (to == null || requestCode < 0) return;
		shadowOf(to.act).callOnActivityResult(requestCode, resultCode, data);
	}

	private void pick(String path) {
		File f = new File(path).getAbsoluteFile();
		answerExternal(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	private void answerExternal(int resultCode, Intent data) {
		if (external == null) {
			out.println("nothing waits for an answer");
			return;
		}
		Entry e = external;
		external = null;
		externalIntent = null;
		deliver(e.parent, e.requestCode, resultCode, data);
	}

	/** The phone's hardware (cameras, microphone, GPS) and its own apps: camera, file picker, document viewer. */
	private void phone() {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		for (String f : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_ANY,
				PackageManager.FEATURE_CAMERA_FRONT, PackageManager.FEATURE_CAMERA_AUTOFOCUS, PackageManager.FEATURE_MICROPHONE,
				PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_LOCATION_NETWORK}) {
			pm.setSystemFeature(f, true);
		}
		for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
			Camera.CameraInfo ci = new Camera.CameraInfo();
			ci.facing = facing;
			ci.orientation = 90;
			ShadowCamera.addCameraInfo(facing, ci);
			for (int q : new int[] {CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P}) {
				boolean low = q == CamcorderProfile.QUALITY_LOW;
				ShadowCamcorderProfile.addProfile(facing, q, ShadowCamcorderProfile.createProfile(30, q,
						MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, low ? 192000 : 2000000, 30,
						low ? 176 : 640, low ? 144 : 480, MediaRecorder.AudioEncoder.AAC, 64000, 1, 44100));
			}
		}
		// its storage: the free space of the disk the console runs on
		File disk = new File(".").getAbsoluteFile();
		int total = (int) Math.min(Integer.MAX_VALUE, disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
		int free = (int) Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		for (File dir : new File[] {Environment.getExternalStorageDirectory(), Environment.getRootDirectory(),
				Environment.getDataDirectory(), app.getFilesDir(), app.getExternalFilesDir(null)}) {
			ShadowStatFs.registerStats(dir, total, free, free);
		}
		phoneApp(pm, "com.android.camera/.Camera", null, MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE);
		phoneApp(pm, "com.android.documentsui/.Picker", "*/*", Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT);
		phoneApp(pm, "com.android.documentsui/.Viewer", "*/*", Intent.ACTION_VIEW);
	}

	private void phoneApp(ShadowPackageManager pm, String component, String type, String... actions) {
		ComponentName cn = ComponentName.unflattenFromString(component);
		pm.addActivityIfNotPresent(cn);
		for (String action : actions) {
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if (type != null) {
				filter.addCategory(Intent.CATEGORY_OPENABLE);
				try { filter.addDataType(type); } catch (IntentFilter.MalformedMimeTypeException e) { throw new IllegalStateException(e); }
			}
			pm.addIntentFilterForActivity(cn, filter);
		}
	}

	// ---- media -----------------------------------------------------------------------------------------

	private static String dataSourcePath(DataSource ds) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			String s = String.valueOf(f.get(ds));
			return s.startsWith("file://") ? Uri.parse(s).getPath() : s;
		} catch (ReflectiveOperationException e) {
			return "";
		}
	}

	// ---- windows and views ------------------------------------------------------------------------------

	private Dialog topDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	private PopupMenu topPopupMenu() {
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		return pm != null && shadowOf(pm).isShowing() ? pm : null;
	}

	private PopupWindow topPopup() {
		PopupWindow pw = shadowOf(app).getLatestPopupWindow();
		return pw != null && pw.isShowing() ? pw : null;
	}

	/** The root view of the top window: popup, dialog or activity. */
	private View topRoot() {
		PopupWindow pw = topPopup();
		if (pw != null) return pw.getContentView();
		Dialog d = topDialog();
		if (d != null) return d.getWindow().getDecorView();
		Activity act = top();
		return act == null ? null : act.getWindow().getDecorView();
	}

	private void screen() {
		Activity act = top();
		if (act == null) {
			out.println("(no activity)");
			return;
		}
		String title = act.getClass().getSimpleName();
		Dialog d = topDialog();
		PopupWindow pw = topPopup();
		if (pw != null) title += " / popup";
		else if (d != null) title += " / " + d.getClass().getSimpleName();
		out.println("== " + title);
		if (openMenu != null || topPopupMenu() != null) {
			Menu m = openMenu != null ? openMenu : topPopupMenu().getMenu();
			for (int i = 0; i < m.size(); i++) {
				MenuItem it = m.getItem(i);
				if (it.isVisible()) out.println("  menu item \"" + it.getTitle() + "\"" + (it.isEnabled() ? "" : " [disabled]"));
			}
		}
		String saved = save(act, d, pw); // drawing first lets scrolls that run while drawing end
		print(topRoot(), 1);
		out.println("  (saved " + saved + ")");
	}

	private void print(View v, int depth) {
		if (v == null || v.getVisibility() != View.VISIBLE || offScreenSideways(v)) return;
		String line = describe(v);
		if (line != null) {
			out.println("  ".repeat(depth) + line);
			depth++;
		}
		if (v instanceof Spinner) {
			Spinner s = (Spinner) v;
			StringBuilder sb = new StringBuilder("items:");
			for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) {
				sb.append(i == s.getSelectedItemPosition() ? " [*" : " [").append(s.getAdapter().getItem(i)).append("]");
			}
			out.println("  ".repeat(depth) + sb);
			return;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth);
		}
	}

	/** A page of a pager beside the one shown. */
	private boolean offScreenSideways(View v) {
		return v.getParent() instanceof ViewPager && v.getLeft() != ((View) v.getParent()).getScrollX();
	}

	private String idName(View v) {
		if (v.getId() == View.NO_ID) return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	private String describe(View v) {
		String id = idName(v);
		StringBuilder sb = new StringBuilder(v.getClass().getSimpleName());
		boolean leaf = !(v instanceof ViewGroup) || v instanceof AdapterView;
		if (id != null) sb.append(" #").append(id);
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			if (tv.getText().length() > 0) sb.append(" \"").append(tv.getText().toString().replace("\n", "\\n")).append('"');
			else if (tv.getHint() != null) sb.append(" hint=\"").append(tv.getHint()).append('"');
		}
		if (v.getContentDescription() != null) sb.append(" desc=\"").append(v.getContentDescription()).append('"');
		if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
		if (!v.isEnabled()) sb.append(" [disabled]");
		if (v.isSelected()) sb.append(" [selected]");
		if (!leaf && id == null) return null;
		if (id != null && id.startsWith("action_bar") || "content".equals(id) || "decor_content_parent".equals(id)) return null;
		return sb.toString();
	}

	private String save(Activity act, Dialog d, PopupWindow pw) {
		try {
			View root = act.getWindow().getDecorView();
			int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			c.drawColor(Color.WHITE);
			root.draw(c);
			View over = pw != null ? pw.getContentView() : d != null ? d.getWindow().getDecorView() : null;
			if (over != null && over.getWidth() > 0) {
				c.drawColor(0x66000000);
				c.save();
				c.translate((w - over.getWidth()) / 2f, (h - over.getHeight()) / 2f);
				over.draw(c);
				c.restore();
			}
			File f = new File(String.format("target/screens/%03d.png", ++screens));
			try (FileOutputStream fo = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, fo);
			}
			return f.toString();
		} catch (Exception e) {
			return "no screenshot: " + e;
		}
	}

	private void collect(View v, List<View> all) {
		if (v == null || v.getVisibility() != View.VISIBLE || offScreenSideways(v)) return;
		all.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), all);
		}
	}

	/** The visible view whose id name, text, hint or description is the given one (exact first, then contained). */
	private View find(String what) {
		List<View> all = new ArrayList<>();
		collect(topRoot(), all);
		if (what.matches("\\w+@\\d+")) { // Class@n: the n-th visible view of that class (or a subclass), from 1
			String[] w = what.split("@");
			int n = Integer.parseInt(w[1]);
			for (View v : all) {
				for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass()) {
					if (c.getSimpleName().equals(w[0])) {
						if (--n == 0) return v;
						break;
					}
				}
			}
			return null;
		}
		for (int pass = 0; pass < 2; pass++) {
			for (View v : all) {
				List<String> names = new ArrayList<>();
				names.add(idName(v));
				if (v instanceof TextView) {
					names.add(((TextView) v).getText().toString());
					names.add(String.valueOf(((TextView) v).getHint()));
				}
				names.add(v.getContentDescription() == null ? null : v.getContentDescription().toString());
				for (String n : names) {
					if (n == null) continue;
					if (pass == 0 ? n.equalsIgnoreCase(what) : n.toLowerCase().contains(what.toLowerCase())) return v;
				}
			}
		}
		return null;
	}

	private void click(String what, boolean longClick) {
		Menu m = openMenu != null ? openMenu : topPopupMenu() != null ? topPopupMenu().getMenu() : null;
		if (m != null) {
			for (int i = 0; i < m.size(); i++) {
				MenuItem it = m.getItem(i);
				if (it.isVisible() && String.valueOf(it.getTitle()).equalsIgnoreCase(what)) {
					PopupMenu pm = topPopupMenu();
					if (openMenu != null) {
						openMenu = null;
						top().onOptionsItemSelected(it);
					} else {
						pm.dismiss();
						shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(it);
					}
					return;
				}
			}
		}
		View v = find(what);
		if (v == null) {
			out.println("not found: " + what);
			return;
		}
		// a row of a list or a spinner drop-down: the adapter view's item click, unless a button in the row takes the touch
		boolean ownClick = false;
		for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
			ownClick |= longClick ? row.isLongClickable() : row.isClickable();
			if (row.getParent() instanceof AdapterView && !(row.getParent() instanceof Spinner) && !ownClick) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int pos = list.getPositionForView(row);
				long id = list.getAdapter().getItemId(pos);
				if (longClick) {
					if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, row, pos, id);
					else row.performLongClick();
				} else {
					list.performItemClick(row, pos, id);
				}
				return;
			}
		}
		if (longClick) {
			View target = v;
			while (!target.isLongClickable() && target.getParent() instanceof View) target = (View) target.getParent();
			(target.isLongClickable() ? target : v).performLongClick();
		} else if (v.getWidth() > 0 && v.getHeight() > 0) {
			tap(v);
		} else {
			v.performClick();
		}
	}

	/** tap &lt;what&gt; x y: a tap at fractions of the view's width and height */
	private void tapAt(String arg) {
		String[] w = arg.split("\\s+");
		int n = w.length;
		View v = find(String.join(" ", java.util.Arrays.copyOf(w, n - 2)));
		if (v == null) out.println("not found: " + arg);
		else tap(v, Float.parseFloat(w[n - 2]), Float.parseFloat(w[n - 1]));
	}

	/** A finger's tap on the middle of the view, dispatched to its window like a real touch. */
	private void tap(View v) {
		tap(v, 0.5f, 0.5f);
	}

	/** A tap at the given place of the view (fractions of its width and height). */
	private void tap(View v, float fx, float fy) {
		float[] p = inWindow(v, fx, fy);
		View root = v.getRootView();
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0);
		MotionEvent up = MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, p[0], p[1], 0);
		onWindowThread(v, () -> {
			root.dispatchTouchEvent(down);
			root.dispatchTouchEvent(up);
		});
		down.recycle();
		up.recycle();
	}

	/** Scrolls the view into sight and gives the window point at the fractions of its size. */
	private float[] inWindow(View v, float fx, float fy) {
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new float[] {loc[0] + v.getWidth() * fx, loc[1] + v.getHeight() * fy};
	}

	/**
	 * A finger pressed at one window point, moved in steps to another and lifted. When the app starts a
	 * drag and drop on the press, the window gets the system's drag events instead (started, locations, drop, ended).
	 */
	private void swipe(View v, float x1, float y1, float x2, float y2) throws ReflectiveOperationException {
		View root = v.getRootView();
		ShadowWindowManagerGlobal.clearLastDragClipData();
		int refused = dragsRefused();
		long t0 = SystemClock.uptimeMillis();
		touch(root, t0, t0, MotionEvent.ACTION_DOWN, x1, y1);
		ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
		if (clip == null && dragsRefused() > refused) {
			// the app started a drag, which the stand-in window (no drawing surface) refused: the console plays
			// the system's part, with the pressed view as the drag's local state
			clip = ClipData.newPlainText("", "");
			Field state = root.getViewRootImpl().getClass().getDeclaredField("mLocalDragState");
			state.setAccessible(true);
			state.set(root.getViewRootImpl(), v);
		}
		if (clip != null) {
			touch(root, t0, t0 + 20, MotionEvent.ACTION_CANCEL, x1, y1);
			dragEvent(root, DragEvent.ACTION_DRAG_STARTED, x1, y1, clip.getDescription(), null);
		}
		for (int i = 1; i <= 10; i++) {
			float x = x1 + (x2 - x1) * i / 10, y = y1 + (y2 - y1) * i / 10;
			if (clip != null) dragEvent(root, DragEvent.ACTION_DRAG_LOCATION, x, y, null, null);
			else touch(root, t0, t0 + 30L * i, MotionEvent.ACTION_MOVE, x, y);
		}
		if (clip != null) {
			dragEvent(root, DragEvent.ACTION_DROP, x2, y2, null, clip);
			dragEvent(root, DragEvent.ACTION_DRAG_ENDED, x2, y2, null, null);
		} else {
			touch(root, t0, t0 + 400, MotionEvent.ACTION_UP, x2, y2);
		}
		// the window's next frame tells the view tree's scroll listeners of a scroll (the stand-in window draws no frames)
		Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
		if (attachInfo != null && (boolean) ReflectionHelpers.getField(attachInfo, "mViewScrollChanged")) {
			ReflectionHelpers.setField(attachInfo, "mViewScrollChanged", false);
			onWindowThread(root, () -> ReflectionHelpers.callInstanceMethod(root.getViewTreeObserver(), "dispatchOnScrollChanged"));
			settle();
		}
	}

	private int dragsRefused() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("View")) {
			if (item.msg.startsWith("startDragAndDrop called with an invalid surface")) n++;
		}
		return n;
	}

	private void touch(View root, long down, long at, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		onWindowThread(root, () -> root.dispatchTouchEvent(e));
		e.recycle();
		settle();
	}

	private void dragEvent(View root, int action, float x, float y, ClipDescription desc, ClipData clip) {
		root.getViewRootImpl().dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, null, desc, clip, null, null,
				action == DragEvent.ACTION_DRAG_ENDED));
		settle();
	}

	/** swipe &lt;what&gt; x1 y1 x2 y2 (fractions of the view's size, may lie outside it) | drag &lt;what&gt; onto &lt;what&gt; */
	private void swipe(String arg, boolean onto) throws ReflectiveOperationException {
		String[] w = arg.split("\\s+");
		View v, to = null;
		float[] p1, p2;
		if (onto) {
			int k = arg.indexOf(" onto ");
			v = find(arg.substring(0, k).trim());
			to = find(arg.substring(k + 6).trim());
			if (v == null || to == null) {
				out.println("not found: " + (v == null ? arg.substring(0, k) : arg.substring(k + 6)));
				return;
			}
			p1 = inWindow(v, 0.5f, 0.5f);
			p2 = inWindow(to, 0.5f, 0.5f);
		} else {
			int n = w.length;
			v = find(String.join(" ", java.util.Arrays.copyOf(w, n - 4)));
			if (v == null) {
				out.println("not found: " + arg);
				return;
			}
			p1 = inWindow(v, Float.parseFloat(w[n - 4]), Float.parseFloat(w[n - 3]));
			p2 = inWindow(v, Float.parseFloat(w[n - 2]), Float.parseFloat(w[n - 1]));
		}
		swipe(v, p1[0], p1[1], p2[0], p2[1]);
	}

	/** Runs the action on the thread that owns the view's window (a dialog may be shown from a worker thread). */
	private void onWindowThread(View v, Runnable action) {
		Handler h = v.getHandler();
		if (h == null || h.getLooper() == Looper.getMainLooper()) {
			action.run();
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		h.post(() -> {
			try { action.run(); } finally { done.countDown(); }
		});
		try { done.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { /* go on */ }
	}

	private void type(String arg) {
		String[] w = arg.split("\\s+", 2);
		View v = find(w[0]);
		if (!(v instanceof EditText)) {
			out.println("no text field: " + w[0]);
			return;
		}
		onWindowThread(v, () -> {
			v.requestFocus();
			((EditText) v).setText(""); // the old text is cleared, then the new one typed: the cursor ends behind it
			((EditText) v).append(w.length > 1 ? w[1] : "");
		});
	}

	private void back() {
		if (openMenu != null) {
			openMenu = null;
			return;
		}
		PopupWindow pw = topPopup();
		if (pw != null) {
			pw.dismiss();
			return;
		}
		PopupMenu pm = topPopupMenu();
		if (pm != null) {
			pm.dismiss();
			return;
		}
		Dialog d = topDialog();
		if (d != null) {
			d.onBackPressed();
			return;
		}
		Activity act = top();
		if (act == null) return;
		boolean wasFinishing = act.isFinishing();
		act.onBackPressed();
		// on a phone the back key finishes the activity through its own finish(), which the stand-in skips
		if (!wasFinishing && act.isFinishing() && ownFinish(act.getClass())) act.finish();
	}

	private static boolean ownFinish(Class<?> c) {
		for (; c != null && !c.getName().startsWith("android"); c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod("finish");
				return true;
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		return false;
	}

	@SuppressWarnings("RestrictedApi")
	private void menu() {
		Activity act = top();
		MenuBuilder m = new MenuBuilder(act);
		act.onCreateOptionsMenu(m);
		act.onPrepareOptionsMenu(m);
		openMenu = m;
		screen();
	}

	/** The phone's clock runs on while the user looks at the screen: it is brought up to the real time before each command. */
	private void clockInStep() {
		// the stand-in's clock has one count (set to the wall time at the start), which moves only when the looper idles
		long behind = java.time.Instant.now().toEpochMilli() - SystemClock.uptimeMillis();
		if (behind > 0) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
			settle();
		}
	}

	private void waitFor(double seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			settle();
			clockInStep();
		}
	}

	private void gps(String arg) {
		String[] w = arg.split("\\s+");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(Double.parseDouble(w[0]));
		l.setLongitude(Double.parseDouble(w[1]));
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
	}

	/** Feeds the camera preview callback of the top activity's camera with a picture, as NV21 bytes. */
	private void frame(String path) throws Exception {
		Camera camera = null;
		for (Class<?> c = top().getClass(); c != null && camera == null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == Camera.class) {
					f.setAccessible(true);
					camera = (Camera) f.get(top());
				}
			}
		}
		if (camera == null) {
			out.println("no camera open");
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		// the phone is held upright: a sensor mounted across the screen sees the picture turned by its orientation
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
		boolean across = info.orientation % 180 != 0;
		java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new File(path));
		int w = across ? size.height : size.width, h = across ? size.width : size.height;
		java.awt.image.BufferedImage scaled = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		scaled.getGraphics().drawImage(img, 0, 0, w, h, null);
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				int rgb = across ? scaled.getRGB(size.height - 1 - y, x) : scaled.getRGB(x, y);
				int lum = (((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000;
				nv21[y * size.width + x] = (byte) lum;
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
	}
}
