/*
 * Builds the settings screen in code, in three categories: login data, general settings and
 * display. Every entry writes to the private "ims.mobile" preferences under the same keys that
 * MgmtActivity reads and pre-fills in setDefaultPreferences, so a renamed key must change in both
 * places. The file name and mode are set on the manager before the screen is created, so every
 * entry binds to that file.
 */
package ims.mobile.mgmt.main;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;

import ims.mobile.capi.R;
import ims.mobile.common.InputFilterLowerCase;
import ims.mobile.common.pref.PasswordEditTextPreference;
import ims.mobile.common.pref.TrimmedEditTextPreference;

/**
 * Simple fragment extension to create preferences at runtime
 */
public class PreferencesMyFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final PreferenceManager manager = getPreferenceManager();
		// Matches MgmtActivity.getPref; without it the manager's default preferences file would be
		// used and MgmtActivity would not see the edits.
		manager.setSharedPreferencesName("ims.mobile");
		manager.setSharedPreferencesMode(Context.MODE_PRIVATE);

		setPreferenceScreen(createPreferenceHierarchy());
	}

	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

		PreferenceCategory idCat = new PreferenceCategory(getActivity());
		idCat.setTitle(getString(R.string.pref_loginParam));
		root.addPreference(idCat);
		// Username edittext preference
		TrimmedEditTextPreference username = new TrimmedEditTextPreference(getActivity());
		username.setDialogTitle(getString(R.string.pref_userName));
		username.setKey("username_preference");
		username.setTitle(getString(R.string.pref_userName));
		username.setSummary(getString(R.string.pref_userNameDesc));
		// A single line lets Enter finish the entry instead of adding a line break to the user
		// name.
		username.getEditText().setSingleLine();
		idCat.addPreference(username);
		// Password edittext preference
		PasswordEditTextPreference password = new PasswordEditTextPreference(getActivity());
		password.setDialogTitle(getString(R.string.pref_password));
		password.setKey("password_preference");
		password.setTitle(getString(R.string.pref_password));
		password.setSummary(getString(R.string.pref_passwordDesc));
		// Masks the typed characters as a password.
		password.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Set after the input type so that the field keeps the default font rather than the one
		// the password variation brings.
		password.getEditText().setTypeface(Typeface.DEFAULT);
		idCat.addPreference(password);
		// Server edittext preference
		TrimmedEditTextPreference server = new TrimmedEditTextPreference(getActivity());
		server.setDialogTitle(getString(R.string.pref_synchroServer));
		server.setKey("server_preference");
		server.setTitle(getString(R.string.pref_synchroServer));
		server.setSummary(getString(R.string.pref_synchroServerDesc));
		server.getEditText().setFilters(new InputFilter[]{new InputFilterLowerCase()});
		server.getEditText().setSingleLine();
		idCat.addPreference(server);
		// Secure connection checkbox
		CheckBoxPreference secure = new CheckBoxPreference(getActivity());
		// A change to this key makes MgmtActivity.onSharedPreferenceChanged clear all WebView
		// cookies.
		secure.setKey("secure_preference");
		secure.setTitle(getString(R.string.pref_secure));
		secure.setSummary(getString(R.string.pref_secureDesc));
		// Checked until the user changes it.
		secure.setDefaultValue(true);
		idCat.addPreference(secure);
		// Remember checkbox
		CheckBoxPreference remember = new CheckBoxPreference(getActivity());
		// When set, MgmtActivity.loginDialog skips the login dialog and goes straight to the menu
		// or synchronisation.
		remember.setKey("remember_preference");
		remember.setTitle(getString(R.string.pref_remember));
		remember.setSummary(getString(R.string.pref_rememberDesc));
		secure.setDefaultValue(true);
		idCat.addPreference(remember);

		// Configs
		PreferenceCategory sttgCat = new PreferenceCategory(getActivity());
		sttgCat.setTitle(getString(R.string.pref_settings));
		root.addPreference(sttgCat);
		// Autosync checkbox
		CheckBoxPreference autosync = new CheckBoxPreference(getActivity());
		autosync.setKey("autosync_preference");
		autosync.setTitle(getString(R.string.pref_autoSync));
		autosync.setSummary(getString(R.string.pref_autoSyncDesc));
		sttgCat.addPreference(autosync);
		// Debug checkbox
		CheckBoxPreference debug = new CheckBoxPreference(getActivity());
		// Read through isDebug when MgmtActivity starts, where it turns on file logging if storage
		// can be written.
		debug.setKey("debug_preference");
		debug.setTitle(getString(R.string.pref_debug));
		debug.setSummary(getString(R.string.pref_debugDesc));
		sttgCat.addPreference(debug);
		// Full screen checkbox
		CheckBoxPreference fullscreen = new CheckBoxPreference(getActivity());
		fullscreen.setKey("fullscreen_preference");
		fullscreen.setTitle(getString(R.string.pref_fullScreen));
		fullscreen.setSummary(getString(R.string.pref_fullScreenDesc));
		sttgCat.addPreference(fullscreen);

		PreferenceCategory guiCat = new PreferenceCategory(getActivity());
		guiCat.setTitle(getString(R.string.pref_gui));
		root.addPreference(guiCat);
		// Orientation list preference
		ListPreference orientation = new ListPreference(getActivity());
		orientation.setDialogTitle(getString(R.string.pref_orientation));
		// ListPreference stores its value as a string, matching setDefaultPreferences, which
		// writes String.valueOf(getOrientation()) under this key.
		orientation.setKey("orientation_preference");
		orientation.setTitle(getString(R.string.pref_orientation));
		orientation.setSummary(getString(R.string.pref_orientationDesc));
		// Entries are the labels shown and entry values are what gets stored, matched by position,
		// so both arrays need the same length and order.
		orientation.setEntries(R.array.orientationEnries);
		orientation.setEntryValues(R.array.orientationValues);
		guiCat.addPreference(orientation);

		return root;
	}
}
