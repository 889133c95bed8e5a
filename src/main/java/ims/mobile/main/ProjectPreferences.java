/*
 * Works out, for one ProjectActivity, whether each interview button (Prev, Next, Documents, Add
 * interviewed, Break, End, Progress, Quotas) is shown, and where target points come from. Most
 * getters check the activity's modes in a fixed order: preview, kiosk or standalone first give
 * fixed answers. Dynamic mode then reads a "synchro."-prefixed property through getProperty. Any
 * other case reads the activity's SharedPreferences, with a per-key default and a fixed fallback
 * when getPref returns null. readFromIntent copies the launching Intent's extras into those same
 * preferences, so getters see intent-supplied values only after it has committed them.
 */
package ims.mobile.main;

import android.content.SharedPreferences;
import android.os.Bundle;

import ims.mobile.common.DebugMessage;
import ims.mobile.quest.MDQuota;

public class ProjectPreferences
{
    /*
     * General Preferences
     */
    public static final String KEY_TARGET_SOURCE = "targetPointsSource";

    /**
     * Each key is used both as a SharedPreferences key and, behind the "synchro." prefix, as a
     * dynamic-mode property name.
     */
    public static final String KEY_SHOW_PREV = "isShowPrev";
    public static final String KEY_SHOW_NEXT = "isShowNext";
    public static final String KEY_SHOW_DOC = "isShowDoc";
    public static final String KEY_ADD_INTERVIEWED = "isAddInterviewed";

    public static final String KEY_SHOW_PROGRESS = "isShowProgress";
    public static final String KEY_SHOW_BREAK = "isShowBreak";
    public static final String KEY_SHOW_END = "isShowEnd";

    /*
     * Quotas Preferences
     */
    public static final String KEY_SHOW_QUOTA = "isShowQuota";
    /**
     * Within this class, this key is read only by isFilterQuota, and KEY_SHOW_QUOTA only by
     * isShowQuotaForProject.
     */
    public static final String KEY_FILTER_QUOTA = "isFilterQuota";

    /**
     * Method getting property from project preferences - show Prev button.
     */
    public static boolean isShowPrev(ProjectActivity pa)
    {
        // Preview and standalone are checked before dynamic mode, so they show Prev whatever the
        // synchro property says.
        if (pa.isPreviewMode()) return true;
        if (pa.isStandalone()) return true;
        if (pa.isDynamicMode())
        {
            // Only the exact, case-sensitive string "true" enables the button; a missing property
            // falls back to "false" and hides it.
            return pa.getProperty("synchro." + KEY_SHOW_PREV, "false").equals("true");
        }
        else
        {
            SharedPreferences pref = pa.getPref();
            if (pref != null)
            {
                // The false default here affects only the log text; the real default on the next
                // line is true, so an absent key shows the button.
                DebugMessage.println("ShowPrev:" + (pref.contains(KEY_SHOW_PREV) ? "contains -> " + pref.getBoolean(KEY_SHOW_PREV, false) : "none"));
                return pref.getBoolean(KEY_SHOW_PREV, true);
            }
            else
            {
                DebugMessage.println("pref is null");
                // With no preferences at all the button is shown.
                return true;
            }
        }
    }

    /**
     * Method getting property from project preferences - show Next button.
     */
    public static boolean isShowNext(ProjectActivity pa)
    {
        // Same order and defaults as isShowPrev: preview and standalone always show Next.
        if (pa.isPreviewMode()) return true;
        if (pa.isStandalone()) return true;
        if (pa.isDynamicMode())
        {
            return pa.getProperty("synchro." + KEY_SHOW_NEXT, "false").equals("true");
        }
        else
        {
            SharedPreferences pref = pa.getPref();
            if (pref != null)
            {
                DebugMessage.println("ShowNext:" + (pref.contains(KEY_SHOW_NEXT) ? "contains -> " + pref.getBoolean(KEY_SHOW_NEXT, false) : "none"));
                // An absent key shows Next, matching the true fallback when there are no
                // preferences.
                return pref.getBoolean(KEY_SHOW_NEXT, true);
            }
            else
            {
                DebugMessage.println("pref is null");
                return true;
            }
        }
    }

