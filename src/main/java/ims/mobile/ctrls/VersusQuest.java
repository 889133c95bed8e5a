/*
 * Shows a table in which each subquestion is one row, split by a <vs> marker into a left and a
 * right label, with one radio button per answer between them under a header row of answer labels.
 * questWeight of 0.4 is the share of row width given to the two side labels, 0.2 each, and the
 * rest is split evenly over cols answer columns. Each row allows a single answer: onClick maps the
 * tapped button to its answer by child position, and setSelected replaces the row's selection and
 * syncs the buttons. createHeader sets cols, which createCmp divides by, before it adds the rows.
 */
package ims.mobile.ctrls;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import ims.mobile.common.Html;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;

import java.util.Vector;

public class VersusQuest extends TableQuest implements View.OnClickListener {

    public VersusQuest(ScreenForm screen, MDQuestion question) {
        super(screen, question);
        questWeight = 0.4f;
    }

    /**
     * The responsive key is swallowed so the parent never applies it; every other key goes to
     * TableQuest.
     */
    @Override
    public void setProperty(String key, String value) {
        if (key.equals("responsive")) {
            // ignored
        } else {
            super.setProperty(key, value);
        }
    }

    /**
     * Children 1 to count - 2 are the buttons, because the first and last children are the side
     * labels, and button i maps to answers[i - 1] in the order createCmp added them. Example: a
     * row with 5 answers holds label, 5 buttons, label, and tapping child 3 selects answers[2].
     */
    @Override
    public void onClick(View view) {
        if (view instanceof CompoundButton) {
            ViewGroup group = (ViewGroup) view.getParent();
            MDSubQuest sq = getSq4Cmp(group);
            for (int i = 1; i < group.getChildCount() - 1; i++) {
                if (((CompoundButton) group.getChildAt(i)) == view) {
                    setSelected(sq, answers.get(i - 1), ((CompoundButton) view).isChecked());
                    setChanged();
                    onAfter();
                    break;
                }
            }
        }
    }

