/*
 * An input filter that lowercases typed or pasted text as it enters an editable field. It copies
 * any spans from the source onto the lowercased copy, so styling survives the change.
 */
package ims.mobile.common;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class InputFilterLowerCase implements InputFilter {

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		for (int i = start; i < end; i++) {
			if (Character.isUpperCase(source.charAt(i))) {
				char[] v = new char[end - start];
				TextUtils.getChars(source, start, end, v, 0);
				String s = new String(v).toLowerCase();

				if (source instanceof Spanned) {
					SpannableString sp = new SpannableString(s);
					TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
					return sp;
				} else {
					return s;
				}
			}
		}
		// Returning null tells Android to accept the original input unchanged, which happens when
		// the source has no uppercase character.
		return null;
	}

}
