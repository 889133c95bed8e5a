/*
 * Text preference that trims surrounding whitespace from any value Utils.isNotEmpty accepts before
 * storing it.
 */
package ims.mobile.common.pref;

import android.content.Context;
import android.preference.EditTextPreference;

import ims.mobile.common.Utils;

public class TrimmedEditTextPreference extends EditTextPreference {

	public TrimmedEditTextPreference(Context context) {
		super(context);
	}

	@Override
	@Deprecated
	public void setText(String text) {
		super.setText(Utils.isNotEmpty(text)? text.trim() : text);
	}

}
