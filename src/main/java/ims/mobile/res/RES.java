package ims.mobile.res;

import ims.mobile.common.DebugMessage;
import ims.mobile.main.CadasActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class RES {

	// Application RES
	private static CadasActivity ca;
	/**
	 * Shared formatter used by every parameterised lookup.
	 */
	public static final RB currRES = new RB();
	
	/**
	 * Only the first call takes effect. It must happen before any get, because the lookup
	 * dereferences ca.
	 */
	public static void setCadasActivity(CadasActivity newCa) {
		if (ca != null) {
			return; // you can only set it once
		}
		DebugMessage.println("set " + newCa.getClass().getName(), DebugMessage.MESSAGE);
		ca = newCa;
	}

	/**
	 * Get a translation (no parameters).
	 * 
	 * @param templateName Name of the template key.
	 * @return Translated string.
	 */
	public static String get(String templateName) {
		String result = getStringFromRES(templateName);

		// resource not found: we return just the key, without translation
		if (result == null) {
			return templateName;
		}
		return result;
	}

	/**
	 * Get a translation (1 parameter).
	 * 
	 * @param templateName Name of the template key.
	 * @param p1 Parameter #1.
	 * @return Translated string.
	 */
	public static String get(String templateName, String p1) {
		return get(templateName, new String[]{p1});
	}

	/**
	 * Get a translation (2 parameters).
	 * 
	 * @param templateName Name of the template key.
	 * @param p1 Parameter #1.
	 * @param p2 Parameter #2.
	 * @return Translated string.
	 */
	public static String get(String templateName, String p1, String p2) {
		return get(templateName, new String[]{p1, p2});
	}

	/**
	 * Get a translation (3 parameters).
	 * 
	 * @param templateName Name of the template key.
	 * @param p1 Parameter #1.
	 * @param p2 Parameter #2.
	 * @param p3 Parameter #3.
	 * @return Translated string.
	 */
	public static String get(String templateName, String p1, String p2, String p3) {
		return get(templateName, new String[]{p1, p2, p3});
	}

	/**
	 * Get a translation (4 parameters).
	 * 
	 * @param templateName Name of the template key.
	 * @param p1 Parameter #1.
	 * @param p2 Parameter #2.
	 * @param p3 Parameter #3.
	 * @param p4 Parameter #4.
	 * @return Translated string.
	 */
	public static String get(String templateName, String p1, String p2, String p3, String p4) {
		return get(templateName, new String[]{p1, p2, p3, p4});
	}

	/**
	 * Get a translation (array of parameters).
	 * 
	 * @param templateName Name of the template key.
	 * @param parms Array of parameters.
	 * @return Translated string.
	 */
	public static String get(String templateName, String[] parms) {
		String result = getStringFromRES(templateName);

		// resource not found: we return the key and the parameters, without translation
		if (result == null) {
			// A missing key with parameters still shows them, e.g. "greet" with {"a", "b"} gives
			// "greet;[a, b]". A null array gives just the key.
			return templateName + (parms == null ? "" : ";" + new ArrayList(Arrays.asList(parms)));
		}

		// $n placeholders are filled only in strings found as resources. A missing key never goes
		// through RB.
		return currRES.get(result, parms);
	}

	/**
	 * The argument is a string resource name looked up in the activity's own package.
	 * getIdentifier returns 0 when no resource has that name, and this method reports that as
	 * null.
	 */
	private static String getStringFromRES(String language) {
		int id = ca.getResources().getIdentifier(language, "string", ca.getPackageName());

		if (id == 0) {
			DebugMessage.println("Translate not found: " + language, DebugMessage.WARNING);
			return null;
		}
		return ca.getString(id);
	}
}
