package ims.mobile.script;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.ctrls.ScreenForm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The variable store for script part. Global store.
 */
public class GlobalsImpl {

	// local variables per screen
	private static LinkedHashMap<String, Vars4Screen> screenVars = new LinkedHashMap<String, Vars4Screen>();

	private static class Vars4Screen {
		public Hashtable<String, Object> vars = new Hashtable<String, Object>();
	}

	/**
	 * Null means the defaults are rebuilt on the next getInitGlobals call.
	 */
	private static Hashtable<String, Object> initGlobals;

	// public variables per quest
	private static LinkedHashMap<String, Globals4Quest> questGlobals = new LinkedHashMap<String, Globals4Quest>();

	private static class Globals4Quest {
		public Hashtable<String, Object> vars = new Hashtable<String, Object>();
	}

	/**
	 * For "language", the value must match ([a-z]+)_([A-Z]+), as in "en_EN", and it sets the
	 * project locale. An empty value is not stored at all. A non-matching value throws before
	 * anything is stored.
	 */
	public static void putGlobal(ScreenForm cas, String questId, String varName, Object varValue) {
		if (varName.equalsIgnoreCase("language")) {
			// Language: en_EN
			RE r = new RE("([a-z]+)_([A-Z]+)");
			if (varValue.equals("")) {
				return; // empty language is not stored
			}
			if (r.match(String.valueOf(varValue))) {
				Locale lc = new Locale(r.getParen(1), r.getParen(2));
				if (cas != null) cas.getProjectActivity().setProjectLocale(lc);

			} else {
				throw new IllegalStateException("Invalid language " + varValue);
			}
		}

		// collect public
		getQuestGlobals(questId).vars.put(varName.toLowerCase(), varValue);
		// also to content, with pub_ prefix
		putGlobal2Content(cas, "pub_" + questId + "_" + varName, varValue);
	}

	public static void remGlobals(ScreenForm cas, String questId) {
		Object o = questGlobals.remove(questId);

		if (o != null) {
			DebugMessage.println("remove " + questId + " public variables " + o, DebugMessage.MESSAGE);
		}
	}

	/**
	 * Without a form, only the variable store is updated.
	 */
	private static void putGlobal2Content(ScreenForm cas, String key, Object val) {
		if (cas != null) {
			cas.getSetScreen().content.put(key.toLowerCase(), val);
		}
	}

	// put VAR as local var in screen
	public static void putVar(String screenId, String p_varName, Object varValue) {
		// Screen-local and lowercased. This overload writes no content entry.
		getScreenVars(screenId).vars.put(p_varName.toLowerCase(), varValue);
	}

	// putvar from screen and also put to content
	public static void putVar(ScreenForm cas, String p_varName, Object varValue) {
		getScreenVars(cas.getScreenId()).vars.put(p_varName.toLowerCase(), varValue);
		// The content key is "var_" + screenId + "_" + name, lowercased.
		putGlobal2Content(cas, "var_" + cas.getScreenId() + "_" + p_varName, varValue);
	}

	/**
	 * Get var from the given screen
	 * 
	 * @param screenId
	 * @param varName
	 * @return
	 */
	public static Object getVar(String screenId, String varName) {
		return getScreenVars(screenId).vars.get(varName.toLowerCase());
	}

	/**
	 * Get public global, from all quests
	 * 
	 * @param varName
	 * @return
	 */
	public static Object getPub(String varName) {
		// Rebuilds the merged table on every call. Quest values override defaults, and later
		// quests override earlier ones.
		return getAllGlobals().get(varName.toLowerCase());
	}

	/**
	 * Clears all variables.
	 */
	public static void clear() {
		if(initGlobals != null) {
			// Empties the existing table in place, so references returned earlier by
			// getInitGlobals see it empty. remVars only drops the reference.
			initGlobals.clear();
		}
		if(screenVars != null) {
			screenVars.clear();
		}
		if(questGlobals != null) {
			questGlobals.clear();
		}

		initGlobals = null;
	}

	/**
	 * Returns the live table, not a copy, so callers' changes persist until clear or remVars.
	 */
	public static Hashtable<String, Object> getInitGlobals() {
		if(initGlobals == null) {
			// only put default values
			initGlobals = new Hashtable<String, Object>();
			initGlobals.put("user_name", "");
			initGlobals.put("user_id", "");
			initGlobals.put("host", "");
			initGlobals.put("user_street", "?");
			initGlobals.put("user_house", "?");
			initGlobals.put("user_local", "?");
			initGlobals.put("user_post", "?");
			initGlobals.put("user_city", "?");
			initGlobals.put("user_province", "?");
			initGlobals.put("user_firstname", "?");
			initGlobals.put("user_lastname", "?");
			initGlobals.put("user_nip", "?");
			initGlobals.put("user_bank", "?");
			initGlobals.put("user_email", "?");
			initGlobals.put("user_comment", "?");
			initGlobals.put("user_phone", "?");
			initGlobals.put("user_mobile", "?");
			initGlobals.put("language", "en_EN");
			initGlobals.put("interview_progress", 0);

			// Application Version
			initGlobals.put("app_version", 0.0);
		}
		return initGlobals;
	}

