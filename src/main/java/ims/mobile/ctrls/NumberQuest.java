/*
 * Single-line numeric answer field built on the text question. The min and max properties set the
 * allowed range, digits sets the count of integer characters (default 3) and round sets the
 * decimal places (default 0). These four values drive the keyboard type and length filter in
 * initGUI, the field width in countTextWidth, and validation in checkContent, which checks the
 * range only on the final pass and digit counts on every pass. set clamps an incoming value into
 * the range and formats it to round places, then either stores it directly during initialisation
 * or shows it in the field and saves it.
 */
package ims.mobile.ctrls;

import android.graphics.Rect;
import android.text.InputFilter;
import android.view.inputmethod.EditorInfo;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberQuest extends TextQuest {
    /**
     * Decimal places allowed after the separator; 0 means whole numbers only.
     */
    protected int round = 0;
    /**
     * Maximum count of characters before the decimal separator.
     */
    protected int digits = 3;
    /**
     * Null means no lower bound, and it also decides whether the keyboard offers a minus sign.
     */
    protected Double min = null;
    protected Double max = null;

    public NumberQuest(ScreenForm screen, MDQuestion keycode) {
        super(screen, keycode);
    }

    public void initGUI() {
        super.initGUI();
        int inputType = EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_NORMAL;
        // The minus key is offered when there is no minimum or the minimum is negative.
        if (getMin() == null || getMin() < 0)
            inputType = EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED;

        // The decimal key appears only when fractions are allowed; e.g. round 2 with min -5 gives
        // a signed decimal keypad.
        if (getRound() > 0)
            inputType |= EditorInfo.TYPE_NUMBER_FLAG_DECIMAL;
        text.setInputType(inputType);
        text.setMaxLines(1);
        // Hard cap on typed characters, so with round 0 at most digits characters fit.
        text.setFilters(new InputFilter[] {new InputFilter.LengthFilter(getMaxLength())});
    }

    protected int getIcon() {
        return R.drawable.keyboard_number;
    }

    /**
     * Width of the widest allowed entry, measured as a run of zeros of the maximum length in the
     * field's own paint; e.g. digits 3 and round 2 measure "000000".
     */
    protected int countTextWidth() {
        String text  = "";
        while (text.length() < getMaxLength())
            text += "0";
        Rect rect = new Rect();
        this.text.getPaint().getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }

    public void setProperty(String name, String value) {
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

    protected String checkContent(String value, boolean live) {
        try {
            if (value.equals(""))
                return null;
            // The range is checked only when live is false, so with min 10 a partial entry "1"
            // passes a live check.
            if (!live) {
                // Commas are parsed as the decimal separator.
                double x = Double.parseDouble(value.replace(',', '.'));
                if (getMin() != null && x < getMin())
                    return getProjectActivity().getString(R.string.quest_minVal, double2Str(getMin()));
                else if (getMax() != null && x > getMax())
                    return getProjectActivity().getString(R.string.quest_maxVal, double2Str(getMax()));
            }
            // True only when round is positive, because only then does getMaxLength exceed digits;
            // with round 0 the length filter alone limits the count.
            if (getMaxLength() > getDigits()) {
                int sub = value.indexOf('.');
                if (sub == -1)
                    sub = value.indexOf(',');
                // The integer part is too long either when there is no separator or when the
                // separator sits past position digits. With digits 3 and round 2, "1234" and
                // "1234.5" fail and "123.4" passes; "12.345" then fails on decimals, as 6 - 2 - 1
                // = 3 exceeds 2.
                if (sub == -1 && value.length() > getDigits() || sub > getDigits())
                    return getProjectActivity().getString(R.string.quest_maxDigitLen, getDigits());
                else if (sub != -1 && value.length() - sub - 1 > getRound())
                    return getProjectActivity().getString(R.string.quest_maxRoundLen, getRound());
            }

        } catch (NumberFormatException ex) {
            // Only the final check parses: "-" or "." alone is no number.
            return getProjectActivity().getString(R.string.quest_func);
        } catch (Exception ex) {
            // Any other failure is logged and the value is treated as valid.
            DebugMessage.println(ex);

        }
        return null;

    }

    /**
     * digits, plus one for the separator and round places when round is nonzero: digits 3 and
     * round 2 give 6 ("123.45"), while round 0 gives 3.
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
     * Null or blank input leaves the earlier minimum in place; only an unparsable string clears it
     * to null.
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

    /**
     * Formats a bound for messages with up to four decimals and no trailing zeros, using the
     * default locale's symbols: 10.0 gives "10", and 2.5 gives "2.5" or "2,5".
     */
    protected static String double2Str(Double d) {
        if (d == null)
            return "";
        try {
            DecimalFormat df = new DecimalFormat("#0.####");
            return df.format(d);
        } catch (Exception ex) {
            DebugMessage.println(ex.getMessage(), DebugMessage.ERROR);
            return String.valueOf(d);
        }
    }

    /**
     * Answers are loaded only when exactly one is stored; zero or several leave the field as it
     * is.
     */
    protected void readAns() {
        MDSetAnswer[] store = getStore(getStoreKey());
        if (store != null && store.length == 1) {
            super.readAns();
        }
    }

    @Override
    protected void set(MDSubQuest subq, String value) {
        String ans = "";
        try {
            // Unlike checkContent this parse takes no comma; any failure leaves ans empty, which
            // clears the stored answer or the field.
            Double tmp = Double.valueOf(value);
            // Clamping runs max first and then min; e.g. max 100 and value 250 give 100.
            if (getMax() != null) {if(tmp>getMax()) tmp=getMax();}
            if (getMin() != null) {if(tmp<getMin()) tmp=getMin();}
            // Whole numbers are truncated toward zero by the int cast (7.9 gives "7", -7.9 gives
            // "-7"). Otherwise rounding is half-up to round places; e.g. round 2 and 1.005 give
            // "1.01", since BigDecimal.valueOf works from the double's shortest decimal text.
            if (getRound()==0) ans = Integer.toString((int) tmp.doubleValue()); else ans = BigDecimal.valueOf(tmp).setScale(getRound(), RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {}
        
        // During initialisation the answer goes straight to the store without touching the field,
        // as one answer with no code that holds the formatted text, the time and the latency.
        if (isInit())
            if (ans.equals(""))
                setStore(getStoreKey(), null);
            else {
                MDSetAnswer sa = new MDSetAnswer();
                sa.code = null;
                sa.response = ans;
                sa.time = SystemClock.currentTimeMillis();
                sa.latency = getLatency(null, null);
                setStore(getStoreKey(), new MDSetAnswer[]{sa});
            }
        else {
            if (ans == null) {
                text.setText("");
            }
            else {
            	text.setText(ans); 
            }
            // Outside initialisation the formatted value is shown, the question is marked changed
            // and then saved through the normal store path.
            setChanged();
            storeAns();
            repaint();
        }
    }
}
