package ims.mobile.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Various utility methods that make Java RegEx easier to use.
 */
public class RE {
	/**
	 * Flag for case independent matching.
	 */
	public static final int MATCH_CASEINDEPENDENT = 2;

	Pattern pattern;

	/**
	 * Holds the matcher from the last match call. The paren getters read it, so they need a
	 * successful match first; otherwise Matcher throws IllegalStateException.
	 */
	Matcher matcher;

	public RE(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	/**
	 * mode takes Pattern flags; MATCH_CASEINDEPENDENT (2) has the same value as
	 * Pattern.CASE_INSENSITIVE.
	 */
	public RE(String pattern, int mode) {
		this.pattern = Pattern.compile(pattern, mode);
	}

	/**
	 * @return whether there is a match against input
	 */
	public boolean match(String input) {
		matcher = this.pattern.matcher(input);
		return matcher.find();
	}

	/**
	 * @return whether there is a match against input starting at startpos
	 */
	public boolean match(String input, int startpos) {
		matcher = this.pattern.matcher(input);
		// find(startpos) resets the matcher and searches from startpos onward.
		return matcher.find(startpos);
	}

	/**
	 * @return matched paren subpattern with index i (0 = whole match)
	 */
	public String getParen(int i) {
		return matcher.group(i);
	}

	/**
	 * @return start pos of matched paren subpattern with index i (0 = whole match)
	 */
	public int getParenStart(int i) {
		return matcher.start(i);
	}

	/**
	 * @return end pos of matched paren subpattern with index i (0 = whole match)
	 */
	public int getParenEnd(int i) {
		return matcher.end(i);
	}

	/**
	 * @return number of paren subpatterns, including the whole pattern
	 */
	public int getParenCount() {
		return 1 + matcher.groupCount();
	}
}