    /**
     * Returns early when the answer is already selected, so repeated taps neither reset latency
     * nor recheck buttons. A row without a component is left untouched and its selection is not
     * recorded. Otherwise the selection becomes a one-element vector that replaces any earlier
     * choice.
     */
    @Override
    public void setSelected(MDSubQuest sq, MDAnswer as, boolean b) {
        if (isSelected(sq, as)) {
            return;
        }

        ViewGroup cmp = getCmp4Sq(sq);
        if (cmp == null) {
            return;
        }

        Vector<MDAnswer> checked = new Vector<MDAnswer>();
        checked.addElement(as);
        selected.put(sq, checked);
        setLatency(sq, null);

        // Each button is checked only if its answer is the chosen one, which unchecks the previous
        // choice in the same row.
        for (int i = 1; i < cmp.getChildCount() - 1; i++) // first and last element are text elements
        {
            RadioButton rb = (RadioButton) cmp.getChildAt(i);
            MDAnswer ans = answers.get(i - 1);
            if (ans == as) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }
        }
    }

    /**
     * Builds the header: an empty spacer, one label per visible answer in display order, a second
     * spacer, and then one row for each visible subquestion.
     */
    @Override
    protected void createHeader() {
        LinearLayout sq = new LinearLayout(getProjectActivity());
        sq.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sq.setOrientation(LinearLayout.HORIZONTAL);
        sq.setGravity(Gravity.TOP);

        TextView textView = new AppCompatTextView(getProjectActivity());
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setText("");
        ((LinearLayout.LayoutParams) textView.getLayoutParams()).weight = questWeight / 2;
        setAir(textView);
        sq.addView(textView);

        // Visible answers are counted first so each column's weight is known before any label is
        // added. Example: 3 visible answers give (1 - 0.4) / 3 = 0.2 per column.
        cols = 0;
        for (int i = 0; i < getQuestion().getAnswersCount(); i++) {
            MDAnswer ans = getQuestion().getAnswer(i);
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans)) {
                cols++;
            }
        }

        float weight = (1.0f - questWeight) / cols;
        MDAnswer[] orderAnswers = getOrderAnswers();

        for (int i = 0; i < orderAnswers.length; i++) {
            MDAnswer ans = orderAnswers[i];

            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans)) {
                textView = new AppCompatTextView(getProjectActivity());
                textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
                ((LinearLayout.LayoutParams) textView.getLayoutParams()).weight = weight;
                textView.setTextColor(getForegroundColor().getRGB());
                textView.setTextSize(getFont().getTextSize());
                textView.setTypeface(getFont().getTypeface());
                textView.getPaint().setUnderlineText(getFont().isUnderline());
                textView.setGravity(ansLabelGravity | Gravity.CENTER_HORIZONTAL);
                setAir(textView);
                sq.addView(textView);

                // addAnswer is called only for visible answers, in the same order as the header
                // labels.
                addAnswer(ans, false);
            }
        }

        textView = new AppCompatTextView(getProjectActivity());
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setText("");
        ((LinearLayout.LayoutParams) textView.getLayoutParams()).weight = questWeight / 2;
        setAir(textView);
        sq.addView(textView);

        addView(sq);
        MDSubQuest[] orderSubQuestions = getOrderSubQuest();

        boolean odd = false;
        for (int i = 0; i < orderSubQuestions.length; i++) {
            MDSubQuest qst = orderSubQuestions[i];
            if (SkipAskImpl.askSubQuest(getScreen().getScreen(), getQuestion(), qst)) {
                addSubQuest(qst, odd);
                if (getParityColor() != null) // if color not set - always false
                {
                    odd = !odd;
                }
            }
        }
    }

    /**
     * Splits at the first <vs>, or failing that at <VS>; any other casing throws
     * IllegalArgumentException, which createCmp does not catch. Example: Cheap<vs>Expensive gives
     * Cheap and Expensive, and a second marker stays in the right part.
     */
    private String[] parseVS(String vs) {
        String[] ret = new String[2];
        int postion = vs.indexOf("<vs>");
        if (postion == -1) {
            postion = vs.indexOf("<VS>");
        }
        if (postion == -1) {
            throw new IllegalArgumentException("<vs> clause not found in VERSUS");
        }
        ret[0] = vs.substring(0, postion);
        ret[1] = vs.substring(postion + 4); // <vs> length
        return ret;
    }

    /**
     * One row: the left label from the text before <vs>, one cell per answer with the column
     * weight, then the right label. Both labels fill the row height and share questWeight equally.
     */
    @Override
    protected ViewGroup createCmp(MDSubQuest sub, boolean odd) {
        LinearLayout sq = new LinearLayout(getProjectActivity());
        sq.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sq.setOrientation(LinearLayout.HORIZONTAL);
        sq.setGravity(Gravity.TOP);

        // Odd rows use the background color when one is set. Every other row, and any odd row
        // without that color, uses the parity color if it is set.
        if (odd && (getBgColor() != null)) {
            sq.setBackgroundColor(getBgColor().getRGB());
        } else if (getParityColor() != null) {
            sq.setBackgroundColor(getParityColor().getRGB());
        }

        float weight = (1.0f - questWeight) / cols;
        // Variables are replaced before the split, so a marker produced by a variable also counts.
        String[] vs = parseVS(getScreen().replaceVars(sub.getTxt(getProjectActivity().getProjectLocale())));

        TextView textView = new AppCompatTextView(getProjectActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setText(Html.fromHtml(getProjectActivity(), vs[0]));
        ((LinearLayout.LayoutParams) textView.getLayoutParams()).weight = questWeight / 2;
        textView.setTextColor(getForegroundColor().getRGB());
        textView.setTextSize(getFont().getTextSize());
        textView.setTypeface(getFont().getTypeface());
        textView.getPaint().setUnderlineText(getFont().isUnderline());
        setAir(textView);
        sq.addView(textView);

        for (int i = 0; i < answers.size(); i++) {
            MDAnswer ans = answers.get(i);
            View cmp = createCmp(sub, ans);
            cmp.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
            ((LinearLayout.LayoutParams) cmp.getLayoutParams()).weight = weight;
            ((LinearLayout.LayoutParams) cmp.getLayoutParams()).gravity = Gravity.CENTER;

            // Separator answers are passed to switchToSeparator and get no listeners; all other
            // cells report clicks and focus changes to this control.
            if (ans instanceof MDSepAnswer) // separator
            {
                cmp = switchToSeparator(cmp);
            } else {
                cmp.setOnClickListener(this);
                cmp.setOnFocusChangeListener(this);
            }

            setAir(cmp);
            sq.addView(cmp);
        }

        textView = new AppCompatTextView(getProjectActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setText(Html.fromHtml(getProjectActivity(), vs[1]));
        ((LinearLayout.LayoutParams) textView.getLayoutParams()).weight = questWeight / 2;
        textView.setTextColor(getForegroundColor().getRGB());
        textView.setTextSize(getFont().getTextSize());
        textView.setTypeface(getFont().getTypeface());
        textView.getPaint().setUnderlineText(getFont().isUnderline());
        setAir(textView);
        sq.addView(textView);
        return sq;
    }

}
