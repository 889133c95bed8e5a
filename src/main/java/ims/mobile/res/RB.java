/*
 * Fills numbered placeholders such as $0 and $1 in a template with positional parameters; the
 * fixed-arity overloads wrap their arguments in an array for the array version.
 */
package ims.mobile.res;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;

// replaces $0, $1, ... in a template with the given parameters
public class RB {

	public RB() {
	}

	public String get(String template, String p1) {
		return get(template, new String[]{p1});
	}

	public String get(String template, String p1, String p2) {
		return get(template, new String[]{p1, p2});
	}

	public String get(String template, String p1, String p2, String p3) {
		return get(template, new String[]{p1, p2, p3});
	}

	public String get(String template, String p1, String p2, String p3, String p4) {
		return get(template, new String[]{p1, p2, p3, p4});
	}

	public String get(String templateFromRES, String[] parms) {
		try {
			String c = "";
			RE r = new RE("\\$([0-9]+)");
			int i = 0;
			// Each match appends the literal text before it and resumes after the placeholder;
			// e.g. "Hi $0 and $2" with {"Ann"} gives "Hi Ann and $2".
			while (r.match(templateFromRES, i)) {
				c += templateFromRES.substring(i, r.getParenStart(0));
				i = r.getParenEnd(0);

				// parameter index
				int ins = Integer.parseInt(r.getParen(1));
				if (ins >= parms.length) {
					c = c + r.getParen(0); // no such parameter, keep the placeholder
				} else {
					c = c + parms[ins];
				}
			}
			return c + templateFromRES.substring(i);
		}
		catch(Exception e) {
			DebugMessage.println(e);
			return templateFromRES;
		}
	}
}