	/**
	 * Local vars of a screen, created on first use
	 * 
	 * @param screenId
	 * @return
	 */
	public static Vars4Screen getScreenVars(String screenId) {
		// Also creates the entry on a read, so getVar on an unknown screen registers an empty
		// store.
		Vars4Screen i = screenVars.get(screenId);

		if (i == null) {
			i = new Vars4Screen();
			screenVars.put(screenId, i);
		}
		return i;
	}

	/**
	 * Public vars of a quest, created on first use
	 */
	public static Globals4Quest getQuestGlobals(String questId) {

		// Removing and reinserting moves this quest to the end of insertion order, so the quest
		// written most recently wins name clashes when globals are merged.
		Globals4Quest q = questGlobals.remove(questId);

		if (q == null) {
			q = new Globals4Quest();
		}

		// move to end
		questGlobals.put(questId, q);

		return q;
	}

	/**
	 * Return all quest globals
	 */
	public static Hashtable<String, Object> getQuestGlobals() {
		Hashtable<String, Object> vars2 = new Hashtable<String, Object>();
		// Uses get, not the reordering getQuestGlobals(String). Reordering the map during this
		// iteration would throw ConcurrentModificationException.
		for (Iterator<String> i = questGlobals.keySet().iterator(); i.hasNext();) {
			String questId = i.next();
			Globals4Quest vars = questGlobals.get(questId);
			DebugMessage.println(questId + " globals " + vars.vars, DebugMessage.MESSAGE);
			putAll(vars2, vars.vars);
		}
		return vars2;
	}

	/**
	 * Initial globals, overridden by quest globals
	 */
	public static Hashtable<String, Object> getAllGlobals() {
		Hashtable<String, Object> vars2 = new Hashtable<String, Object>();
		// Defaults go in first so quest values replace them, e.g. a stored "language".
		putAll(vars2, getInitGlobals());
		putAll(vars2, getQuestGlobals());
		return vars2;
	}

	private static void putAll(Hashtable<String, Object> allGlobal, Hashtable<String, Object> hash) {
		for (Enumeration<String> e = hash.keys(); e.hasMoreElements();) {
			String val = e.nextElement();
			allGlobal.put(val, hash.get(val));
		}
	}
	
	/**
	 * All constants in one place
	 **/
	public static Hashtable<String, Object> getConst() {
		// create new cause we can manipulate
		final Hashtable<String, Object> vars2 = new Hashtable<String, Object>();

		// control status
		vars2.put("target", String.valueOf(0));
		// Together with target, status codes run "0" to "5" and are strings, not numbers. A new
		// table is built on each call, so callers may change it.
		vars2.put("completed", String.valueOf(1));
		vars2.put("interrupted", String.valueOf(2));

		vars2.put("progress", String.valueOf(3));
		vars2.put("appointment", String.valueOf(4));
		vars2.put("remain", String.valueOf(5));
		
		vars2.put("language", "en_EN");
		
		vars2.put("virtual", Boolean.FALSE);
		vars2.put("papi", Boolean.FALSE);
		
		vars2.put("cati", Boolean.FALSE);
		vars2.put("capi", Boolean.FALSE);
		vars2.put("cawi", Boolean.FALSE);
		vars2.put("mobi", Boolean.TRUE);
		vars2.put("casi", Boolean.FALSE);
		vars2.put("ivr", Boolean.FALSE);
		vars2.put("sms", Boolean.FALSE);

		vars2.put("mode", "MOBI");
		
		return vars2;
	}

	/**
	 * Return vars of the screen and the constants
	 * 
	 * @return
	 */
	public static Hashtable<String, Object> getVars(String screenId) {
		// create new cause we can manipulate
		Hashtable<String, Object> vars2 = new Hashtable<String, Object>();
		putAll(vars2, getScreenVars(screenId).vars);
		// Constants are added after screen vars, so a local var with a constant's name, such as
		// "mode", is hidden in the result.
		putAll(vars2, getConst());
		
		return vars2;
	}

	/**
	 * Execute reset for vars
	 */
	public static void remVars() {
		// Dropping the reference leaves any previously returned initGlobals table intact, unlike
		// clear.
		initGlobals = null;
		screenVars.clear();
		questGlobals.clear();
	}
}
