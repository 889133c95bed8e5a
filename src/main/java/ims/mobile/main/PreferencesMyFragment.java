/*
 * Builds the settings screen in code rather than from XML. The standalone flag, read from the
 * default shared preferences, decides whether a login category (user name, password, server,
 * secure connection) and a debug checkbox are added. A general category holds test mode, an
 * optional language list, auto sync, kiosk mode and full screen. A GUI category holds screen
 * orientation. Once the hierarchy is installed, onCreate links full screen to kiosk mode so that
 * one disables the other.
 */
package ims.mobile.main;

import android.content.SharedPreferences;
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
import ims.mobile.common.DebugMessage;
import ims.mobile.common.InputFilterLowerCase;
import ims.mobile.common.pref.PasswordEditTextPreference;
import ims.mobile.common.pref.TrimmedEditTextPreference;

import java.util.Locale;

public class PreferencesMyFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hierarchy is rebuilt each time the fragment is created, so it reflects the
        // standalone flag and project locales at that moment.
        setPreferenceScreen(createPreferenceHierarchy());
        // This is set after the screen is attached so both keys are in the hierarchy. Together
        // with setDisableDependentsState(true) on kiosk mode, full screen is disabled while kiosk
        // mode is checked.
        getPreferenceScreen().findPreference("fullscreen_preference").setDependency("kioskmode_preference");
    }

    /**
     * Returns false when the key is unset. No code in this fragment writes this key, so it only
     * decides which entries get built.
     */
    public boolean isStandalone() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sp.getBoolean("standalone_preference", false);
    }

    private PreferenceScreen createPreferenceHierarchy() {

        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        boolean isStandalone = isStandalone();

        // Without standalone mode the login keys get no UI on this screen.
        if (isStandalone) {
            {
                // Inline preferences
                PreferenceCategory inlineCategory = new PreferenceCategory(getActivity());
                inlineCategory.setTitle(getString(R.string.pref_loginParam));
                root.addPreference(inlineCategory);

                {

                    TrimmedEditTextPreference userNamePref = new TrimmedEditTextPreference(getActivity());
                    userNamePref.setDialogTitle(getString(R.string.pref_userName));
                    // Each key is the name its value is stored under in the shared preferences
                    // that this fragment's preference manager uses.
                    userNamePref.setKey("username_preference");
                    userNamePref.setTitle(getString(R.string.pref_userName));
                    userNamePref.setSummary(getString(R.string.pref_userNameDesc));
                    // setSingleLine keeps the user name to one line, so Enter cannot add a line
                    // break.
                    userNamePref.getEditText().setSingleLine();
                    inlineCategory.addPreference(userNamePref);
                }
                {

                    PasswordEditTextPreference passwordPref = new PasswordEditTextPreference(getActivity());
                    passwordPref.setDialogTitle(getString(R.string.pref_password));
                    passwordPref.setKey("password_preference");
                    passwordPref.setTitle(getString(R.string.pref_password));
                    passwordPref.setSummary(getString(R.string.pref_passwordDesc));
                    passwordPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    inlineCategory.addPreference(passwordPref);
                }
                {
                    TrimmedEditTextPreference serverPref = new TrimmedEditTextPreference(getActivity());
                    serverPref.setDialogTitle(getString(R.string.pref_synchroServer));
                    serverPref.setKey("server_preference");
                    serverPref.setTitle(getString(R.string.pref_synchroServer));
                    serverPref.setSummary(getString(R.string.pref_synchroServerDesc));
                    // setFilters replaces any filters already on the field, leaving
                    // InputFilterLowerCase as the only one.
                    serverPref.getEditText().setFilters(new InputFilter[]{new InputFilterLowerCase()});

                    serverPref.getEditText().setSingleLine();
                    inlineCategory.addPreference(serverPref);
                }

                {
                    CheckBoxPreference securePref = new CheckBoxPreference(getActivity());
                    securePref.setKey("secure_preference");
                    securePref.setTitle(getString(R.string.pref_secure));
                    securePref.setSummary(getString(R.string.pref_secureDesc));
                    inlineCategory.addPreference(securePref);
                }

            }
        }

        {
            // Inline preferences
            PreferenceCategory inlineCategory = new PreferenceCategory(getActivity());
            inlineCategory.setTitle(getString(R.string.pref_settings));
            root.addPreference(inlineCategory);


            {

                CheckBoxPreference testMode = new CheckBoxPreference(getActivity());
                testMode.setKey("testmode_preference");
                testMode.setTitle(getString(R.string.pref_testMode));
                testMode.setSummary(getString(R.string.pref_testModeDesc));
                inlineCategory.addPreference(testMode);

            }

            // Language choices come from the running ProjectActivity through the static This. With
            // no activity the array is empty and the language list is left out.
            try {
                Locale[] locales;
                if (ProjectActivity.This == null) {
                    locales = new Locale[0];
                } else {
                    locales = ProjectActivity.This.getProjectLocales();
                }

                if (locales.length > 0) {
                    String[] entries = new String[locales.length];
                    String[] entryValues = new String[locales.length];
                    // The two arrays pair up by index. An entry shows a locale's display name, and
                    // its value stores Locale.toString(); for example, a locale made from pl and
                    // PL stores pl_PL.
                    for (int i = 0; i < locales.length; i++) {
                        entries[i] = locales[i].getDisplayName();
                        entryValues[i] = locales[i].toString();
                    }

                    {
                        ListPreference languagePref = new ListPreference(getActivity());
                        languagePref.setDialogTitle(getString(R.string.pref_defLang));
                        languagePref.setKey("language_preference");
                        languagePref.setTitle(getString(R.string.pref_defLang));
                        languagePref.setSummary(getString(R.string.pref_defLangDesc));
                        languagePref.setEntries(entries);
                        languagePref.setEntryValues(entryValues);
                        inlineCategory.addPreference(languagePref);
                    }
                }
            } catch (Exception e) {
                DebugMessage.println(e);
            }

            {
                CheckBoxPreference testMode = new CheckBoxPreference(getActivity());
                // The variable name testMode is reused here, but this checkbox stores
                // autosync_preference.
                testMode.setKey("autosync_preference");
                testMode.setTitle(getString(R.string.pref_autoSync));
                testMode.setSummary(getString(R.string.pref_autoSyncDesc));
                inlineCategory.addPreference(testMode);

            }
            // The debug checkbox is offered only in standalone mode.
            if (isStandalone()) {
                {
                    CheckBoxPreference testMode = new CheckBoxPreference(getActivity());
                    testMode.setKey("debug_preference");
                    testMode.setTitle(getString(R.string.pref_debug));
                    testMode.setSummary(getString(R.string.pref_debugDesc));
                    inlineCategory.addPreference(testMode);
                }
            }

            {
                CheckBoxPreference kioskMode = new CheckBoxPreference(getActivity());
                kioskMode.setKey("kioskmode_preference");
                kioskMode.setTitle(getString(R.string.pref_kioskMode));
                kioskMode.setSummary(getString(R.string.pref_kioskModeDesc));
                // With true here, dependents are disabled when this box is checked rather than
                // when it is unchecked.
                kioskMode.setDisableDependentsState(true);
                inlineCategory.addPreference(kioskMode);
            }
            {
                CheckBoxPreference fullScreenMode = new CheckBoxPreference(getActivity());
                // This key must stay fullscreen_preference, because onCreate looks it up by that
                // string to attach the dependency.
                fullScreenMode.setKey("fullscreen_preference");
                fullScreenMode.setTitle(getString(R.string.pref_fullScreen));
                fullScreenMode.setSummary(getString(R.string.pref_fullScreenDesc));
                inlineCategory.addPreference(fullScreenMode);
            }
        }

        {
            // Inline preferences
            PreferenceCategory inlineCategory = new PreferenceCategory(getActivity());
            inlineCategory.setTitle(getString(R.string.pref_gui));
            root.addPreference(inlineCategory);

            // The screen orientation choice. The two arrays
            // pair up by index, so they must keep the same length and order.
            ListPreference orientationPref = new ListPreference(getActivity());
            orientationPref.setDialogTitle(getString(R.string.pref_orientation));
            orientationPref.setKey("orientation_preference");
            orientationPref.setTitle(getString(R.string.pref_orientation));
            orientationPref.setSummary(getString(R.string.pref_orientationDesc));
            orientationPref.setEntries(R.array.orientationEnries);
            orientationPref.setEntryValues(R.array.orientationValues);
            inlineCategory.addPreference(orientationPref);


        }

        // The root comes back unattached. onCreate installs it with setPreferenceScreen before
        // looking up any preference in it.
        return root;
    }
}
