/*
 * Entry activity of the management side. onCreate clears old log and temp files, loads the
 * installed projects, counts saved interviews waiting to be sent and holds the splash for at least
 * a second. It then either opens the settings screen or goes through login to the main menu. The
 * current screen is one view held in contentView, and back presses, activity results and the
 * action bar all branch on its type. Credentials live in the private "ims.mobile" preferences that
 * the settings fragment edits; showOpt takes a snapshot of them so that checkAuth can tell, once
 * settings close, whether to authenticate again. Project data and the pending count are refreshed
 * on background threads, which also post or cancel the pending-interviews notification.
 */
package ims.mobile.mgmt.main;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.FileUtils;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.mgmt.menu.MainMenu;
import ims.mobile.mgmt.synchro.InstalledApp;
import ims.mobile.mgmt.synchro.ProjectInfo;
import ims.mobile.mgmt.synchro.SynchroView;

import java.util.TreeMap;

public class MgmtActivity extends CadasActivity {

	public static final String PACKAGE_IMS_MOBILE_QPR = "ims.mobile.qpr_";

	protected static final String EXTRAS_START_SYNCHRO = "extras_start_synchro";

	/**
	 * Snapshot of the credentials taken by showOpt before the settings screen opens; checkAuth
	 * compares it with the values present after that screen closes.
	 */
	private String oldAuth = "";
	/**
	 * Set when the server rejected the credentials and cleared when it accepted them, so unchanged
	 * credentials that already failed are not sent again.
	 */
	private boolean authCheckedNegative = false;

	public static final int REQUEST_PREFERENCES = 100;
	public static final int RESULTS_SAVE = 501;
	public static final int START_INTERVIEW = 498;
	public static final int REQUEST_APK = 500;
	public static final String KEY_SYNCHRO_SERVER = "synchroServer";
	public static final String KEY_SYNCHRO_USER = "synchroUser";

	private View contentView;
	private TreeMap<String, ProjectInfo> projectsLocal;
	/**
	 * Number of pending interview files; written in onCreate and reloadProjectsInfo, read by the
	 * menu and the notification thread.
	 */
	private int int2Send;

	private static long SPLASH_TIME_OUT = 1000;

	public SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean uriPermission = true;
		// As isDynamicMode is written in this class it returns true, so the condition is false and
		// uriPermission stays true; the cleanup, counting and login steps below then all run.
		if (!isDynamicMode() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
			uriPermission = checkPersistedUriPermissions();
		}

		long start = System.currentTimeMillis();

		// Clean Log only if access is valid
		if (uriPermission) {
			cleanLogAndTempDir();
		}

		// File logging needs both the debug setting and the storage write permission; if the logs
		// folder fails checkDir, file logging is turned off and debug is switched off too.
		if (isDebug() && (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
			if (!checkDir(getLogsDir())) {
				DebugMessage.setLogFile(null);
				Toast.makeText(this, getString(R.string.main_noWrite, getLogsDir()), Toast.LENGTH_LONG).show();
				setDebug(false);
			} else {
				DebugMessage.setLogFile(this);
				Toast.makeText(this, getString(R.string.main_debug), Toast.LENGTH_SHORT).show();
			}
		}

		// Loaded before countInterviewsToSend, which iterates this map.
		projectsLocal = InstalledApp.getProjects(this);

		// Verify interviews to send
		if (uriPermission) {
			int2Send = countInterviewsToSend();
		}

		// Needed for WebKit
		CookieSyncManager.createInstance(this);

		// Keep the splash visible for at least SPLASH_TIME_OUT
		try {
			// start was taken before the cleanup and counting, so their time counts toward the
			// second; if they took 1200 ms the loop never sleeps, and if they took 300 ms it
			// sleeps about seven times.
			while (System.currentTimeMillis() - start < SPLASH_TIME_OUT) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			DebugMessage.println(e);
		}

		// The layout is built only after the wait, since super.onCreate is called here.
		super.onCreate(savedInstanceState);

		// Copies the stored settings into the keys the settings screen edits, so it opens
		// pre-filled; this runs before the early return, so it happens even without storage
		// access.
		setDefaultPreferences();

		if (!uriPermission) {
			return;
		}

		checkLoginData();

		TextView vers = findViewById(ims.mobile.R.id.version);
		if (vers != null) {
			vers.setText(getString(R.string.menu_version, getCadasCapiVersionTxt()));
		}
	}