    /**
     * Method getting property from project preferences - show Documents button.
     */
    public static boolean isShowDoc(ProjectActivity pa)
    {
        // Dynamic mode is decided before the documents folder is looked at, so it can show the
        // button even with no bundled documents.
        if (pa.isDynamicMode())
        {
            return pa.getProperty("synchro." + KEY_SHOW_DOC, "false").equals("true");
        }
        else
        {
            int docLen;
            try
            {
                // Counts the entries in the "documents" asset folder; if listing fails, the
                // exception is logged and the button is hidden.
                docLen = pa.getAssets().list("documents").length;
            }
            catch (Exception e)
            {
                DebugMessage.println(e);
                return false;
            }
            // This check comes before the standalone check, so an empty documents folder hides the
            // button even in standalone mode.
            if (docLen == 0) return false;
            if (pa.isStandalone()) return true;
            SharedPreferences pref = pa.getPref();
            if (pref != null)
            {
                DebugMessage.println("ShowDoc:" + (pref.contains(KEY_SHOW_DOC) ? "contains -> " + pref.getBoolean(KEY_SHOW_DOC, true) : "none"));
                // The default is true here, so the log and the result agree when the key is
                // absent.
                return pref.getBoolean(KEY_SHOW_DOC, true);
            }
            else
            {
                DebugMessage.println("pref is null");
                return true;
            }
        }
    }

    /**
     * Method getting property from project preferences - show "Add interviewed" button.
     */
    public static boolean isAddInterviewed(ProjectActivity pa)
    {
        // Unlike Prev and Next there is no preview check, so preview mode follows the dynamic or
        // preference rules below.
        if (pa.isStandalone()) return true;
        if (pa.isDynamicMode())
        {
            return pa.getProperty("synchro." + KEY_ADD_INTERVIEWED, "false").equals("true");
        }
        else
        {
            SharedPreferences pref = pa.getPref();
            if (pref != null)
            {
                DebugMessage.println("AddInterviewed:" + (pref.contains(KEY_ADD_INTERVIEWED) ? "contains -> " + pref.getBoolean(KEY_ADD_INTERVIEWED, false) : "none"));
                // Default false: the button appears only when the preference is explicitly true.
                return pref.getBoolean(KEY_ADD_INTERVIEWED, false);
            }
            else
            {
                DebugMessage.println("pref is null");
                return false;
            }
        }
    }

    /**
     * Method getting property from project preferences - Show "Break Interview" button.
     */
    public static boolean isShowBreak(ProjectActivity pa)
    {
        // The order matters: preview wins over kiosk, so a preview in kiosk mode still shows
        // Break, while kiosk and standalone hide it.
        if (pa.isPreviewMode()) return true;
        if (pa.isKioskMode()) return false;
        if (pa.isStandalone()) return false;
        if (pa.isDynamicMode())
        {
            return pa.getProperty("synchro." + KEY_SHOW_BREAK, "false").equals("true");
        }
        else
        {
            SharedPreferences pref = pa.getPref();
            if (pref != null)
            {
                DebugMessage.println("ShowBreak:" + (pref.contains(KEY_SHOW_BREAK) ? "contains -> " + pref.getBoolean(KEY_SHOW_BREAK, false) : "none"));
                // Default false, and also false when there are no preferences.
                return pref.getBoolean(KEY_SHOW_BREAK, false);
            }
            else
            {
                DebugMessage.println("pref is null");
                return false;
            }
        }
    }

    /**
     * Method getting property from project preferences - Show "End Interview" button.
     */
    public static boolean isShowEnd(ProjectActivity pa)
    {
        // Preview hides End, although it shows Prev, Next, Break and Progress; standalone shows
        // it.
        if (pa.isPreviewMode()) return false;
        if (pa.isStandalone()) return true;
        if (pa.isDynamicMode())
        {
            return pa.getProperty("synchro." + KEY_SHOW_END, "false").equals("true");
        }
        else
        {
            SharedPreferences pref = pa.getPref();
            if (pref != null)
            {
                DebugMessage.println("ShowEnd:" + (pref.contains(KEY_SHOW_END) ? "contains -> " + pref.getBoolean(KEY_SHOW_END, false) : "none"));
                // Default false when the key is absent.
                return pref.getBoolean(KEY_SHOW_END, false);
            }
            else
            {
                DebugMessage.println("pref is null");
                return false;
            }
        }
    }

