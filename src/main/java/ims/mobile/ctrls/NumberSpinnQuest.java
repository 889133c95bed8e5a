/*
 * Replaces the numeric text field with spinning pickers while the question is active: one picker
 * for the integer part and, when round is positive, a dot label and a second picker for the
 * decimals. activeAction copies the field text into the pickers and hides the field.
 * inactiveAction copies the picker value back and shows the field again, and each picker change
 * also rewrites the field text. The integer picker's range comes from min and max, or from digits
 * when a bound is missing.
 */
package ims.mobile.ctrls;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

import androidx.appcompat.widget.AppCompatTextView;

import ims.mobile.capi.R;
import ims.mobile.common.Utils;
import ims.mobile.common.ctrls.NumberPickerEx;
import ims.mobile.quest.MDQuestion;

public class NumberSpinnQuest extends NumberQuest implements NumberPicker.OnValueChangeListener {
	private final static boolean COUNT_MINUS_SIGN = true;
	protected NumberPickerEx pickerMain;
	private NumberPicker pickerRound;
	private TextView dot;

	public NumberSpinnQuest(ScreenForm screen, MDQuestion keycode) {
		super(screen, keycode);
		setOrientation(LinearLayout.HORIZONTAL);
	}
	
	@Override
	public void initGUI() {
		super.initGUI();
		pickerMain = new NumberPickerEx(getProjectActivity());
		// Bounds are cut to integers by intValue, e.g. min -2.5 gives -2. Without bounds, digits 3
		// gives -99 to 999, leaving a character for the minus sign.
		pickerMain.setMinValue(getMin() == null ? getMinByLenght(getDigits()) : getMin().intValue());
		pickerMain.setMaxValue(getMax() == null ? getMaxByLenght(getDigits()) : getMax().intValue());
		pickerMain.setWrapSelectorWheel(false);
		pickerMain.setOnValueChangedListener(this);
		pickerMain.setFocusableInTouchMode(true);
		addView(pickerMain);
		if (getRound() > 0) {
			dot = new AppCompatTextView(getProjectActivity());
			dot.setText(".");
			dot.setGravity(Gravity.CENTER);
			addView(dot);
			pickerRound = new NumberPicker(getProjectActivity());
			pickerRound.setMinValue(0);
			// The decimal picker spans 0 to round nines, e.g. 0 to 99 for round 2, and wraps so
			// that scrolling past either end carries into the integer picker.
			pickerRound.setMaxValue(getMaxByLenght(getRound()));
			pickerRound.setWrapSelectorWheel(true);
            pickerRound.setOnValueChangedListener(this);
			addView(pickerRound);
		}
		// The pickers stay hidden until activeAction, and the text field shows the value
		// meanwhile.
		showPickers(false);
	}
	
	@Override
	protected int getIcon() {
		return R.drawable.spinn;
	}

	private void showPickers(boolean show) {
		pickerMain.setVisibility(show ? View.VISIBLE : View.GONE);
		if (getRound() > 0) {
			dot.setVisibility(show ? View.VISIBLE : View.GONE);
			pickerRound.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setPickersValue(String value) {
		// Only a dot splits the value; text holding a comma goes to StrToInt whole.
		int j = value.indexOf(".");
		if (j == -1) {
			pickerMain.setValue(Utils.StrToInt(value, 0));
		}
		else {
			pickerMain.setValue(Utils.StrToInt(value.substring(0,j), 0));
			String decimals = value.substring(j + 1);
			// The decimal picker counts in units of the last place: with round 2, ".5" is 50.
			while (decimals.length() < getRound())
				decimals += "0";
			pickerRound.setValue(Utils.StrToInt(decimals, 0));
		}		
	}
	
	private String getPickersValue() {
		StringBuilder value = new StringBuilder(String.valueOf(pickerMain.getValueEx()));
		// Decimals are zero-padded to round places: picker value 5 with round 2 gives ".05".
		if (getRound() > 0)
			value.append('.').append(String.format(Locale.ROOT, "%0" + getRound() + "d", pickerRound.getValue()));
		return value.toString();
	}
	
	private int getMinByLenght(int digits) {
		// The negative bound has one digit fewer, since the minus sign takes one place: digits 3
		// gives -99.
		return -getMaxByLenght(digits - 1);
	}
	
	private int getMaxByLenght(int digits) {
		String maxVal = "";
		for (int i=0;i<digits;i++)
			maxVal+= "9";
		return Utils.StrToInt(maxVal, 0);
	}

	@Override
	protected void activeAction() {
		showPickers(true);
		pickerMain.requestFocus();
		text.setVisibility(View.GONE);
		setPickersValue(text.getText().toString());
	}

	@Override
	protected void inactiveAction() {
		showPickers(false);
		text.setVisibility(View.VISIBLE);
		text.setText(getPickersValue());
	}

	@Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// scroll zaokrouhleni cislo
		if (picker == pickerRound) {
			int maxOldVal = picker.getMaxValue();
			int minOldVal = picker.getMinValue();
			// Wrapping forward (e.g. 99 to 0) carries one into the integer picker. Once that
			// picker reaches its maximum, the decimal picker is pinned to 0, so the value cannot
			// pass the maximum, e.g. 999.00.
			if ((oldVal == maxOldVal) && (newVal == minOldVal)) {
				pickerMain.setValue(pickerMain.getValueEx() + 1);
				if (pickerMain.getValueEx() == pickerMain.getMaxValue())
					pickerRound.setMaxValue(0);
			}
			// Wrapping backward (e.g. 0 to 99) borrows one from the integer part.
			if ((oldVal == minOldVal) && (newVal == maxOldVal))
				pickerMain.setValue(pickerMain.getValueEx() - 1);
		}
		//Main picker
		if ((picker == pickerMain) && (pickerRound != null)) {
			int maxOldVal = picker.getMaxValue();
			// At the integer maximum only zero decimals remain possible; leaving it restores the
			// full decimal range.
			if (newVal == maxOldVal)
				pickerRound.setMaxValue(0);
			else
				pickerRound.setMaxValue(getMaxByLenght(getRound()));
		}
		text.setText(getPickersValue());
    }
}
