/*
 * Password preference whose field shows an eye icon on the right; tapping the icon switches the
 * input type between 129 and 145, and closing the dialog returns the field to 129. Stored text is
 * trimmed. When the dialog opens, a field equal to the value stored under password_preference is
 * cleared.
 */
package ims.mobile.common.pref;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.EditTextPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import ims.mobile.capi.R;
import ims.mobile.common.Utils;

public class PasswordEditTextPreference extends EditTextPreference {

	public PasswordEditTextPreference(Context context) {
		super(context);

		init();

		getEditText().setTypeface(Typeface.DEFAULT);
	}

	private void init() {
		
		resetVisibility(getEditText());
		
		// tapping the right-hand drawable toggles password visibility
		getEditText().setOnTouchListener((v, event) -> {
		// The tap counts only on finger lift and only when x falls within the right compound
		// drawable's width, measured from the field's right edge; such a tap is consumed.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (event.getX() >= (getEditText().getWidth() - getEditText().getCompoundDrawables()[2]
					.getBounds().width())) {
				togglePasswordVisibility();
				return true;
			}
		}
		return false;
		});
	}

	private void togglePasswordVisibility() {
		EditText editText = getEditText();
	
		// Input type 129 is the hidden state; any other type is treated as shown and goes back to
		// hidden.
		if (editText.getInputType() == 129) {
			editText.setInputType(145);
			editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_off, 0);
	
			getEditText().setTypeface(Typeface.DEFAULT);
		} else {
			resetVisibility(getEditText());
		}
	
		// Puts the cursor back at the end of the text after the type change.
		editText.setSelection(editText.length());
	}

	@Override
	public void setText(String text) {
		// Values that Utils.isNotEmpty accepts are stored trimmed; other values pass through
		// unchanged.
		super.setText(Utils.isNotEmpty(text) ? text.trim() : text);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		resetVisibility(getEditText());
	}
	
	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		super.onAddEditTextToDialogView(dialogView, editText);

		// If the key is absent, the default string is compared, so the field is cleared only when
		// it shows the exact stored value.
		String storedValue = getSharedPreferences().getString("password_preference", "NOT FOUND");
		String currentTextValue = String.valueOf(getEditText().getText());

		getEditText().setTypeface(Typeface.DEFAULT);

		if (storedValue.equals(currentTextValue)) {
			getEditText().setText("");
		}
	}
	
    /**
     * Hidden state: input type 129 with the open-eye icon; every path that changes the input type
     * also resets the default typeface.
     */
    private void resetVisibility(EditText editText) {
        editText.setInputType(129);
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
        getEditText().setTypeface(Typeface.DEFAULT);
    }
}