    /**
     * Method getting property from project preferences - Show "Quotas" button.
     */
    public static boolean isShowQuota(ProjectActivity pa)
    {
        // Counts the quotas whose own isShowQuota(pa) is true; the getShowQuota value is only
        // logged.
        MDQuota[] quotas = pa.getQuotas();
        int count = 0;
        for (MDQuota q : quotas)
        {
            DebugMessage.println("count:" + count + " show:" + q.getShowQuota() + " quota:" + q.getTitle());
            if (q.isShowQuota(pa)) count++;
        }
        // With no visible quota the button is hidden in every mode; otherwise kiosk hides it and
        // every remaining case returns true.
        if (count == 0) return false;
        if (pa.isKioskMode()) return false;
        if (pa.isStandalone()) return true;
        return true;
    }

    /**
     * Method getting global property from project preferences - Show "Quotas" button.
     */
    @Deprecated
	public static boolean isShowQuotaForProject(ProjectActivity pa)
    {
        // Reads only the preference, with no mode checks; absent key or missing preferences give
        // false.
        SharedPreferences pref = pa.getPref();
        if (pref != null)
        {
            DebugMessage.println("ShowQuota:" + (pref.contains(KEY_SHOW_QUOTA) ? "contains -> " + pref.getBoolean(KEY_SHOW_QUOTA, false) : "none"));
            return pref.getBoolean(KEY_SHOW_QUOTA, false);
        }
        else
        {
            DebugMessage.println("pref is null");
            return false;
        }
    }

    /**
     * Method getting property from project local preferences - Activate filter quotas.
     */
    @Deprecated
	public static boolean isFilterQuota(ProjectActivity pa)
    {
        // Filtering needs the quota button to be visible and kiosk mode to be off before the
        // preference is consulted.
        if (!isShowQuota(pa)) return false;
        if (pa.isKioskMode()) return false; // no filtering in kiosk mode
        SharedPreferences pref = pa.getPref();
        if (pref != null)
        {
            DebugMessage.println("FilterQuota:" + (pref.contains(KEY_FILTER_QUOTA) ? "contains -> " + pref.getBoolean(KEY_FILTER_QUOTA, false) : "none"));
            return pref.getBoolean(KEY_FILTER_QUOTA, false);
        }
        else
        {
            DebugMessage.println("pref is null");
            return false;
        }
    }

    /**
     * Method getting property from project preferences - target points source (projectDB or recordDB).
     */
    public static boolean isTargetRecord(ProjectActivity pa)
    {
        if (pa.isDynamicMode())
        {
            // Only the first character counts: a value starting with 'R' (e.g. "R" or "Record")
            // selects record-based targets, while the default "P" gives false.
            return pa.getProperty("synchro." + ProjectPreferences.KEY_TARGET_SOURCE, "P").charAt(0) == 'R';
        }
        else
        {
            SharedPreferences pref = pa.getPref();
            if (pref != null)
            {
                // The null default here makes the log show the raw stored string; the lookup below
                // falls back to "P".
                DebugMessage.println("TargetSource:" + (pref.contains(ProjectPreferences.KEY_TARGET_SOURCE) ? "contains -> " + pref.getString(ProjectPreferences.KEY_TARGET_SOURCE, null) : "none"));
                return pref.getString(ProjectPreferences.KEY_TARGET_SOURCE, "P").charAt(0) == 'R';
            }
            else
            {
                DebugMessage.println("pref is null");
                return false;
            }
        }
    }

    /**
     * Always returns false.
     */
    public static boolean isNoCloneRecord(ProjectActivity pa)
    {
        // Ignores pa and its preferences completely.
        DebugMessage.println("pref is null");
        return false;
    }

    /**
     * Method Show Progress against targets
     */
    public static boolean isShowProgress(ProjectActivity pa)
    {
        // Preview and standalone show progress before dynamic mode is consulted.
        if (pa.isPreviewMode()) return true; 
        if (pa.isStandalone()) return true;
        if (pa.isDynamicMode())
        {
            return pa.getProperty("synchro." + KEY_SHOW_PROGRESS, "false").equals("true");
        }
        else
        {
            SharedPreferences pref = pa.getPref();
            if (pref != null)
            {
                DebugMessage.println("ShowProgress:" + (pref.contains(KEY_SHOW_PROGRESS) ? "contains -> " + pref.getBoolean(KEY_SHOW_PROGRESS, false) : "none"));
                // Default false when the key is absent.
                return pref.getBoolean(KEY_SHOW_PROGRESS, false);
            }
            else
            {
                DebugMessage.println("pref is null");
                return false;
            }
        }
    }

