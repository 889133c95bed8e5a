/*
 * Numeric variant of the table text question. Each row's edit field gets a numeric keypad, a width
 * and a length limit derived from digits and round. Every row is validated by the same range and
 * digit-count rules as NumberQuest. The fields, property parsing and length rule repeat
 * NumberQuest here, since this class extends the table text question instead; only double2Str is
 * shared from it.
 */
package ims.mobile.ctrls;

import android.text.InputFilter;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;

public class NumberTableQuest extends TextTableQuest {
	protected int round = 0;
	protected int digits = 3;
	protected Double min = null;
	protected Double max = null;

	public NumberTableQuest(ScreenForm screen, MDQuestion keycode) {
		super(screen, keycode);
	}
	
	@Override
	public void setProperty(String name, String value) {
		super.setProperty(name, value);
		// min and max are parsed as doubles, while round and digits are read through StrToInt with
		// 0 and 3 passed as the defaults.
		if (name.equals("min"))
			setMin(value);
		else if (name.equals("max"))
			setMax(value);
		else if (name.equals("round"))
			setRound(Utils.StrToInt(value, 0));
		else if (name.equals("digits"))
			setDigits(Utils.StrToInt(value, 3));
	}
	
	@Override
	protected int getIcon() {
		return R.drawable.keyboard_number;
	}

	@Override
	protected ViewGroup createCmp(MDSubQuest sub, boolean oneRow) {
		ViewGroup ctrlView = super.createCmp(sub, oneRow);
		// The row's editor is taken from the container built by the parent and then reconfigured
		// for numbers.
		EditText edit = getEdit4Cmp(ctrlView);
		// A signed keypad is offered when there is no minimum or it is negative. The
		// decimal flag is added only when round is positive.
		int inputType = EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_NORMAL;
		// jestli je minimum < 0, povolit znamenko minus ("-")
		if (getMin() == null || getMin() < 0)
			inputType = EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED;
		if (getRound() > 0)
			inputType |= EditorInfo.TYPE_NUMBER_FLAG_DECIMAL;
		edit.setInputType(inputType);
		edit.setMaxLines(1);
		// The width in ems is three more than the maximum character count, e.g. 9 ems for digits 3
		// and round 2.
		edit.setEms(getMaxLength() + 3);
		// Caps typed characters at getMaxLength, so with round 0 a row accepts at most digits
		// characters.
		edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(getMaxLength())});
		return ctrlView;
	}

	@Override
	protected String checkContent(String value, boolean live) {
		try {
			if (value.equals(""))
				return null;
			// The range is checked only when live is false, so partial input passes while typing;
			// commas are parsed as dots.
			if (!live) {
				double x = Double.parseDouble(value.replace(',', '.'));
				if (getMin() != null && x < getMin())
					return getProjectActivity().getString(R.string.quest_minVal, NumberQuest.double2Str(getMin()));
				else if (getMax() != null && x > getMax())
					return getProjectActivity().getString(R.string.quest_maxVal, NumberQuest.double2Str(getMax()));
			}
			// Digit counts are checked only when round is positive; e.g. with digits 3 and round
			// 1, "12.34" fails on decimals and "1234" fails on integer digits.
			if (getMaxLength() > getDigits()) {
				int sub = value.indexOf('.');
				if (sub == -1)
					sub = value.indexOf(',');
				if (sub == -1 && value.length() > getDigits() || sub > getDigits())
					return getProjectActivity().getString(R.string.quest_maxDigitLen, getDigits());
				else if (sub != -1 && value.length() - sub - 1 > getRound())
					return getProjectActivity().getString(R.string.quest_maxRoundLen, getRound());
			}
		} catch (NumberFormatException ex) {
			// Only the final check parses: "-" or "." alone is no number.
			return getProjectActivity().getString(R.string.quest_func);
		} catch (Exception ex) {
			// Other failures are logged and the row counts as valid.
			DebugMessage.println(ex);
		}
		return null;
	}

	/**
	 * Same rule as NumberQuest: digits, plus the separator and round places when round is nonzero.
	 */
	public int getMaxLength() {
		int max = getDigits();
		if (getRound() != 0)
			max++;
		max += getRound();
		return max;
	}
	
	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}

	public Double getMin() {
		return min;
	}

	public Double getMax() {
		return max;
	}

	/**
	 * Null or blank input leaves the previous bound, and an unparsable value clears it to null,
	 * meaning no bound.
	 */
	public void setMin(String min) {
		try {
			if (min != null && !min.trim().equals(""))
				this.min = Double.parseDouble(min);
		} catch (NumberFormatException ex) {
			DebugMessage.println(ex.getMessage(), DebugMessage.ERROR);
			this.min = null;
		}
	}

	public void setMax(String max) {
		try {
			if (max != null && !max.trim().equals(""))
				this.max = Double.parseDouble(max);
		} catch (NumberFormatException ex) {
			DebugMessage.println(ex.getMessage(), DebugMessage.ERROR);
			this.max = null;
		}
	}
	
	public int getDigits() {
		return digits;
	}

	public void setDigits(int digits) {
		this.digits = digits;
	}
}
