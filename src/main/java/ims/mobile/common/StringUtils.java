package ims.mobile.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A collection of String Utilities.
 * 
 */
public class StringUtils {
	/**
	 * <p>
	 * Checks if a String is empty (after trimming) or null.
	 * </p>
	 * 
	 * @param s
	 *            String to check
	 * 
	 * @return <code>true</code> if the String is null or empty else
	 *         <code>false</code>
	 */
	public static boolean isEmpty(String s) {
		// Whitespace-only strings count as empty too.
		if (s == null)
			return true;

		if (s.trim().length() == 0)
			return true;

		return false;

	}

	/**
	 * <p>
	 * Checks if a String is not empty and not null.
	 * </p>
	 * 
	 * @param s
	 *            String to check
	 * 
	 * @return <code>true</code> if the String is not empty and not null and
	 *         <code>false</code> otherwise
	 */
	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String killNull(String str) {
		return killNull(str, "");
	}

	/**
	 * Kills null Strings - converts null strings to the default string.
	 * 
	 * @param str  original string
	 * @param def  default string
	 * 
	 * @return  converted string
	 */
	public static String killNull(String str, String def) {
		if (str == null)
			return def;

		return str;
	}

	/**
	 * Convert String Array to String.
	 * 
	 * @param arr
	 *            String[]
	 * @param separator
	 *            String
	 */
	public static String arrayToStr(String[] arr, String separator) {
		String str = "";
		for (int i = 0; i < arr.length; i++) {
			// The separator also follows the last element: {"a","b"} with "," gives "a,b,".
			str += arr[i] + separator;
		}
		return str;
	}

	/**
	 * Convert String Array to String.
	 * 
	 * @param arr
	 *            String[]
	 * @param separator
	 *            String
	 */
	public static String arrayToStr2(String[] arr, String separator) {
		String str = "";
		for (int i = 0; i < arr.length; i++) {
			// Unlike arrayToStr, no separator follows the last element: {"a","b"} gives "a,b".
			if (i == (arr.length - 1))
				str += arr[i];
			else
				str += arr[i] + separator;
		}
		return str;
	}

	/**
	 * Convert String to String Array.
	 * 
	 * @param str
	 *            String
	 * @param delimiter
	 *            String
	 */
	public static Vector<String> strToArray(String str, String delimiter) {
		return strToArray(str, delimiter, false);
	}

	/**
	 * Convert String to String Array.
	 * 
	 * @param str
	 *            String
	 * @param delimiter
	 *            String
	 * @param trim
	 *            boolean   trim each element in Vector. 
	 * 
	 */
	public static Vector<String> strToArray(String str, String delimiter, boolean trim) {
		// Each character of delimiter is a separator on its own, and empty tokens are dropped:
		// "a,,b" with "," gives [a, b].
		StringTokenizer tokenizer = new StringTokenizer(str, delimiter);
		String obj = null;
		Vector<String> v = new Vector<String>();
		while (tokenizer.hasMoreTokens()) {
			obj = (String) tokenizer.nextElement();
			if (trim && obj != null) {
				obj = obj.trim();
			}
			v.add(obj);
		}
		return v;
	}

	public static void replace(StringBuffer text, String repl, String with) {
		if (text == null || repl == null || with == null)
			throw new NullPointerException();

		int index = text.indexOf(repl);
		while (index != -1) {
			text.replace(index, index + repl.length(), with);
			// The search resumes after the inserted text, so a replacement that contains repl is
			// not replaced again.
			index = text.indexOf(repl, index + with.length());
		}
	}

	/**
	 * Search necessary part of String and replace them with specified text.
	 * 
	 * @param text  text to search
	 * @param repl  part of text to replace
	 * @param with  text to place instead of part
	 * 
	 * @return replaced text
	 */
	public static String replace(String text, String repl, String with) {
		if (text == null || repl == null || with == null)
			throw new NullPointerException();

		int index = text.indexOf(repl);
		if (index == -1)
			return text;

		StringBuffer buf = new StringBuffer();
		int pos = 0;
		do {
			buf.append(text.substring(pos, index));
			buf.append(with);
			pos = index + repl.length();
			// Matches do not overlap and are taken left to right: "aaa" with "aa" replaced by "b"
			// gives "ba".
			index = text.indexOf(repl, index + repl.length());
		} while (index != -1);

		buf.append(text.substring(pos, text.length()));
		return buf.toString();
	}

	public static Object makeAnonymous(Object val) {
		if (val == null)
			return null;

		// Boolean values are blanked entirely, since makeAnonymous("") returns "".
		if (val instanceof Boolean)
			return makeAnonymous("");
		if (val instanceof Object[])
			return makeAnonymous(new ArrayList(Arrays.asList((Object[]) val)).toString());
		return makeAnonymous(String.valueOf(val));
	}

	public static String makeAnonymous(String val) {
		if (val == null)
			return null;
		if (val.trim().length() == 0)
			return "";
		// Strings of length 1-5 become "..." and lengths 6-9 keep only the first and last
		// character: "abcdefg" becomes "a...g".
		if (val.length() < 6)
			return "...";
		if (val.length() < 10)
			return val.substring(0, 1) + "..." + val.substring(val.length() - 1);

		StringBuffer buf = new StringBuffer();
		int i = 0;
		// From length 10 on, every sixth character is kept with "..." between them, and the last
		// character is added if it was not already taken: "abcdefghijkl" becomes "a...g...l".
		for (; i < val.length(); i += 6) {
			if (i > 0)
				buf.append("...");
			buf.append(val.charAt(i));
		}

		if ((i - 6) < (val.length() - 1))
			buf.append("..." + val.charAt(val.length() - 1));

		return buf.toString();
	}

	/**
	 * Cut String if it exceeds max size and add "..." to it.
	 *
	 * @param str
	 *            Original String.
	 * @param maxSize
	 *            Int - max size for result string.
	 *
	 * @return Transformed string.
	 */
	public static String cutTooLong(String str, int maxSize) {
		return cutTooLong(str, maxSize, "...");
	}

	/**
	 * Cut String if it exceeds max size and add the ending to it.
	 *
	 * @param str
	 *            Original String.
	 * @param maxSize
	 *            Int - max size for result string.
	 * @param ending
	 *            String - ending for incomplete string, e.g. "...".
	 *
	 * @return Transformed string.
	 */
	public static String cutTooLong(String str, int maxSize, String ending) {
		if (str == null) return null;
		if (ending == null) ending = "";

		int endLen = ending.length();
		if (endLen > maxSize) throw new IllegalArgumentException("Ending longer than max length!");

		// The result never exceeds maxSize: "abcdefgh" with maxSize 5 gives "ab...".
		return (str.length() > maxSize ? (str.substring(0, maxSize - endLen) + ending) : str);
	}
}