    /**
     * Reads the literal key "send_interrupted" with no mode checks; an absent key and missing
     * preferences both give true.
     */
    public static boolean isSendInterrupted(ProjectActivity pa)
    {
        SharedPreferences pref = pa.getPref();
        if (pref != null)
        {
            DebugMessage.println("TargetSource:" + (pref.contains("send_interrupted") ? "contains -> " + pref.getBoolean("send_interrupted", true) : "none"));
            return pref.getBoolean("send_interrupted", true);
        }
        else
        {
            DebugMessage.println("pref is null");
            return true;
        }
    }

    /**
     * Reading system properties from the Intent passed to the Activity.
     */
    public static void readFromIntent(ProjectActivity pa)
    {
        // Requires getPref to return non-null, since edit() is called on it without a check.
        SharedPreferences pref = pa.getPref();
        SharedPreferences.Editor edit = pref.edit();

        // The activity listens only for the span of this method, so it is notified of the keys
        // that change when commit runs at the end.
        pref.registerOnSharedPreferenceChangeListener(pa);

        Bundle extras = pa.getIntent().getExtras();
        // A missing extras bundle is treated as empty, so the checks below still run and the edit
        // is still committed.
        if (extras == null) extras = new Bundle();
        for (String s : extras.keySet())
        {
            Object data = extras.get(s);
            // The password_preference value is masked in the log.
            DebugMessage.println(s + "->" + (s.equals("password_preference") ? "*****" : data));
            // Only Boolean, String, Float, Integer and Long extras are copied under their own key;
            // any other type is logged as an exception and skipped.
            if (data instanceof Boolean)
            {
                edit.putBoolean(s, (Boolean) data);
            }
            else if (data instanceof String)
            {
                edit.putString(s, (String) data);
            }
            else if (data instanceof Float)
            {
                edit.putFloat(s, (Float) data);
            }
            else if (data instanceof Integer)
            {
                edit.putInt(s, (Integer) data);
            }
            else if (data instanceof Long)
            {
                edit.putLong(s, (Long) data);
            }
            else
            {
                DebugMessage.println(new Exception("Property (" + s + ") class unsupported - " + data.getClass().toString()));
            }
        }
        // reset when the same as the generic
        checkProperties(pref, edit, extras, "autosync_preference", "extras_autosync");
        // Each call compares an app preference with its "extras_" counterpart, as for autosync
        // above.
        checkProperties(pref, edit, extras, "orientation_preference", "extras_orientation");
        checkProperties(pref, edit, extras, "fullscreen_preference", "extras_fullscreen");

        // extras_test is stored under a different key, testmode_preference; Bundle.getBoolean
        // gives false if the value is not a boolean.
        if (extras.containsKey("extras_test"))
        {
            edit.putBoolean("testmode_preference", extras.getBoolean("extras_test"));
        }

        // commit applies every put and remove in one synchronous write before the listener is
        // removed.
        edit.commit();
        pref.unregisterOnSharedPreferenceChangeListener(pa);
    }


    /**
     * Removes pref_name from the edit when its stored value equals the extras value. For example,
     * stored "land" with extras "land" is removed, while "land" with "port" is kept. Types must
     * match too: Boolean true does not equal String "true". getAll returns committed values only,
     * so puts still pending in edit from the copy loop are not seen. Any exception is logged and
     * leaves the edit unchanged.
     */
    private static void checkProperties(SharedPreferences pref, SharedPreferences.Editor edit, Bundle extras, String pref_name, String extras_name)
    {
        try
        {
            Object a = pref.getAll().get(pref_name);
            Object b = extras.get(extras_name);
            // The masking applies only when pref_name is password_preference.
            boolean secret = pref_name.equals("password_preference");
            DebugMessage.println(pref_name + ":" + (secret ? "*****" : a) + ";" + extras_name + ":" + (secret ? "*****" : b));
            if (a != null && a.equals(b))
            {
                DebugMessage.println("Turning '" + pref_name + "=" + (pref_name.equals("password_preference") ? "*****" : b) + "' back to common pref");
                edit.remove(pref_name);
            }
            else
            {
                DebugMessage.println("App pref '" + pref_name + "=" + (pref_name.equals("password_preference") ? "*****" : a) + "' no change");
            }
        }
        catch (Exception e)
        {
            DebugMessage.println(e);
        }
    }
}
