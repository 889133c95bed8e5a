/*
 * Grid question whose text cells take numbers, set up through the properties min, max, round and
 * digits. setProperty parses these properties. createCmp then uses them to set each EditText's
 * keyboard flags and a length cap computed in getMaxLength.
 */
package ims.mobile.ctrls;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;

public class NumberGridQuest extends GridQuest {
    protected int round = 0;
    protected int digits = 3;
    protected Double min = null;
    protected Double max = null;

    public NumberGridQuest(ScreenForm form, MDQuestion question) {
        super(form, question);
    }

    public void setProperty(String name, String value) {
        // Names other than these four only reach the parent. A non-numeric round falls back to 0
        // and a non-numeric digits value to 3.
        super.setProperty(name, value);
        if (name.equals("min"))
            setMin(value);
        else if (name.equals("max"))
            setMax(value);
        else if (name.equals("round"))
            setRound(Utils.StrToInt(value, 0));
        else if (name.equals("digits"))
            setDigits(Utils.StrToInt(value, 3));
    }

    protected View createCmp(MDSubQuest subQuest, MDAnswer answer) {
        View cmp = super.createCmp(subQuest, answer);
        if (cmp instanceof EditText) {
          EditText et = (EditText) cmp;
          // A sign is allowed unless min is set and non-negative.
          int flags = ((getMin() != null) && (getMin() >= 0)) ?
              InputType.TYPE_CLASS_NUMBER
              : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
          // Decimal input is allowed only when round is positive.
          if (getRound() > 0)
              flags |= InputType.TYPE_NUMBER_FLAG_DECIMAL;

          et.setInputType(flags);
          et.setMaxLines(1);
          // The field is made 3 ems wider than the length cap.
          et.setEms(getMaxLength() + 3);
          et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(getMaxLength()) });
        }
        return cmp;
    }

    protected int getIcon() {
        return R.drawable.keyboard_number;
    }

    /**
     * Digits, plus one character for the decimal point when round is non-zero, plus round
     * decimals: digits 3 with round 2 gives 3 + 1 + 2 = 6, and with round 0 it stays 3.
     */
    public int getMaxLength() {
        int len = getDigits();
        if (getRound() != 0) {
            len++;
        }
        return len + getRound();
    }

    /**
     * @return the round
     */
    public int getRound() {
        return round;
    }

    /**
     * @param round
     *          the round to set
     */
    public void setRound(int round) {
        this.round = round;
    }

    /**
     * @return the min
     */
    public Double getMin() {
        return min;
    }

    /**
     * @return the max
     */
    public Double getMax() {
        return max;
    }

    /**
     * @param min
     *          the min to set
     */
    public void setMin(String min) {
        // Blank or null text keeps the current bound; unparseable text logs the error and removes
        // the bound.
        try {
            if (min == null || min.trim().equals(""))
                return;
            
            this.min = Double.parseDouble(min);
        } catch (NumberFormatException ex) {
            DebugMessage.println(ex.getMessage(), DebugMessage.ERROR);
            this.min = null;
        }
    }

    /**
     * @param max
     *          the max to set
     */
    public void setMax(String max) {
        // Same rules as setMin.
        try {
            if (max == null || max.trim().equals(""))
                return;

            this.max = Double.parseDouble(max);
        } 
        catch (NumberFormatException ex) {
            DebugMessage.println(ex.getMessage(), DebugMessage.ERROR);
            this.max = null;
        }
    }

    /**
     * @return the digits
     */
    public int getDigits() {
        return digits;
    }

    /**
     * @param digits
     *          the digits to set
     */
    public void setDigits(int digits) {
        this.digits = digits;
    }
}
