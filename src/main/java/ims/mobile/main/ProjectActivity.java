/*
 * Hosts one survey project from launch to the end of each interview. It reads project.properties,
 * asks for the needed permissions, works out the launch mode (standalone or kiosk, preview, intent
 * launch, dynamic) and then swaps the content view between the address list, kiosk view,
 * interview, sync, info, quota and document screens. It also holds the questionnaire tree and the
 * quota list, and it steps between screens in order, optionally using a shared order table. It
 * runs the interview lifecycle (start, clone, end, resume from a .resume file in data/int) and at
 * most one audio recording. Preferences resolve from the app key, then an extras key in the same
 * preferences, then a built-in default.
 */
package ims.mobile.main;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import ims.mobile.capi.R;
import ims.mobile.common.ActivityResultListener;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.db.TargetStorage;
import ims.mobile.encrypt.DesEncrypter;
import ims.mobile.files.FileContent;
import ims.mobile.files.ProjectFilesInterface;
import ims.mobile.info.InfoView;
import ims.mobile.quest.MDFolder;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDScreenHolder;
import ims.mobile.quota.QuotaFrame;
import ims.mobile.quota.QuotaXml;
import ims.mobile.script.GlobalsImpl;
import ims.mobile.script.RecordScript;
import ims.mobile.store.AnswersStorage;
import ims.mobile.synchro.SynchroView;
import ims.mobile.target.IMSAddress;
import ims.mobile.target.IMSAddressField;
import ims.mobile.target.TargetView;
import ims.mobile.target.TargetXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Acts as the root MDScreenHolder for the project's top-level items and as the file source for
 * project files, reading from disk in dynamic mode and from packaged assets otherwise.
 */
public class ProjectActivity extends CadasActivity implements MDScreenHolder, ProjectFilesInterface {

	/**
	 * Set once in onCreate from isIntentLaunch, so it is true when the activity is recreated from
	 * saved state or launched with a valid auth or auto-run extra.
	 */
	private boolean isCadasCapiMode;
	public static final String EXTRAS_STANDALONE_TEST = "standalone_test";
	/**
	 * Assigned in the constructor, so it always refers to the most recently constructed instance.
	 */
	public static ProjectActivity This;
	/**
	 * Kept by the overridden setContentView so back handling, menus and the close receiver can
	 * dispatch on the current screen type.
	 */
	private View contentView;

	@Override
	public File getProjectDir() {
		File projectDir = new File(getProjectsDir(), getProjectId());
		if (!projectDir.exists()) {
			projectDir.mkdirs();
		}
		return projectDir;
	}

	@Override
	public InputStream openProjectFile(String file) throws IOException {
		// Dynamic mode reads the file from the project directory on disk; every other mode opens
		// it from the APK assets by the same relative name.
		if (isDynamicMode()) {
			return new FileInputStream(new File(getProjectDir(), file));
		} else {
			AssetManager am = getAssets();
			return am.open(file);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order of steps matters: project.properties is loaded first, because quotas, the
		// title and the locale read it, and permissions and the launch mode are settled before
		// super.onCreate.
		DebugMessage.println("create " + savedInstanceState, DebugMessage.MESSAGE);
		String addressId = null;
		// A saved state with an addressId means an interview was saved by onSaveInstanceState
		// before the process died. Because the saved state is non-null, isIntentLaunch returns
		// true, and the capi branch below resumes that address.
		if (savedInstanceState != null) {
			addressId = savedInstanceState.getString("addressId");
			DebugMessage.println("addressId=" + addressId, DebugMessage.WARNING);
			if (addressId != null) {
				Toast.makeText(this, R.string.error_notEnoughMemory, Toast.LENGTH_LONG).show();
			}
		}
		readProjectProperties();
		boolean permOk = permissionSetting();
		isCadasCapiMode = isIntentLaunch(savedInstanceState);

		// From Android Q on, launches that are neither dynamic nor capi also need persisted
		// document-tree permissions, and a missing grant makes permOk false.
		if (!isDynamicMode() && permOk && !isCadasCapiMode) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				permOk &= checkPersistedUriPermissions();
			}
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("extras_debug")) {
			setDebug(extras.getBoolean("extras_debug"));
		}

		// super.onCreate runs before the permission early return, because the platform requires it
		// on every path through onCreate.
		super.onCreate(savedInstanceState);

		// With permissions missing, the activity stays without content; onStart asks for any
		// missing permissions again.
		if (!permOk) {
			return;
		}