	@Override
	public boolean isDynamicMode() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	private void checkLoginData() {
		// The password is logged only as "****" or as empty, never in clear.
		DebugMessage.println("auth:" + isAuth() + ", user:" + getUsername() + ", pass:"
				+ (Utils.isEmpty(getPassword()) ? "" : "****") + ", server:" + getServer());
		// A false authenticated flag or any empty username, password or server sends the user to
		// settings; otherwise login proceeds.
		if (!isAuth() || Utils.isEmpty(getUsername()) || Utils.isEmpty(getPassword()) || Utils.isEmpty(getServer())) {
			showOpt();
		} else {
			loginDialog();
		}
	}

	private void loginDialog() {
		// With remember set the dialog is skipped; the mere presence of the EXTRAS_START_SYNCHRO
		// key, whatever its value, opens synchronisation directly, which is what the notification
		// intent forwarded through SplashScreen carries.
		if (isRemember()) {
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey(EXTRAS_START_SYNCHRO)) {
				showSynchro();
			} else {
				showMenu();
			}
		} else {
			new LoginDialog(this, getUsername()).show();
		}
	}

	public void showInfo() {
		setContentView(new InfoView(this));
	}

	public void showMenu() {
		checkNotification();
		setContentView(new MainMenu(this));
	}

	public void showOpt() {
		if (isException) {
			DebugMessage.println("isException");
			return;
		}
		// Registers this activity for preference changes, so toggling secure_preference clears
		// cookies while settings are open.
		getPref().registerOnSharedPreferenceChangeListener(this);
		// Must be taken before the settings screen starts, so that checkAuth compares against the
		// values in place before editing.
		oldAuth = auth2Str();
		startActivityForResult(new Intent().setClass(this, Preferences.class), REQUEST_PREFERENCES);
	}

	private String auth2Str() {
		return "user:" + getUsername() + ", pass:" + getPassword(true) + ", server:" + getServer() + ", secureConn:"
				+ isSecureConn();
	}

	@Override
	public void setContentView(View view) {
		contentView = view;
		super.setContentView(view);
		// The up arrow is hidden only on the main menu; every other view shows it, and
		// onOptionsItemSelected turns a tap on it into a back press.
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			if (view instanceof MainMenu) {
				actionBar.setDisplayHomeAsUpEnabled(false);
			} else {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	public View getContentView() {
		return contentView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugMessage.println("request:" + requestCode + ", result:" + resultCode + ", intent:" + data);
		super.onActivityResult(requestCode, resultCode, data);
		// After settings, credentials are checked again and the menu is shown if it is not already
		// current; START_INTERVIEW refreshes projects and count; any other request goes to
		// SynchroView when it is the current screen and is otherwise ignored.
		if (requestCode == REQUEST_PREFERENCES) {
			checkAuth(true);
			if (!(getContentView() instanceof MainMenu)) {
				showMenu();
			}
		} else if (requestCode == START_INTERVIEW) {
			reloadProjectsInfo();
		} else {
			if (getContentView() instanceof SynchroView) {
				((SynchroView) getContentView()).notifyRequest(requestCode, resultCode, data);
			}
		}
	}

	private void checkAuth(boolean finishOnFailure) {
		if (isException) {
			return;
		}
		String newAuth = auth2Str();
		DebugMessage.println("auth changed:" + !oldAuth.equals(newAuth));
		// Read as (unchanged and not authenticated and already rejected) or an empty username,
		// password or server; for example, unchanged credentials that were rejected before fail
		// here without a server call.
		if (oldAuth.equals(newAuth) && !isAuth() && authCheckedNegative || Utils.isEmpty(getUsername())
				|| Utils.isEmpty(getPassword()) || Utils.isEmpty(getServer())) {
			setAuth(false);
			Toast.makeText(MgmtActivity.this, R.string.main_noLoginData, Toast.LENGTH_SHORT).show();
			if (finishOnFailure) {
				finish();
			}
		} else {
			// Unchanged credentials that are already authenticated need no server call, only the
			// saved message.
			if (oldAuth.equals(newAuth) && isAuth()) {
				Toast.makeText(this, getString(R.string.main_savedSettings), Toast.LENGTH_SHORT).show();
			} else {
				Authentication auth = new Authentication(MgmtActivity.this);
				// On rejection the flag is cleared and settings reopen so the credentials can be
				// edited.
				auth.setNegativeAuthAction(new Authentication.AuthenticationAction() {
					@Override
					public void onAction() {
						setAuth(false);
						showOpt();
						authCheckedNegative = true;
					}
				});
				auth.setPossitiveAuthAction(new Authentication.AuthenticationAction() {
					@Override
					public void onAction() {
						post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MgmtActivity.this, getString(R.string.main_savedSettings),
										Toast.LENGTH_SHORT).show();
								showMenu();
							}
						});
						authCheckedNegative = false;
					}
				});
				// The outcome arrives only through the two actions set above.
				auth.authenticate(getUsername(), getPassword());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		DebugMessage.println("backPressed " + getWindow().getDecorView().getClass().getName(), DebugMessage.MESSAGE);
		// Back from synchronisation returns to the menu only when SynchroView.cancel reports true,
		// and project data is reloaded first so the menu shows fresh counts.
		if (getContentView() instanceof SynchroView) {
			if (((SynchroView) getContentView()).cancel()) {
				reloadProjectsInfo();
				showMenu();
			}
		} else if (getContentView() instanceof InfoView) {
			showMenu();
		} else if (getContentView() instanceof MainMenu) {
			close2Presses();
		} else {
			super.onBackPressed();
		}
	}

	private void reloadProjectsInfo() {
		// Reading projects and listing files run off the calling thread; the fields are then
		// replaced and read later by the menu and the notification thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					projectsLocal = InstalledApp.getProjects(MgmtActivity.this);
					int2Send = countInterviewsToSend();
					checkNotification();
					// The view type is checked again inside the posted runnable because the screen
					// may change before it runs.
					if (getContentView() instanceof MainMenu) {
						post(new Runnable() {
							@Override
							public void run() {
								if (getContentView() instanceof MainMenu) {
									((MainMenu) getContentView()).reloadProjectInfo();
								}
							}
						});
					}
				} catch (Throwable e) {
					DebugMessage.println(e);
				}
			}
		}).start();
	}

	private void setDefaultPreferences() {
		SharedPreferences.Editor edit = getPref().edit();
		edit.putString("username_preference", getUsername());
		edit.putString("password_preference", getPassword(true));
		edit.putString("server_preference", getServer());
		edit.putBoolean("remember_preference", isRemember());
		edit.putBoolean("debug_preference", isDebug());
		edit.putBoolean("autosync_preference", isAutoSync());
		edit.putString("orientation_preference", String.valueOf(getOrientation()));
		// commit writes before returning, so the values are in place before the settings screen
		// reads them.
		edit.commit();
	}

	@Override
	public Object getParamDefValue(String key) {
		try {
			// "lastUpdate" defaults to an empty string, and any exception from the parent lookup
			// also yields an empty string instead of propagating.
			if (key.equals("lastUpdate")) {
				return "";
			}
			return super.getParamDefValue(key);
		} catch (Exception e) {
			// fall back to an empty default
		}
		return "";
	}

	@Override
	public SharedPreferences getPref() {
		// Same file name and mode as the settings fragment, so both read and write one set of
		// values.
		return getSharedPreferences("ims.mobile", MODE_PRIVATE);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		DebugMessage.println("key:" + key + "->" + sharedPreferences.getAll().get(key));
		// Toggling the secure connection clears all WebView cookies; every other key is handled by
		// the parent.
		if (key.equals("secure_preference")) {
			CookieManager.getInstance().removeAllCookie();
		} else {
			super.onSharedPreferenceChanged(sharedPreferences, key);
		}
	}

	public void setUsername(String user) {
		SharedPreferences.Editor edit = getPref().edit();
		edit.putString("username_preference", user);
		edit.commit();
	}

	public void setAuth(boolean auth) {
		SharedPreferences.Editor edit = getPref().edit();
		edit.putBoolean("authenticated_preference", auth);
		edit.commit();
	}

	public boolean isRemember() {
		return (Boolean) getPreference("remember_preference");
	}

	public void setRemember(boolean bool) {
		SharedPreferences.Editor edit = getPref().edit();
		edit.putBoolean("remember_preference", bool);
		edit.commit();
	}

	public void showSynchro() {
		// The synchronisation view is shown only when the network check returns true; otherwise
		// the current view stays.
		if (isNetworkAvailableWithQuestion(true)) {
			setContentView(new SynchroView(this));
		}
	}

	public void showStart() {
		StartInterview.openDialog(this);
	}

	public TreeMap<String, ProjectInfo> getProjectsLocal() {
		return projectsLocal;
	}

	public int getInterviews2Send() {
		return int2Send;
	}

	private void cleanLogAndTempDir() {
		// The whole cleanup sits in one try, so a failure is only logged and startup continues.
		try {
			// Erase all files older then 30 days
			long start = SystemClock.currentTimeMillis();
			FileContent fileContent = new FileContent(this, null);
			FileUtils.FindDelete(getLogsDir(), 2592000000L);
			DebugMessage.println("Log dir clean in " + (SystemClock.currentTimeMillis() - start) + " ms");
			long start2 = System.currentTimeMillis();
			FileUtils.FindDelete(fileContent, getTemp(), 2592000000L);
			DebugMessage.println("Temp dir clean in " + (SystemClock.currentTimeMillis() - start2) + " ms");
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}

	private int countInterviewsToSend() {
		int int2Send = 0;
		// An empty map gives 0, and a null listing adds nothing; projects with 3 files, 2 files
		// and a null listing give 5.
		for (ProjectInfo info : projectsLocal.values()) {
			FileContent fileContent = new FileContent(this, info.projectId);
			DocumentFile[] list = fileContent.listDir(ProjectActivity.getProjectData(), ".dat", ".dats");
			if (list != null) {
				int2Send += list.length;
			}
		}
		return int2Send;
	}

	private void checkNotification() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One thread at a time reads the count and posts or cancels, so an older count is never posted after a newer one.
				synchronized (MgmtActivity.this) {
					try {
						// The count is read at the time this thread runs, so it reflects the
						// latest reload.
						if (getInterviews2Send() > 0) {
							DebugMessage.println("Setup Notification " + getInterviews2Send(), DebugMessage.MESSAGE);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								NotificationManager notificationManager = (NotificationManager) getSystemService(
										NOTIFICATION_SERVICE);
								NotificationChannelHelper.prepare();
								// createNotificationChannel with an existing id does not add a
								// second channel, so repeating this on every check leaves one
								// "synchro_01" channel.
								NotificationChannel notificationChannel = NotificationChannelHelper.createChannel("synchro_01",
										"CADAS Notifications", NotificationManager.IMPORTANCE_MAX);
								// Configure the notification channel.
								notificationChannel.setDescription("Sample Channel description");
								notificationChannel.enableLights(true);
								notificationChannel.setLightColor(Color.RED);
								// No delay, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
								notificationChannel.setVibrationPattern(new long[] { 0, 1000, 500, 1000 });
								notificationChannel.enableVibration(true);
								notificationManager.createNotificationChannel(notificationChannel);
								NotificationCompat.Builder builder = new NotificationCompat.Builder(MgmtActivity.this,
										"synchro_01");
								builder.setContentTitle(getString(R.string.notify_title));
								builder.setContentText(getString(R.string.notify_text, getInterviews2Send()));
								builder.setTicker(getString(R.string.notify_ticker));
								builder.setSmallIcon(R.drawable.qet_small);
								builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.qet));
								builder.setAutoCancel(true);
								builder.setColor(ContextCompat.getColor(MgmtActivity.this, R.color.blue));
								// Id 0 is shared by every post and by the cancel below, so each
								// post replaces the previous notification and the cancel removes
								// it.
								notificationManager.notify(0, builder.build());
							} else {
								NotificationCompat.Builder builder = new NotificationCompat.Builder(MgmtActivity.this);
								builder.setContentTitle(getString(R.string.notify_title));
								builder.setContentText(getString(R.string.notify_text, getInterviews2Send()));
								builder.setTicker(getString(R.string.notify_ticker));
								builder.setSmallIcon(R.drawable.qet_small);
								builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.qet));
								builder.setAutoCancel(true);
								builder.setColor(ContextCompat.getColor(MgmtActivity.this, R.color.blue));
								// Creates an intent for the notification when user
								// clicks
								TaskStackBuilder stackBuilder = TaskStackBuilder.create(MgmtActivity.this);
								stackBuilder.addParentStack(MgmtActivity.class);
								Intent notIntent = new Intent(MgmtActivity.this, SplashScreen.class);
								notIntent.putExtra(EXTRAS_START_SYNCHRO, true);
								stackBuilder.addNextIntent(notIntent);
								// FLAG_UPDATE_CURRENT keeps an existing pending intent but
								// replaces its extras with the new ones.
								PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
								builder.setContentIntent(pendingIntent);
								((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, builder.build());
							}
						} else {
							NotificationManager notificationManager = (NotificationManager) getSystemService(
									NOTIFICATION_SERVICE);
							// A count of zero removes any notification already shown.
							notificationManager.cancel(0);
						}
					} catch (Throwable e) {
						DebugMessage.println(e);
					}
				}
			}
		}, "Notification Thread").start();
	}

	@Override
	public Integer getCadasCapiVersion() {
		// Looked up once and cached; if the package is missing the value stays null and the lookup
		// is retried on the next call.
		if (cadasCapiVersion == null) {
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo("ims.mobile.b2023", 0);
				this.cadasCapiVersion = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException nnfe) {
				DebugMessage.println(nnfe.getMessage(), DebugMessage.WARNING);
			} catch (Throwable e) {
				DebugMessage.println(e);
			}
		}
		return cadasCapiVersion;
	}
}
