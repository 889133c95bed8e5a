/*
 * Converts between a tagged multilingual string and an ordered map from language code to text.
 * Each language's text sits between an <LC.code> and a </LC.code> marker, with codes such as "en"
 * or "de_at". Untagged text maps to a single entry under DEFAULT_LANG. hashMapToXml reverses the
 * process and gives plain text back for a single default or null-keyed entry. getTextForLocale
 * picks the exact locale, then the default language, then the first entry.
 */
package ims.mobile.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class LangTextParser {
	public static Locale DEFAULT_LANG = Locale.ENGLISH;

	/**
	 * Builds a Locale from the map's first key in iteration order, splitting at the first '_' into
	 * language and country. For example, "de_at" becomes Locale("de", "at"). An empty map gives
	 * null.
	 */
	public static Locale getDefault(HashMap<String, String> hm) {
		String key, country = null;
		int pos =-1;
		Iterator<String> iterator = hm.keySet().iterator();
		if (!iterator.hasNext())
			return null;
		key = iterator.next();
		if ((pos = key.indexOf('_')) != -1) {
			country = key.substring(pos + 1);
			key = key.substring(0, pos);
		}
		return (country == null) ? new Locale(key) : new Locale(key, country);
	}

	public static HashMap<String, String> xmlToHashMap(String str) {
		// A LinkedHashMap keeps languages in the order they appear, which getDefault and
		// hashMapToXml rely on.
		HashMap<String, String> hm = new LinkedHashMap<String, String>();
		try {
			String lang, tag;
			int pos = 0;
			RE re = new RE("<LC\\.([a-z]{2,2}(_[a-z]{2,2})?)>", RE.MATCH_CASEINDEPENDENT);
			if (!re.match(str)) {
				hm.put(DEFAULT_LANG.toString(), str);
				return hm;
			}
			while (re.match(str, pos)) {
				lang = re.getParen(1);
				tag = "</LC." + lang + ">";
				// The closing tag is searched from just after the language code. The +1 in the
				// next line skips the '>' of the opening tag. If no closing tag exists, indexOf
				// returns -1 and substring throws. The catch then adds the whole string under the
				// default key, next to any pairs already stored.
				pos = str.indexOf(tag, re.getParenEnd(1));
				hm.put(lang, str.substring(re.getParenEnd(1) + 1, pos));
				pos += tag.length();
			}
			return hm;
		} catch (Exception e) {
			DebugMessage.println(e.getMessage() + " " + str, DebugMessage.WARNING);
			hm.put(DEFAULT_LANG.toString(), str);
			return hm;
		}
	}

	public static String hashMapToXml(HashMap<String, String> hm) {
		// A single entry with a null key, or one under the default language, is returned untagged,
		// so plain English text round-trips as plain text. For example, {en: "Hi"} gives "Hi",
		// while {en: "Hi", de: "Hallo"} gives "<LC.en>Hi</LC.en><LC.de>Hallo</LC.de>".
		if (hm.size() == 1 && hm.keySet().iterator().next() == null)
			return hm.values().iterator().next().toString();
		if (hm.size() == 1 && hm.keySet().iterator().next().equals(DEFAULT_LANG.toString()))
			return hm.values().iterator().next().toString();
		StringBuffer sb = new StringBuffer();
		for (String key : hm.keySet()) {
			if (key == null)
				continue;
			sb.append("<LC." + key + ">" + hm.get(key) + "</LC." + key + ">");
		}
		return sb.toString();
	}

	public static String getTextForLocale(HashMap<String, String> list, Locale loc) {
		String key = (loc == null) ? null : loc.toString();
		String s = list.get(key);
		if (s != null)
			return s;
		if (list.containsKey(DEFAULT_LANG.toString()))
			return list.get(DEFAULT_LANG.toString());
		// On an empty map this last fallback throws NoSuchElementException.
		return list.values().iterator().next();
	}

	public static String getTextForLocale(String str, Locale loc) {
		return getTextForLocale(LangTextParser.xmlToHashMap(str), loc);
	}

}