		// Forces ViewConfiguration's private permanent-menu-key flag to false through reflection,
		// so the overflow menu appears in the action bar even on devices with a hardware menu key;
		// any reflection failure is ignored.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// ignore
		}

		if (isFullScreen() || isKioskMode()) {
			DebugMessage.println("Setup FullScreen mode for Kiosk", DebugMessage.MESSAGE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Refreshes each registered quota from its stored state; this is skipped when no quota has
		// been added yet.
		if (getQuotaLen() > 0) {
			reloadQuotas();
		}
		// set sequence for saved orders
		setSequence();

		// Address fields are loaded here, before readIMSAddressFromExtras and cloneInterview,
		// which both match names against them.
		addressFields = TargetXml.readAddressFields(this);

		if (isCadasCapiMode) {
			createExtraColumns();
		}

		// Another component can end this project's interview by broadcasting the shutdown action
		// suffixed with the project id; the receiver is unregistered in onDestroy.
		closeReceiver = new CloseBroadcastReceiver();
		registerReceiver(closeReceiver, new IntentFilter("ims.mobile.action.SHUTDOWN_" + getProjectId()));

		DebugMessage.println("Intent:" + getIntent());
		DebugMessage.println("extras:" + (extras == null ? "null" : new ArrayList(extras.keySet()).toString()));

		// Launch dispatch. Standalone kiosk starts a fresh interview, and other standalone use
		// shows the list. Preview runs a dummy address. Capi either resumes the saved address or
		// shows the list. Dynamic can start a given address. Any other launch is refused and the
		// activity finishes.
		if (isStandalone()) {
			if (isKioskMode()) {
				startInterview(null);
			} else {
				chooseAddress();
			}
		} else {
			if (isPreview()) {
				setPreviewLanguage();

				IMSAddress ia = new IMSAddress();
				// The non-null interrupted value makes startInterview use this address as is
				// instead of cloning it under a new id.
				ia.addressId = "preview_dummyId";
				ia.interrupted = "preview_" + previewInnerId;

				readIMSAddressFromExtras(extras, ia);

				startInterview(ia);
			} else if (isCadasCapiMode) {
				ProjectPreferences.readFromIntent(this);
				checkCadasCapiVersion();
				if (addressId != null) {
					resumeBackground(addressId);
				} else {
					chooseAddress();
				}
			} else if (isDynamicMode()) {
				// The start_interview extra names an address in target storage. A missing address
				// throws into the catch, which falls back to the list with a toast, and the
				// storage is closed in finally either way.
				if (extras != null && extras.containsKey("start_interview")) {
					String startId = (String) extras.get("start_interview");
					DebugMessage.println("addressId=" + startId, DebugMessage.MESSAGE);

					TargetStorage ts = null;
					try {
						ts = new TargetStorage(this);
						IMSAddress ia = ts.getAddress(startId);
						if (ia == null) {
							throw new IllegalArgumentException("Address not found " + startId);
						}
						startInterview(ia);
					} catch (Exception ex) {
						DebugMessage.println(ex);

						chooseAddress();
						Toast.makeText(this, "Address not found " + startId, Toast.LENGTH_LONG).show();
					} finally {
						if (ts != null) {
							ts.close();
						}
					}
				} else {
					checkCadasCapiVersion();
					chooseAddress();
				}
			} else {
				Toast.makeText(this, R.string.main_authError, Toast.LENGTH_LONG).show();
				finish();
			}
		}

		// Runs on every path that reaches here, including the one that has just called finish.
		setTestTitle(isTestMode());

	}

	/**
	 * Makes sure target storage has the "available" and "status" columns that capi mode uses;
	 * errors are only logged.
	 */
	private void createExtraColumns() {
		TargetStorage ts = null;
		try {
			ts = new TargetStorage(this);
			ts.createIfColumnNotExists("available");
			ts.createIfColumnNotExists("status");
		} catch (Exception ex) {
			DebugMessage.println(ex);
		} finally {
			if (ts != null) {
				ts.close();
			}
		}

	}

	/**
	 * Scans the manifest's requested permissions to decide whether audio and camera are needed.
	 * Storage write is checked only outside dynamic mode, and fine location is always checked.
	 * Example: a manifest with RECORD_AUDIO, non-dynamic, nothing granted asks for storage,
	 * location and audio together. It returns checkPermission's result when something is missing,
	 * otherwise true.
	 */
	private boolean permissionSetting() {
		boolean needAudio = false;
		boolean needCamera = false;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);

			// If package info can't be read, the audio and camera flags stay false, so only
			// storage and location are checked.
			if (packageInfo == null || packageInfo.requestedPermissions == null || packageInfo.requestedPermissions.length <= 0) {
				DebugMessage.println("Read requested permissions error", DebugMessage.ERROR);
			} else {
				for (String p : packageInfo.requestedPermissions) {
					if (p.equals(Manifest.permission.RECORD_AUDIO)) {
						needAudio = true;
					} else if (p.equals(Manifest.permission.CAMERA)) {
						needCamera = true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException ex) {
			DebugMessage.println(ex);
		}

		ArrayList<String> permissions = new ArrayList<>();
		if (!isDynamicMode()) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (needAudio && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.RECORD_AUDIO);
		}
		if (needCamera && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.CAMERA);
		}
		if (permissions.size() > 0) {
			return checkPermission(permissions.toArray(new String[0]), PERM_REQUEST_PROJECT);
		}
		return true;
	}

	/**
	 * A null version (unknown) shows no dialog. The required version is shown divided by ten, so
	 * 90 is displayed as "9.0". The dialog can't be dismissed by touch, only by its buttons.
	 */
	private void checkCadasCapiVersion() {
		if (getCadasCapiVersion() != null && getCadasCapiVersion().intValue() < REQUIRED_VERSION) {
			String requiredVersionStr = String.valueOf((double) (REQUIRED_VERSION / 10.0));
			new AlertDialog.Builder(this).setTitle(R.string.main_update_outdatedVersion).setMessage(getString(R.string.main_update_wantToUpdate, requiredVersionStr))
					.setCancelable(false).setPositiveButton(R.string.main_update_download, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							try {
								// The market intent is tried first; if no app handles it, the web
								// store page is opened instead.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ims.mobile")));
							} catch (android.content.ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ims.mobile")));
							}
						}
					}).setNegativeButton(android.R.string.cancel, null).setIcon(R.drawable.ic_info).create().show();
		}
	}

	/**
	 * Copies each extras entry whose key matches an address field name into the address by field
	 * index; all other keys are ignored.
	 */
	private void readIMSAddressFromExtras(Bundle extras, IMSAddress ia) {
		Set<String> keys = extras.keySet();
		Iterator<String> keyI = keys.iterator();
		while (keyI.hasNext()) {
			String key = keyI.next();
			IMSAddressField af = IMSAddressField.getAddressFieldForName(addressFields, key);
			if (af != null) {
				String val = extras.getString(key);
				ia.setFieldAsStr(af.index, val);
			}
		}
		DebugMessage.println("address from preview:" + ia.toString());
	}

	/**
	 * The extras_lang value is applied only if it occurs in project.language. For example, "de_AT"
	 * becomes Locale("de", "AT"), and "fr" becomes Locale("fr").
	 */
	private void setPreviewLanguage() {
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("extras_lang")) {
			String lang = getIntent().getExtras().getCharSequence("extras_lang").toString();
			if (lang != null && !lang.equals("") && getProjectLang().indexOf(lang) != -1) {
				String country = null;
				if (lang.indexOf('_') != -1) {
					country = lang.substring(lang.indexOf('_') + 1);
					lang = lang.substring(0, lang.indexOf('_'));
				}
				Locale locale;
				if (country == null) {
					locale = new Locale(lang);
				} else {
					locale = new Locale(lang, country);
				}
				setProjectLocale(locale);
			}
		}
	}

	/** Saves the running interview in the background so it can be resumed later. */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DebugMessage.println("save state projectId=" + getProjectId(), DebugMessage.MESSAGE);

		char suffix = 'M';
		// Saving happens only in live interviews: test and preview runs are never resumed.
		// saveBackground writes the resume data that resumeBackground later loads by address id.
		if (!isTestMode() && !isPreviewMode()) {
			try {
				if (getContentView() instanceof InterviewView) {
					InterviewView iv = getInterviewView();
					IMSAddress ia = iv.getAddress();

					outState.putString("projectId", getProjectData());
					outState.putString("addressId", ia.addressId);

					iv.saveBackground(suffix);
				}
			} catch (Exception ex) {
				DebugMessage.println(ex);
			}
		}
		// super is called last, so the keys put above go into the bundle the platform keeps.
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		DebugMessage.println("save state projectId=" + getProjectId(), DebugMessage.MESSAGE);
	}

	/**
	 * Menu item id that onOptionsItemSelected treats like the home button.
	 */
	private static final int backMenu = 2;

	/**
	 * Ends a running interview with status 'M' and sets RESULT_OK. What happens next is decided by
	 * endInterview's follow-up, which finishes the activity in preview mode.
	 */
	private class CloseBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			DebugMessage.println("------------------- PREVIEW CLOSE ------------------------");
			if (getContentView() instanceof InterviewView) {
				endInterview('M');
			}
			ProjectActivity.this.setResult(RESULT_OK, null);
		}

	}

	@Override
	protected void onDestroy() {
		DebugMessage.println("destroy " + getProjectId(), DebugMessage.MESSAGE);
		if (rs != null) {
			DebugMessage.println("Force record service stop");
			stopAllRec();
		}

		if (closeReceiver != null) {
			unregisterReceiver(closeReceiver);
		}

		DebugMessage.close();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		permissionSetting();
	}

	/**
	 * Top-level questionnaire items in questionnaire order; folders are nested holders and get
	 * level 1 when added.
	 */
	private ArrayList<MDItem> itemList = new ArrayList<MDItem>();
	/**
	 * Replaced by a new array on each addQuota, so a caller holding the array from getQuotas does
	 * not see later additions.
	 */
	private MDQuota[] quotas = new MDQuota[] {};
	private String projectId;
	private boolean keyboardVisible = false;
	/**
	 * A non-null value marks preview mode. It is set by isPreview and is the empty string when
	 * extras_preview was "true".
	 */
	public String previewInnerId = null;
	private CloseBroadcastReceiver closeReceiver = null;

	@Override
	public void addItem(MDItem item) {
		itemList.add(item);
		if (item instanceof MDFolder) {
			((MDFolder) item).setLevel(1);
		}
	}

	@Override
	public MDItem getScreen(String itemId) {
		// getItem throws when nothing matches, so this method never returns null.
		MDItem item = getItem(itemId);
		if (item instanceof MDItem) {
			return item;
		} else {
			throw new IllegalArgumentException("Screen not found for " + itemId);
		}
	}

	@Override
	public MDItem getItem(String itemId) {
		for (int i = 0; i < itemList.size(); i++) {
			MDItem item = itemList.get(i);
			if (item.getId().equals(itemId)) {
				return item;
			} else if (item instanceof MDScreenHolder) {
				MDItem o = ((MDScreenHolder) item).getItem(itemId);
				if (o != null) {
					return o;
				}
			}
		}
		throw new IllegalArgumentException("Item not found for " + itemId);
	}

	@Override
	public MDItem getItem(int n) {
		return itemList.get(n);
	}

	@Override
	public int getItemsLen() {
		return itemList.size();
	}

	public void addScreen(MDItem md) {
		addItem(md);
	}

	/**
	 * Flattens the tree: each folder appears just before the screens it returns from
	 * getAllScreens.
	 */
	public MDItem[] getAllScreens() {
		ArrayList<MDItem> result = new ArrayList<MDItem>();
		for (int i = 0; i < getItemsLen(); i++) {
			MDItem item = getItem(i);
			if (item instanceof MDFolder) {
				result.add(item);
				result.addAll(Arrays.asList(((MDFolder) item).getAllScreens()));
			} else {
				result.add(item);
			}
		}
		return result.toArray(new MDItem[result.size()]);
	}

	public void addQuota(MDQuota quota) {
		// Copy, append and convert back, so adding n quotas costs O(n²) copying; this is fine for
		// small quota counts.
		ArrayList<MDQuota> al = new ArrayList<MDQuota>(Arrays.asList(quotas));
		al.add(quota);
		quotas = al.toArray(new MDQuota[al.size()]);
	}

	public void updateQuota(MDQuota quota) {
		// Failures are logged and shown as a toast, and are never thrown to the caller.
		try {
			(new QuotaXml(this)).updateQuota(quota, false);
		} catch (Exception ex) {
			DebugMessage.println(ex);
			Toast.makeText(this, getString(R.string.main_quotaSaveError), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A FileNotFoundException is treated as storage not yet being permitted and is only logged.
	 * Other failures show a toast, and the toast call itself is guarded so a failing toast can't
	 * escape.
	 */
	public void reloadQuotas() {
		try {
			QuotaXml xml = new QuotaXml(this);
			for (MDQuota quota : quotas) {
				xml.readQuota(quota);
			}
		} catch (FileNotFoundException fnex) {
			DebugMessage.println("Permissions not set yet: " + fnex.getMessage(), DebugMessage.WARNING);
		} catch (Throwable ex) {
			DebugMessage.println(ex);
			try {
				Toast.makeText(this, getString(R.string.main_quotaError), Toast.LENGTH_LONG).show();
			} catch (Throwable t) {
				DebugMessage.println(ex);
			}
		}
	}

	public int getQuotaLen() {
		return quotas.length;
	}

	public MDQuota getQuota(String quotaId) {
		// Linear search by exact quota id; it throws when no quota matches.
		for (int i = 0; i < quotas.length; i++) {
			if (quotas[i].getQuotaId().equals(quotaId)) {
				return quotas[i];
			}
		}
		throw new IllegalArgumentException("Quota not found for " + quotaId);
	}

	public MDQuota[] getQuotas() {
		return quotas;
	}

	/**
	 * Returns the first quota whose question ids include every given id. Example: a quota over
	 * [A,B,C] matches a request for [A,C]. An empty request matches the first quota.
	 */
	public MDQuota getQuota(String[] questIds) {
		ArrayList<String> qIds = new ArrayList<String>(Arrays.asList(questIds));
		for (MDQuota quota : quotas) {
			if (new ArrayList<String>(Arrays.asList(quota.getQuestIds())).containsAll(qIds)) {
				return quota;
			}
		}
		throw new IllegalArgumentException("Quota not found for questions " + qIds);
	}

	/**
	 * A folder adds its own screen count instead of counting itself. Example: [S1, F holding S2
	 * and S3, S4] gives 1 + 2 + 1 = 4.
	 */
	public int getScreenLen() {
		int res = 0;
		for (int i = 0; i < itemList.size(); i++) {
			if (itemList.get(i) instanceof MDFolder) {
				res += ((MDFolder) itemList.get(i)).getScreenLen();
			} else if (itemList.get(i) instanceof MDItem) {
				res++;
			}
		}
		return res;
	}

	/**
	 * Only top-level items are summed, so questions inside folders are counted only as far as each
	 * folder's getQuestionsLen includes them.
	 */
	public int getQuestLen() {
		int res = 0;
		for (int i = 0; i < itemList.size(); i++) {
			MDItem item = itemList.get(i);
			res += item.getQuestionsLen();
		}
		return res;
	}

	/**
	 * Get MDQuestion for given Question ID
	 */
	public MDQuestion getQuest(String questId) {
		// The screen is found case-insensitively, but the question id inside it must match
		// exactly. So a screen found by its own id whose questions don't match still throws.
		MDItem screen = getScreenForQuestId(questId);
		if (screen == null) {
			throw new IllegalArgumentException("Question not found for " + questId);
		}
		MDQuestion[] questions = screen.getQuestions();
		for (int i = 0; i < questions.length; i++) {
			if (questions[i].getQuestId().equals(questId)) {
				return questions[i];
			}
		}
		throw new IllegalArgumentException("Question not found for " + questId);
	}

	/**
	 * Get MDQuestion for given quest innerId, searching each top-level item's questions and then the folder's content
	 */
	public MDQuestion getQuestForInnerId(String innerId) {
		// Inner ids are compared case-insensitively. Each top-level item's own questions are
		// searched before its folder contents, and it throws when nothing is found.
		for (int i = 0; i < itemList.size(); i++) {
			MDItem item = itemList.get(i);
			MDQuestion[] questions = item.getQuestions();
			for (int j = 0; j < questions.length; j++) {
				if (questions[j].getInnerId().equalsIgnoreCase(innerId)) {
					return questions[j];
				}
			}

			if (item instanceof MDFolder) {
				// now search folder
				MDQuestion result = ((MDFolder) item).getQuestForInnerId(innerId);
				if (result != null) {
					return result;
				}
			}
		}
		throw new IllegalArgumentException("Question not found for " + innerId);
	}

	/**
	 * Returns the screen that owns the inner id, whether that id belongs to the screen or to one
	 * of its questions, or searches into folders. It returns null, not an exception, when nothing
	 * matches.
	 */
	public MDItem getScreenForInnerId(String innerId) {
		for (int i = 0; i < itemList.size(); i++) {
			MDItem item = itemList.get(i);
			if (item.getInnerId().equalsIgnoreCase(innerId)) {
				return item;
			}

			if (item instanceof MDFolder) {
				MDItem result = ((MDFolder) item).getScreenForInnerId(innerId);
				if (result != null) {
					return result;
				}
			} else if (item instanceof MDItem) {
				// now search list of questions
				for (int j = 0; j < item.getQuestionsLen(); j++) {
					if (item.getQuestion(j).getInnerId().equalsIgnoreCase(innerId)) {
						return item;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same walk as getScreenForInnerId, but it matches screen ids or question ids
	 * case-insensitively; it returns null when nothing matches.
	 */
	public MDItem getScreenForQuestId(String questId) {
		for (int i = 0; i < itemList.size(); i++) {
			MDItem item = itemList.get(i);
			if (item.getId().equalsIgnoreCase(questId)) {
				return item;
			}

			if (item instanceof MDFolder) {
				MDItem result = ((MDFolder) item).getScreenForQuestId(questId);
				if (result != null) {
					return result;
				}
			} else if (item instanceof MDItem) {
				// now search list of questions
				for (int j = 0; j < item.getQuestionsLen(); j++) {
					if (item.getQuestion(j).getQuestId().equalsIgnoreCase(questId)) {
						return item;
					}
				}
			}
		}
		return null;
	}

	public MDItem getNextPrevScreen(MDItem item, boolean next) {
		return getNextPrevScreen(item, next, getOrder());
	}

	/**
	 * For a top-level screen it steps one place in itemList and returns null past either end.
	 * Stepping onto a folder asks the folder for its first or last screen. If the folder yields
	 * none, it recurses with the folder as the current item so the folder is skipped. For a screen
	 * inside a folder it asks the top-level ancestor folder, and when that folder runs out it
	 * continues from the folder's own position.
	 */
	public MDItem getNextPrevScreen(MDItem screen, boolean next, Hashtable<String, String> order) {
		DebugMessage.println(screen.getId() + ", " + next + ", " + order, DebugMessage.MESSAGE);

		if (screen.getParentId() == null) {
			// get from main screens
			int pos = itemList.indexOf(screen);
			if (pos == -1) {
				// Raised when a screen with no parent is not in itemList.
				throw new Resources.NotFoundException("Screen not found for id '" + screen.getId() + "'");
			}
			MDItem item;
			if (next) {
				if (pos + 1 == itemList.size()) {
					return null;
				}
				item = itemList.get(pos + 1);
			} else {
				if (pos - 1 < 0) {
					return null;
				}
				item = itemList.get(pos - 1);
			}
			if (item instanceof MDFolder) {
				MDFolder folder = (MDFolder) item;
				MDItem fItem = folder.getNextPrevScreen(null, next, order);
				if (fItem != null) {
					return fItem;
				} else {
					// skip folder's screens
					return getNextPrevScreen(folder, next, order);
				}
			} else {
				return item;
			}
		} else {
			// screen inside a folder
			MDFolder folder = (MDFolder) getItem(MDFolder.getParentIdPath(screen, this)[0]);
			MDItem fItem = folder.getNextPrevScreen(screen, next, order);
			if (fItem != null) {
				return fItem;
			} else {
				// continue from the parent folder
				return getNextPrevScreen(folder, next, order);
			}
		}
	}

	/**
	 * Both neighbours use the shared order table, so the order set by setOrder affects normal
	 * navigation.
	 */
	protected MDItem getNext(MDItem screen) {
		DebugMessage.println(screen.getId() + " " + screen.getInnerId() + ", parent=" + screen.getParentId(), DebugMessage.MESSAGE);
		return getNextPrevScreen(screen, true, getOrder());
	}

	protected MDItem getPrev(MDItem screen) {
		DebugMessage.println(screen.getId() + " " + screen.getInnerId() + ", parent=" + screen.getParentId(), DebugMessage.MESSAGE);
		return getNextPrevScreen(screen, false, getOrder());
	}

	/**
	 * Shared table mapping ids to order values, passed down to folders during navigation and
	 * sequencing; keys are grouped by quota id through their suffix.
	 */
	private Hashtable<String, String> order = new Hashtable<String, String>();

	public Hashtable<String, String> getOrder() {
		return order;
	}

	public void clearOrder() {
		order.clear();
	}

	/**
	 * Returns a new table holding the entries whose keys end with quotaId; the shared table is
	 * left unchanged.
	 */
	public Hashtable<String, String> getOrder(String quotaId) {
		Hashtable<String, String> qOrder = new Hashtable<String, String>();
		Hashtable<String, String> order = getOrder();
		Enumeration<String> en = order.keys();
		while (en.hasMoreElements()) {
			String id = en.nextElement();
			if (id.endsWith(quotaId)) {
				qOrder.put(id, order.get(id));
			}
		}
		return qOrder;
	}

	/**
	 * Merges the given entries into the shared table; existing keys are overwritten and logged,
	 * and keys absent from the argument are kept.
	 */
	public void setOrder(Hashtable<String, String> order) {
		Hashtable<String, String> oldOrder = getOrder();
		Enumeration<String> en = order.keys();
		while (en.hasMoreElements()) {
			String id = en.nextElement();
			if (oldOrder.containsKey(id)) {
				DebugMessage.println("Already in " + id, DebugMessage.MESSAGE);
			}
			oldOrder.put(id, order.get(id));
		}
	}

	/**
	 * Navigation calls go to the current interview view, so an interview must already have been
	 * started.
	 */
	public Boolean isNaviNext() {
		return intView.isNaviNext();
	}

	public void next() {
		intView.next();
	}

	public void prev() {
		intView.prev();
	}

	/**
	 * Written by the dialog thread and polled by the calling thread, so it is volatile; null means
	 * "not answered yet".
	 */
	private volatile Boolean confirmResult = null;

	public void alert(final String message) {
		alert(message, 10000L);
	}

	/**
	 * Builds the dialog on a new thread with its own Looper and blocks the caller by polling every
	 * 500 ms until a button stores the answer. Dismissal quits that looper so the helper thread
	 * ends. The dialog can't be cancelled, so only Yes or No finishes it.
	 */
	public boolean confirm(final String message) {
		confirmResult = null;
		DebugMessage.println("confirm message=" + message, DebugMessage.MESSAGE);
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				new AlertDialog.Builder(ProjectActivity.this).setMessage(message).setCancelable(false)
						.setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								confirmResult = true;
							}
						}).setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								confirmResult = false;
							}
						}).setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dlg) {
								Looper.myLooper().quit();
							}
						}).create().show();
				Looper.loop();
			}
		}).start();

		while (confirmResult == null) {
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
				// ignore
			}
		}

		DebugMessage.println("confirm confirmResult=" + confirmResult, DebugMessage.MESSAGE);

		return confirmResult.booleanValue();
	}

	private volatile String promptResult = null;

	/**
	 * Uses the same helper-thread pattern as confirm. OK stores the trimmed text. Cancel stores
	 * the marker string "null" because a real null means "still waiting", and the return maps the
	 * marker back to null.
	 */
	public String prompt(final String message, final String defaultValue) {
		DebugMessage.println("prompt message=" + message + ", def=" + defaultValue, DebugMessage.MESSAGE);

		promptResult = null;
		new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				final EditText text = new AppCompatEditText(ProjectActivity.this);
				if (defaultValue != null) {
					text.setText(defaultValue);
				}
				new AlertDialog.Builder(ProjectActivity.this).setTitle(message).setView(text).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								promptResult = text.getText().toString().trim();
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								promptResult = "null";
							}
						}).setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dlg) {
								Looper.myLooper().quit();
							}
						}).create().show();
				Looper.loop();
			}
		}).start();

		while (promptResult == null) {
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
				// ignore
			}
		}
		DebugMessage.println("prompt promptResult=" + promptResult, DebugMessage.MESSAGE);

		return promptResult.equals("null") ? null : promptResult;
	}

	/**
	 * Synchronously ends the current interview with the given status, then starts one on a new
	 * address whose cloneId is the old id. Each properties row is [name, value], and rows whose
	 * name is not an address field are skipped. The cloneId is set, so startInterview uses ia2 as
	 * is.
	 */
	public void cloneInterview(char status, String[][] properties) {
		try {
			IMSAddress ia = getInterviewView().getAddress();
			DebugMessage.println("clone " + ia.addressId + " " + status);
			// stop current record
			stopAllRec();
			// end interview
			if (getStorage().checkRecordFiles()) {
				getInterviewView().endInterview(status);
			} else {
				Toast.makeText(this, R.string.int_recordFileMissing, Toast.LENGTH_LONG).show();
				getInterviewView().endInterview(status);
			}
			// start new interview
			IMSAddress ia2 = new IMSAddress();
			ia2.addressId = Utils.genUID(this);
			ia2.cloneId = ia.addressId;
			DebugMessage.println("new address:" + ia2.addressId);

			HashMap<String, String> globals = new HashMap<String, String>();
			// set given properties as address fields
			if (properties != null) {
				IMSAddressField[] fields = this.getIMSAddressFields();

				for (int i = 0; i < properties.length; i++) {
					String[] values = properties[i];
					String key = values[0];
					String val = values[1];

					IMSAddressField field = IMSAddressField.getAddressFieldForName(fields, key);
					if (field != null) {
						DebugMessage.println("set address field " + key + "=" + val, DebugMessage.MESSAGE);
						ia2.setFieldAsStr(field.index, val);
					}
				}
			}
			startInterview(ia2);

			if (globals.size() > 0) {
				for (String key : globals.keySet()) {
					String val = globals.get(key);
					DebugMessage.println("set global " + key + "=" + val, DebugMessage.MESSAGE);
					GlobalsImpl.getInitGlobals().put(key, val);
				}
			}

		} catch (Exception ex) {
			DebugMessage.println(ex);
			Toast.makeText(ProjectActivity.this, R.string.int_errorEnding, Toast.LENGTH_LONG).show();
		}
	}

	public void endInterview(final char status) {
		endInterview(status, false);
	}

	/**
	 * The ending work runs off the UI thread. A failure there is logged and shown as a toast, and
	 * the posted continuation still picks the next screen: in preview it finishes; in kiosk it
	 * starts a fresh interview unless exitKioskMode is set; outside test mode with auto-sync it
	 * starts the sync; otherwise it shows the address list.
	 */
	public void endInterview(final char status, final boolean exitKioskMode) {
		executeAsyncTask(new Runnable() {
			public void run() {
				try {
					// The resume file is removed first so an ended interview is never resumed
					// after a restart.
					removeResumeFile(intView.getAddress().addressId);
					// stop current record
					stopAllRec();
					// end interview
					if (getStorage().checkRecordFiles()) {
						getInterviewView().endInterview(status);
					} else {
						showToastInUiThread(R.string.int_recordFileMissing, Toast.LENGTH_LONG);
						getInterviewView().endInterview(status);
					}
				} catch (Exception ex) {
					DebugMessage.println(ex);
					showToastInUiThread(R.string.int_errorEnding, Toast.LENGTH_LONG);
				}

				post(new Runnable() {
					public void run() {
						// start kiosk mod or choose address after end interview
						try {
							if (isPreviewMode()) {
								finish();
							} else if (isKioskMode() && !exitKioskMode) {
								startInterview(null);
							} else if (!isTestMode() && isAutoSync()) {
								showSynchro(true);
							} else {
								chooseAddress();
							}
						} catch (Throwable ex) {
							DebugMessage.println(ex);
							Toast.makeText(ProjectActivity.this, R.string.int_errorReopen, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}

	/**
	 * Recreates an interview after the process was restored. If the address is missing, it shows
	 * the list. Otherwise it points interrupted at "<id>.resume" (for example "abc.resume" in
	 * data/int) so the view loads the saved state, deletes that file, and puts the previous
	 * interrupted value back.
	 */
	protected void resumeBackground(String addressId) {
		DebugMessage.println("resume " + addressId, DebugMessage.MESSAGE);

		TargetStorage ts = null;
		try {
			ts = new TargetStorage(this);
			final IMSAddress address = ts.getAddress(addressId);
			if (address == null) {
				DebugMessage.println("adresss not found " + addressId, DebugMessage.MESSAGE);
				chooseAddress();
				return;
			}

			intView = new InterviewView(this);
			setContentView(intView);
			executeAsyncTask(new Runnable() {
				public void run() {
					try {
						String fileName = addressId + ".resume";
						// prepare new resume file name
						String old = address.interrupted;
						address.interrupted = fileName;
						DebugMessage.println("resume " + getProjectDataInt() + "/" + fileName, DebugMessage.MESSAGE);
						intView.startInterview(address);
						// delete resume file
						removeResumeFile(addressId);
						// rewrite address resume column to old name
						address.interrupted = old;
					} catch (Exception ex) {
						DebugMessage.println(ex);
					}
				}
			});
		} catch (Exception ex) {
			DebugMessage.println(ex);
		} finally {
			// Target storage can be closed while the task still runs, because the task only uses
			// the address already read.
			if (ts != null) {
				ts.close();
			}
		}
	}

	/**
	 * Deletes only when the document exists in data/int; errors are only logged.
	 */
	private void removeResumeFile(String addressId) {
		try {
			String fileName = addressId + ".resume";
			FileContent fc = new FileContent(this);
			DocumentFile df = fc.getDocumentFile(getProjectDataInt(), fileName);
			if (df != null) {
				DebugMessage.println("delete=" + getProjectDataInt() + "/" + fileName, DebugMessage.MESSAGE);
				fc.deleteFile(getProjectDataInt(), fileName);
			}
		} catch (Exception ex) {
			DebugMessage.println(ex);
		}
	}

	/**
	 * A null address (kiosk) gets a generated id. A fresh target address, with no cloneId and no
	 * interruption, runs as a copy under a new id unless the no-clone preference is set.
	 * Interrupted or cloned addresses run as they are.
	 */
	public void startInterview(IMSAddress ia) {
		if (ia == null) {
			ia = new IMSAddress();
			ia.addressId = Utils.genUID(this);
			DebugMessage.println("new address:" + ia.addressId);
			startInteviewFinal(ia);
		} else {
			DebugMessage.println("isTargetRecord:" + ProjectPreferences.isTargetRecord(this) + " isNoCloneRecord:"
					+ ProjectPreferences.isNoCloneRecord(this) + " IMSAddress:" + ia.completed + "/" + ia.target_count + " available:" + ia.available
					+ " interrupted:" + ia.interrupted);

			if (ProjectPreferences.isNoCloneRecord(this)) {
				startInteviewFinal(ia);
			} else if (ia.cloneId == null && ia.interrupted == null) {
				IMSAddress ia2 = ia.clone();
				ia2.addressId = Utils.genUID(this);
				startInteviewFinal(ia2);
			} else {
				startInteviewFinal(ia);
			}
		}
	}

	/**
	 * The data directory must be writable before anything starts. In test mode the user chooses:
	 * Yes runs into the test directory after checking that it is writable, No does nothing, and
	 * Switch turns test mode off and runs normally.
	 */
	private void startInteviewFinal(final IMSAddress ia) {
		if (!checkDir(getProjectData())) {
			Toast.makeText(this, getString(R.string.main_noWrite, getProjectData()), Toast.LENGTH_LONG).show();
			return;
		}
		if (ia == null) {
			throw new IllegalArgumentException("IMSAddress can't be null");
		}

		if (isTestMode()) {
			final AlertDialog.Builder b = new AlertDialog.Builder(ProjectActivity.this).setTitle(R.string.main_testModeTitle).setMessage(R.string.main_testModeDesc)
					.setPositiveButton(getString(R.string.main_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (!checkDir(getProjectDataTest())) {
								Toast.makeText(ProjectActivity.this, getString(R.string.main_noWrite, getProjectDataTest()), Toast.LENGTH_LONG).show();
							} else {
								runInterview(ia);
							}
						}
					}).setNeutralButton(getString(R.string.main_no), null)
					.setNegativeButton(R.string.main_testModeSwitch, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setTestMode(false);
							setTestTitle(false);
							runInterview(ia);
							Toast.makeText(ProjectActivity.this, R.string.main_workModeRun, Toast.LENGTH_SHORT).show();
						}
					}).setIcon(R.drawable.ic_info);
			b.create();
			b.show();
		} else {
			runInterview(ia);
		}
	}

	/**
	 * A new InterviewView becomes the content on the UI thread before startInterview runs on the
	 * async task; intView is replaced for each interview.
	 */
	private void runInterview(final IMSAddress ia) {
		intView = new InterviewView(this);
		setContentView(intView);
		executeAsyncTask(new Runnable() {
			public void run() {
				try {
					intView.startInterview(ia);
				} catch (Exception ex) {
					DebugMessage.println(ex);
				}
			}
		});

	}

	/**
	 * Minimum capi version, compared in checkCadasCapiVersion and displayed divided by ten.
	 */
	private static final int REQUIRED_VERSION = 90;
	/**
	 * Preferences results are handled in onActivityResult; the public codes are passed by callers
	 * of startQuestIntent and come back to that listener.
	 */
	private final int REQUEST_PREFERENCES = 100;
	public final static int REQUEST_LOCATION = 201;
	public final static int REQUEST_CAMERA = 200;
	public final static int REQUEST_VIDEO = 202;
	public final static int REQUEST_BARCODE = 203;
	public final static int REQUEST_MOVIRATING = 204;
	public final static int REQUEST_DOCUMENTS = 205;
	public final static int REQUEST_UPLOAD = 206;

	/**
	 * Makes onPrepareOptionsMenu rebuild the menu for the newly shown view.
	 */
	private void menuFix() {
		invalidateOptionsMenu();
	}

	/**
	 * Missing login data only shows a toast; the screen still opens. Outside standalone mode, the
	 * list hint is shown once per activity instance.
	 */
	public void chooseAddress() {
		checkLoginData(true);

		if (isStandalone()) {
			setContentView(new KioskView(this));
		} else {
			setContentView(new TargetView(this));
			if (firstTargetRun) {
				Toast.makeText(this, R.string.target_desc, Toast.LENGTH_LONG).show();
				firstTargetRun = false;
			}
		}
	}

	private boolean firstTargetRun = true;

	/**
	 * Username, password and server must all be non-empty. A true quiet argument shows a toast
	 * when one is missing; false returns silently.
	 */
	public boolean checkLoginData(boolean quiet) {
		DebugMessage.println("auth:" + isAuth() + ", user:" + getUsername() + ", pass:" + getPassword(true) + ", server:" + getServer());
		if (Utils.isEmpty(getUsername()) || Utils.isEmpty(getPassword()) || Utils.isEmpty(getServer())) {
			if (quiet) {
				Toast.makeText(this, R.string.main_noLoginData, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Stored values are filled in before the settings screen opens. In standalone mode the login
	 * values are also copied into the common preference keys so the screen shows them. The result
	 * comes back in onActivityResult with REQUEST_PREFERENCES.
	 */
	public void showOpt() {
		if (isException) {
			DebugMessage.println("isException");
			return;
		}
		loadPreferences();
		// set standalone params to common preferences
		if (isStandalone()) {
			SharedPreferences appPref = getPref();
			SharedPreferences.Editor e = appPref.edit();
			e.putString("username_preference", getUsername());
			e.putString("password_preference", getPassword());
			e.putString("server_preference", getServer());
			e.putBoolean("secure_preference", isSecureConn());
			e.apply();
		}

		Intent i = new Intent(this, Preferences.class);
		startActivityForResult(i, REQUEST_PREFERENCES);
	}

	/**
	 * Writes a resolved value for each listed key that is absent and commits synchronously. It
	 * then registers the listener, so edits on the settings screen apply live until
	 * savePreferences unregisters it.
	 */
	private void loadPreferences() {
		SharedPreferences pref = getPref();
		SharedPreferences.Editor e = pref.edit();

		loadAppPreference(pref, e, "debug_preference", null);
		loadAppPreference(pref, e, "autosync_preference", "extras_autosync");
		loadAppPreference(pref, e, "orientation_preference", "extras_orientation");
		loadAppPreference(pref, e, "fullscreen_preference", "extras_fullscreen");
		loadAppPreference(pref, e, "language_preference", null);
		loadAppPreference(pref, e, "testmode_preference", null);

		boolean result = e.commit();
		DebugMessage.println("commited:" + result);
		pref.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * An existing key is kept as it is. Otherwise the value comes from the extras key, then from
	 * getParamDefValue, and is written back. Example: with no autosync_preference but
	 * extras_autosync=true, true is stored under autosync_preference. Only Boolean and String can
	 * be written; anything else, including a null default, throws.
	 */
	private Object loadAppPreference(SharedPreferences pref, SharedPreferences.Editor e, String key, String extrasKey) {
		Object val = null;
		if (pref.contains(key)) {
			// use app preferences
			val = pref.getAll().get(key);
			DebugMessage.println("key:" + key + " appPref:" + val);
		} else {
			// get extras value or default
			if (extrasKey != null) {
				val = pref.getAll().get(extrasKey);
				DebugMessage.println("extras:" + extrasKey + " val:" + val);
			}

			if (val == null) {
				val = getParamDefValue(key);
				DebugMessage.println("key:" + key + " def:" + val);
			}

			// set common preferences
			if (val instanceof Boolean) {
				e.putBoolean(key, ((Boolean) val).booleanValue());
			} else if (val instanceof String) {
				e.putString(key, (String) val);
			} else {
				throw new IllegalArgumentException("Class " + (val == null ? null : val.getClass()) + " not supported!");
			}
		}
		return val;
	}

	private ActivityResultListener intentSource;

	/** Starts an external intent whose result is passed to the given listener */
	public void startQuestIntent(ActivityResultListener source, Intent intent, int requestCode) {
		try {
			intentSource = source;
			startActivityForResult(intent, requestCode);
		} catch (Throwable ex) {
			String mes = ex.getMessage();
			if (ex instanceof ActivityNotFoundException) {
				mes = getString(R.string.documents_noHandler);
			}
			Toast.makeText(this, mes, Toast.LENGTH_LONG).show();
			DebugMessage.println(ex);
			intentSource = null;
		}
	}

	/**
	 * The single active recording; null when nothing is recording.
	 */
	private RecordScript rs;

	/**
	 * Force-stops whatever recording is running; errors are only logged, so callers ending an
	 * interview continue.
	 */
	private void stopAllRec() {
		try {
			stopRec(null, true);
		} catch (Exception ex) {
			DebugMessage.println(ex);
		}
	}

	/**
	 * Stops when forced, when the recording has no inner id, or when the inner ids match, and
	 * stores the file path for its question. rs is cleared on failure too, so a new recording can
	 * always start.
	 */
	public void stopRec(String innerId, boolean force) {
		if (rs == null) {
			if (innerId != null && !force) {
				DebugMessage.println(new IllegalArgumentException("No started record found for " + innerId));
			}
			return;
		}
		try {
			if (force || rs.getInnerId() == null || rs.getInnerId().equals(innerId)) {
				rs.stop();
				getStorage().setRecordFile(rs.getQuestId(), rs.getRecFilePath());
				rs = null;
				DebugMessage.println("recording finished, innerId:" + innerId + ", forced:" + force);
			}
		} catch (Exception ex) {
			DebugMessage.println(ex);
			rs = null;
		}
	}

	/**
	 * A recording for the same inner id is left running (two null ids also count as equal). A
	 * different one is force-stopped first. If the new recording fails to start, the slot is
	 * cleared and the exception is rethrown.
	 */
	public void startRec(String innerId, final String questId) throws Exception {
		if (rs != null) {
			if (Utils.equalsWithNull(rs.getInnerId(), innerId)) {
				return;
			} else {
				stopRec(null, true);
			}
		}
		try {
			rs = new RecordScript(this, innerId, questId);
			rs.start();
			DebugMessage.println("recording started, innerId:" + innerId);
		} catch (Exception ex) {
			rs = null;
			throw ex;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The preferences result saves the settings and returns to the list. Any other result goes
		// once to the stored listener, which is cleared even if it throws.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_PREFERENCES) {
			savePreferences();
			Toast.makeText(this, getString(R.string.main_savedSettings), Toast.LENGTH_SHORT).show();
			chooseAddress();
		} else if (intentSource != null) {
			try {
				intentSource.onActivityResult(requestCode, resultCode, data);
				intentSource = null;
			} catch (Exception ex) {
				DebugMessage.println(ex);
				intentSource = null;
			}
		}
	}

	/**
	 * The listener is unregistered first, so the writes below don't trigger
	 * onSharedPreferenceChanged.
	 */
	private void savePreferences() {
		getPref().unregisterOnSharedPreferenceChangeListener(this);
		SharedPreferences pref = getPref();
		SharedPreferences.Editor e = pref.edit();

		savePreference(pref, e, "autosync_preference", "extras_autosync", (isAutoSync()));
		savePreference(pref, e, "orientation_preference", "extras_orientation", (String.valueOf(getOrientation())));
		savePreference(pref, e, "fullscreen_preference", "extras_fullscreen", (isFullScreen()));

		e.commit();
	}

	/**
	 * The current value is stored under the app key only when it is non-empty and differs from the
	 * extras value; otherwise the app key is removed so the extras value or the default applies
	 * again. Example: with extras_autosync=true, current true removes autosync_preference, while
	 * current false stores false.
	 */
	private void savePreference(SharedPreferences pref, SharedPreferences.Editor e, String key, String extrasKey, Object val) {
		Object extrasVal = extrasKey == null ? null : pref.getAll().get(extrasKey);
		// if differs form extras, save to app pref, if same, remove saved
		if (val != null && (!(val instanceof String) || !((String) val).trim().equals("")) && (extrasVal == null || !extrasVal.equals(val))) {
			DebugMessage.println("Add '" + key + "=" + (!key.equals("password_preference") ? val : "*****") + "' to app pref");
			if (val instanceof String) {
				e.putString(key, (String) val);
			} else if (val instanceof Boolean) {
				e.putBoolean(key, ((Boolean) val).booleanValue());
			} else {
				throw new IllegalArgumentException("Class " + (val == null ? null : val.getClass()) + " not supported!");
			}
		} else {
			if (pref.contains(key)) {
				DebugMessage.println("Turning '" + key + "=" + (key.equals("password_preference") ? "*****" : val) + "' back to common pref");
				e.remove(key);
			} else {
				DebugMessage.println("Value '" + key + "=" + (key.equals("password_preference") ? "*****" : val) + "' the same as in common pref");
			}
		}
	}

	/**
	 * The user is asked about the network only for a manual sync. An auto-sync with no network
	 * falls back to the list, and a manual sync with no network leaves the current view.
	 */
	public void showSynchro(boolean autoSync) {
		if (isNetworkAvailableWithQuestion(!autoSync)) {
			setContentView(new SynchroView(this, autoSync));
		} else if (autoSync) {
			Toast.makeText(this, R.string.synchro_noConnectionTitle, Toast.LENGTH_SHORT).show();
			chooseAddress();
		}
	}

	public void showInfo() {
		setContentView(new InfoView(this));
	}

	@Override
	public void setContentView(View view) {
		contentView = view;
		super.setContentView(view);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (view instanceof InterviewView) {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}

			if (isStandalone() && view instanceof KioskView) {
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setIcon(R.drawable.ic_phone);
			} else if (isStandalone() && view instanceof TargetView) {
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setIcon(R.drawable.ic_phone);
			} else {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		menuFix();
	}

	public View getContentView() {
		return contentView;
	}

	@Override
	public void onBackPressed() {
		DebugMessage.println("backPressed " + getWindow().getDecorView().getClass().getName(), DebugMessage.MESSAGE);
		if (getContentView() instanceof InterviewView) {
			// in progress filling interview
		} else if (getContentView() instanceof SynchroView) {
			if (((SynchroView) getContentView()).cancel()) {
				chooseAddress();
			}
		} else if (getContentView() instanceof InfoView) {
			chooseAddress();
		} else if (getContentView() instanceof TargetView) {
			if (isStandalone()) {
				if (isKioskMode() && checkLoginData(false)) {
					final PasswordDialog pd = new PasswordDialog(this, getUsername());
					pd.setAction(pd.new ActionListener() {
						@Override
						public void action() {
							finish();
						}
					});
					pd.show();
				} else {
					close2Presses();
				}
			} else {
				finish();
			}
		} else if (getContentView() instanceof QuotaFrame) {
			chooseAddress();
		} else if (getContentView() instanceof DocumentsFrame) {
			chooseAddress();
		} else if (isKioskMode()) {
			DebugMessage.println("disable back in kiosk mode", DebugMessage.MESSAGE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The menu is cleared and rebuilt by the current view each time; views without a menu get an
	 * empty one.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (getContentView() instanceof TargetView) {
			return ((TargetView) getContentView()).onCreateOptionsMenu(menu);
		} else if (getContentView() instanceof InterviewView) {
			return ((InterviewView) getContentView()).onCreateOptionsMenu(menu);
		} else if (getContentView() instanceof KioskView) {
			return ((KioskView) getContentView()).onCreateOptionsMenu(menu);
		} else {
			return true;
		}
	}

	/**
	 * Views that build menus handle their own items; on the other views only home and backMenu
	 * act, as back presses.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		DebugMessage.println("onOptionsItemSelected " + item.getItemId() + " view=" + getContentView().getClass().getSimpleName());
		if (getContentView() instanceof TargetView) {
			return ((TargetView) getContentView()).onOptionsItemSelected(item);
		} else if (getContentView() instanceof InterviewView) {
			return ((InterviewView) getContentView()).onOptionsItemSelected(item);
		} else if (getContentView() instanceof KioskView) {
			return ((KioskView) getContentView()).onOptionsItemSelected(item);
		} else if (item.getItemId() == backMenu || item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return false;
		}
	}

	/** Count of interview files in the sent data directory */
	public int getSendDat() {
		return countIntFiles(getProjectDataSend());
	}

	/**
	 * Counts the interviews still waiting in "data"; getInterruptDat counts those in "data/int".
	 */
	public int getNoSendDat() {
		return countIntFiles(getProjectData());
	}

	public int getInterruptDat() {
		return countIntFiles(getProjectDataInt());
	}

	/**
	 * Counts entries ending in .dat or .dats; a missing directory or any error gives 0.
	 */
	private int countIntFiles(String intDir) {
		try {
			FileContent fc = new FileContent((Context) this);

			// open directory
			DocumentFile[] fl = fc.listDir(intDir, ".dat", ".dats");
			return fl != null ? fl.length : 0;
		} catch (Exception ex) {
			DebugMessage.println(ex);
		}
		return 0;
	}

	public boolean isTestMode() {
		return (boolean) getPreference("testmode_preference");
	}

	/**
	 * Commits synchronously; while the listener is registered, the change also updates the title
	 * through onSharedPreferenceChanged.
	 */
	public void setTestMode(boolean testMode) {
		SharedPreferences.Editor pref = getPref().edit();
		pref.putBoolean("testmode_preference", testMode);
		pref.commit();
	}

	public boolean isAutoSync() {
		return (boolean) getProp("autosync_preference", "extras_autosync");
	}

	public boolean isFullScreen() {
		return (boolean) getProp("fullscreen_preference", "extras_fullscreen");
	}

	/**
	 * The resolution order is app key, then extras key, then default. Example: autosync_preference
	 * absent and extras_autosync=false gives false. If the preferences object is null, the default
	 * is returned.
	 */
	private Object getProp(String key, String extrasKey) {
		SharedPreferences sp = getPref();
		if (sp != null) {
			Object dat = sp.getAll().get(key);
			Object extra = sp.getAll().get(extrasKey);
			DebugMessage.println(key + ":" + dat + ";" + extrasKey + ":" + extra + ";def:" + getParamDefValue(key));
			return dat != null ? dat : (extra != null ? extra : getParamDefValue(key));
		} else {
			DebugMessage.println("pref is null");
			return getParamDefValue(key);
		}
	}

	/**
	 * Orientation is stored as a String, as savePreference writes it, and parsed here; a
	 * non-numeric value throws NumberFormatException.
	 */
	public int getOrientation() {
		String orient = (String) getProp("orientation_preference", "extras_orientation");
		return Integer.parseInt(orient);
	}

	public boolean isKioskMode() {
		return (boolean) getPreference("kioskmode_preference");
	}

	public boolean isStandalone() {
		return (boolean) getPreference("standalone_preference");
	}

	public void setStandalone(boolean standalone) {
		SharedPreferences.Editor pref = getPref().edit();
		pref.putBoolean("standalone_preference", standalone);
		pref.commit();
	}

	/**
	 * The resource's styled text is turned into an HTML string so String.format can fill its
	 * placeholders, then it is parsed back into styled text. For example, "Sent <b>%d</b>" with 3
	 * gives a bold 3.
	 */
	public Spanned getHtml(int htmlRsrc, Object... args) {
		return Html.fromHtml(String.format(Html.toHtml(new SpannedString(getText(htmlRsrc))), args));
	}

	public String getProjectTitle() {
		return getProperties().getProperty("project.title");
	}

	public String getSurveryNumber() {
		return getProperties().getProperty("project.survey_number");
	}

	public String getProjectVersion() {
		return getProperties().getProperty("project.version");
	}

	/**
	 * Joins version and release as "version;release" when both are set, returns either one alone,
	 * or returns null when both are empty. Example: version "2" and release "b" give "2;b".
	 */
	public String getMobiVersion() {
		String release = getProperties().getProperty("mobi.release");
		String version = getProperties().getProperty("mobi.version");
		if (Utils.isEmpty(version) && Utils.isEmpty(release)) {
			return null;
		} else if (Utils.isEmpty(version)) {
			return release;
		} else if (Utils.isEmpty(release)) {
			return version;
		} else {
			return version + ";" + release;
		}
	}

	public String getProjectLang() {
		return getProperties().getProperty("project.language");
	}

	public String getProjectCompiled() {
		return getProperties().getProperty("project.compiled");
	}

	public double getImplVersion() {
		// A missing or unparsable value gives the fallback of 0 passed here.
		return Utils.StrToDouble(getProperties().getProperty("project.implVersion"), 0);
	}

	public boolean isPreviewMode() {
		return previewInnerId != null;

	}

	public boolean isCadasCapiMode() {
		return isCadasCapiMode;
	}

	public boolean isDynamicMode() {
		return isDynamieMode;
	}

	/**
	 * Sets previewInnerId as a side effect. The value "true" becomes an empty id, a value in
	 * single quotes loses them (so "'scr12'" becomes "scr12"), and any present value means
	 * preview. With no extra the id stays null and the result is false.
	 */
	private boolean isPreview() {
		boolean result = true;
		String projectId = null;
		try {
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("extras_preview")) {
				projectId = getIntent().getExtras().getCharSequence("extras_preview").toString();
				if (projectId.equals("true")) {
					projectId = "";
				}
				if (projectId.startsWith("'") && projectId.endsWith("'")) {
					projectId = projectId.substring(1, projectId.length() - 1);
				}
				DebugMessage.println("preview:" + projectId);
			}
		} catch (Exception ex) {
			DebugMessage.println(ex);
		}
		previewInnerId = projectId;
		return projectId == null ? false : result;
	}

	/**
	 * A restored instance always counts as an intent launch. Otherwise extras_auth must decrypt to
	 * the current time formatted as "yyyy.MM.dd HH:mm", so only a token made in the same minute
	 * passes, or extras_auto_run must be present. Any exception leaves the result false.
	 */
	private boolean isIntentLaunch(Bundle savedInstanceState) {
		boolean result = (savedInstanceState != null);
		if (!result) {
			try {
				if (getIntent().getExtras() == null) {
					return false;
				}

				if (getIntent().getExtras().containsKey("extras_auth")) {
					String authS = getIntent().getExtras().getCharSequence("extras_auth").toString();
					String auth = (new DesEncrypter("extras")).decrypt(authS);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
					String curr = sdf.format(System.currentTimeMillis());
					result = curr.equals(auth);
				} else if (getIntent().getExtras().containsKey("extras_auto_run")) {
					result = true;
				}
			} catch (Exception ex) {
				DebugMessage.println(ex);
			}
		}
		return result;
	}

	/**
	 * Backing flag for isDynamicMode; it starts false.
	 */
	private boolean isDynamieMode = false;

	/**
	 * A fresh Properties object is installed before loading, as UTF-8, and each key is logged. If
	 * opening the file fails, the earlier properties stay in place.
	 */
	protected void readProjectProperties() {
		InputStream in = null;
		InputStreamReader din = null;
		try {
			in = openProjectFile("project.properties");
			din = new InputStreamReader(in, "utf-8");
			setProperties(new Properties());
			getProperties().load(din);
			in.close();
			Enumeration<Object> keys = getProperties().keys();

			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				DebugMessage.println(key + "=" + getProperties().get(key), DebugMessage.MESSAGE);
			}
		} catch (Exception ex) {
			DebugMessage.println(ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					// ignore
				}
			}
			if (din != null) {
				try {
					din.close();
				} catch (IOException ex) {
					// ignore
				}
			}
		}
	}

	/**
	 * Loaded in onCreate from TargetXml and matched by name when addresses are filled from extras
	 * or clone properties.
	 */
	private IMSAddressField[] addressFields;
	private ClassLoader scriptClassLoader;

	public IMSAddressField[] getIMSAddressFields() {
		return addressFields;
	}

	public void setIMSAddressFields(IMSAddressField[] fields) {
		this.addressFields = fields;
	}

	public IMSAddressField getIMSAddressField(String fieldName) {
		return IMSAddressField.getAddressFieldForName(addressFields, fieldName);
	}

	/**
	 * Replaced for each interview; hideKeyboard falls back to its window token when no field is
	 * given.
	 */
	private InterviewView intView;

	public InterviewView getInterviewView() {
		return intView;
	}

	private AnswersStorage storage;

	public ProjectActivity() {
		super();
		// The answer storage is created once per activity instance and shared by every interview
		// it runs.
		This = this;
		storage = new AnswersStorage();
	}

	public AnswersStorage getStorage() {
		return storage;
	}

	/**
	 * In standalone mode, the server, user and password defaults come from the project.synchro
	 * properties when they are present; standalone and kiosk default to false, lastUpdate to "-",
	 * and other keys go to the base class.
	 */
	public Object getParamDefValue(String key) {

		if (key.equals("standalone_preference")) {
			return Boolean.FALSE;
		} else if (isStandalone() && key.equals("server_preference") && getProperties().containsKey("project.synchro")) {
			return getProperties().getProperty("project.synchro");
		} else if (isStandalone() && key.equals("username_preference") && getProperties().containsKey("project.synchroUser")) {
			return getProperties().getProperty("project.synchroUser");
		} else if (isStandalone() && key.equals("password_preference") && getProperties().containsKey("project.synchroPassword")) {
			return getProperties().getProperty("project.synchroPassword");
		} else if (key.equals("kioskmode_preference")) {
			return Boolean.FALSE;
		} else if (key.equals("lastUpdate")) {
			return "-";
		} else {
			return super.getParamDefValue(key);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		DebugMessage.println("key:" + key + "->" + sharedPreferences.getAll().get(key));
		if (key.equals("language_preference")) {
			String lang = getLanguage();
			Locale locale;
			if (lang == null || lang.equals("")) {
				// no language selected, keep the current locale
			} else {
				String country = null;
				if (lang.indexOf('_') != -1) {
					country = lang.substring(lang.indexOf('_') + 1);
					lang = lang.substring(0, lang.indexOf('_'));
				}
				if (country == null) {
					locale = new Locale(lang);
				} else {
					locale = new Locale(lang, country);
				}
				setProjectLocale(locale);
			}
		} else if (key.equals("testmode_preference")) {
			setTestTitle(isTestMode());
		} else if (key.equals("kioskmode_preference") || key.equals("fullscreen_preference") || key.equals("extras_fullscreen")) {
			if (isKioskMode() || isFullScreen()) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} else {
			super.onSharedPreferenceChanged(sharedPreferences, key);
		}
	}

	/**
	 * Only the test-mode label is coloured red; the project title appended after it keeps the
	 * default colour. Errors are only logged.
	 */
	private void setTestTitle(boolean test) {
		try {
			if (test) {
				String title = getString(R.string.main_testModeWindowTitle);
				SpannableStringBuilder ssb = new SpannableStringBuilder(title);
				ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(" - " + getProjectTitle());
				setTitle(ssb);
			} else {
				setTitle(getProjectTitle());
			}
		} catch (Exception ex) {
			DebugMessage.println(ex);
		}
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * These are relative folder names used with FileContent: "data" holds pending interviews,
	 * "data/int" interrupted and resume files, "data/test" test runs, and "trash" sent ones.
	 */
	public static String getProjectData() {
		return "data";
	}

	public static String getProjectDataInt() {
		return "data/int";
	}

	public static String getProjectDataTest() {
		return "data/test";
	}

	public static String getProjectDataSend() {
		return "trash";
	}

	public File getLocalFilesDir() {
		return new File(getExternalFilesDir(null), "attachments");
	}

	public void showKeyboard(final EditText text) {
		// Posted so it runs after the pending layout, when the field can take input; errors are
		// only logged.
		post(new Runnable() {
			public void run() {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(text, 0);
				} catch (Exception ex) {
					DebugMessage.println(ex);
				}
			}
		});
	}

	public void hideKeyboard(final EditText text) {
		post(new Runnable() {
			public void run() {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// With no field given, the interview view's window is used to hide the
					// keyboard.
					imm.hideSoftInputFromWindow(text != null ? text.getWindowToken() : intView.getWindowToken(), 0);
				} catch (Exception ex) {
					DebugMessage.println(ex);
				}
			}
		});
	}

	public boolean isKeyboardVisible() {
		return keyboardVisible;
	}

	/**
	 * The flag only stores what views report; this class does not detect keyboard changes itself.
	 */
	public void notifyKeyboardChange(boolean keyboardVisible) {
		this.keyboardVisible = keyboardVisible;
	}

	private Locale locale;

	/** Get locale from the user language setting or the first project language */
	public Locale getProjectLocale() {
		// Computed once and cached until setProjectLocale replaces it. The user language is used
		// first, otherwise the first entry of project.language. Example: "en_GB,de" gives
		// Locale("en", "GB"). With no language at all, the device default remains.
		if (locale == null) {
			locale = Locale.getDefault();
			String lang = getLanguage();

			if (lang.equals("")) {
				lang = getProjectLang();
			}
			if (Utils.isNotEmpty(lang)) {
				if (lang.indexOf(",") != -1) {
					lang = lang.substring(0, lang.indexOf(","));
				}
				String country = null;
				if (lang.indexOf('_') != -1) {
					country = lang.substring(lang.indexOf('_') + 1);
					lang = lang.substring(0, lang.indexOf('_'));
				}
				if (country == null) {
					locale = new Locale(lang);
				} else {
					locale = new Locale(lang, country);
				}
			}
		}
		return locale;
	}

	public void setProjectLocale(Locale locale) {
		DebugMessage.println("locale=" + locale, DebugMessage.MESSAGE);
		this.locale = locale;
	}

	/**
	 * Each comma-separated entry becomes a Locale. Example: "cs,en_US" gives [cs, en_US]. Errors
	 * are logged and leave the list as built so far.
	 */
	public Locale[] getProjectLocales() {
		ArrayList<Locale> locs = new ArrayList<Locale>();
		try {
			String lang = getProjectLang();
			if (lang != null) {
				ArrayList<String> projLocales = Utils.extractValues(lang, ",");
				for (int i = 0; i < projLocales.size(); i++) {
					lang = projLocales.get(i);
					String country = null;
					if (lang.indexOf('_') != -1) {
						country = lang.substring(lang.indexOf('_') + 1);
						lang = lang.substring(0, lang.indexOf('_'));
					}
					if (country == null) {
						locs.add(new Locale(lang));
					} else {
						locs.add(new Locale(lang, country));
					}
				}
			}
		} catch (Exception ex) {
			DebugMessage.println(ex);
		}
		return locs.toArray(new Locale[0]);
	}

	public void showQuotas() {
		setContentView(new QuotaFrame(this, false));
	}

	public void showDocuments() {
		setContentView(new DocumentsFrame(this, false));
	}

	public InputStream openAsset(String pathName) throws IOException {
		// Asset paths are plain relative names, so a "./" or ".\" prefix is dropped. Example:
		// "./img/a.png" becomes "img/a.png".
		if (pathName.startsWith("./") || pathName.startsWith(".\\")) {
			pathName = pathName.substring(2);
		}
		return getAssets().open(pathName);
	}

	public void setAsAction(MenuItem item, boolean left) {
		// Left items show in the action bar when there is room; the others have only the collapse
		// flag and stay in the overflow.
		if (left) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		} else {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
	}

	/**
	 * Set by setSequence to the count after the last top-level item.
	 */
	public int maxSequence = 0;

	/**
	 * Top-level items get consecutive numbers. A folder numbers its contents through its own
	 * setSequence, and the returned counter minus one, plus the loop's increment, becomes the next
	 * item's number. Example: S1 gets 0, folder F gets 1, and if F returns 4 the next item gets 4.
	 */
	private void setSequence() {
		int cnt = 0;
		for (int i = 0; i < itemList.size(); i++) {
			MDItem item = itemList.get(i);
			item.sequence = cnt;
			if (item instanceof MDFolder) {
				cnt = ((MDFolder) item).setSequence(cnt) - 1;
			}
			cnt++;
		}
		maxSequence = cnt;
	}

	/**
	 * Top-level screens, or any screen when the order is empty, use the stored number. Otherwise
	 * the count is rebuilt through the folders with the order applied. A folder signals that it
	 * contains the screen by returning a negative count, which is negated, so -5 gives 5. If the
	 * screen is not found, the stored number is returned.
	 */
	public int getSequence(MDItem screen, Hashtable<String, String> order) {
		if (screen.getParentId() == null) {
			return screen.sequence;
		} else {
			if (order.size() == 0) {
				return screen.sequence;
			} else {
				// screen inside a folder
				int cnt = 0;
				for (int i = 0; i < itemList.size(); i++) {
					MDItem item = itemList.get(i);
					if (item.getId().equals(screen.getId())) {
						return cnt;
					}

					if (item instanceof MDFolder) {
						cnt = ((MDFolder) item).getSequence(screen, cnt, order);
						if (cnt < 0) {
							DebugMessage.println("getSequence " + screen.getId() + " " + screen.sequence + " " + (-cnt), DebugMessage.MESSAGE);
							return -cnt;
						}
						cnt--;
					}
					cnt++;
				}
				return screen.sequence;
			}
		}
	}

	public ClassLoader getScriptClassLoader() {
		return scriptClassLoader;
	}

	public void setScriptClassLoader(ClassLoader scriptClassLoader) {
		this.scriptClassLoader = scriptClassLoader;
	}

	@Override
	protected void onStop() {
		DebugMessage.println("stop " + getProjectId(), DebugMessage.MESSAGE);
		super.onStop();
	}

	/**
	 * Set on each pause and read on resume to measure how long the interview was left.
	 */
	private Long pauseTimestamp = null;

	@Override
	protected void onPause() {
		DebugMessage.println("pause " + getProjectId(), DebugMessage.MESSAGE);
		pauseTimestamp = SystemClock.currentTimeMillis();
		super.onPause();
	}

	@Override
	protected void onResume() {
		DebugMessage.println("resume " + getProjectId(), DebugMessage.MESSAGE);
		super.onResume();
		// A break only counts when an interview exists. Breaks over 60000 ms are added to the
		// current screen: a 90 s pause is recorded, a 45 s pause is ignored.
		if (pauseTimestamp != null && getInterviewView() != null) {
			try {
				long currentTimestamp = SystemClock.currentTimeMillis();
				long breakTime = currentTimestamp - pauseTimestamp;
				Time bt = Utils.getTime(breakTime);
				DebugMessage.println("breakTime " + Utils.timeToString(breakTime), DebugMessage.MESSAGE);

				if (breakTime > 60000) {
					ScreenForm sf = getInterviewView().getMainForm();
					getStorage().addBreakTime(sf.getScreen(), bt);
				}
			} catch (Exception ex) {
				DebugMessage.println(ex);
			}
		}
	}
}
