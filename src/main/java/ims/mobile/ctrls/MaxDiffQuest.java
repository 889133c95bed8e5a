/*
 * Shows a table where each answer row has a radio button on each side of its label, with one
 * column per subquestion. createHeader builds a title row from the two ordered subquestions and
 * then registers the subquestions and answers that pass the skip rules. addAnswer builds each row
 * through createCmp and appends to the answers and cmp lists in the same order, so getAns4Cmp and
 * getCmp4Ans can map between them by index. A click resolves the row and column and calls
 * setSelected, which keeps one checked answer per column and disables that answer in the other
 * column. addSubQuest accepts at most two subquestions, and nextSq and prevSq move the active one
 * between them.
 */
package ims.mobile.ctrls;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import ims.mobile.common.ExcludeException;
import ims.mobile.common.Html;
import ims.mobile.common.OtherException;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;

import java.util.Vector;

public class MaxDiffQuest extends TableQuest {
    public MaxDiffQuest(ScreenForm s, MDQuestion q) {
        super(s, q);
    }

    @Override
    public void setProperty(String name, String value) {
        // The responsive property is dropped here; every other name goes on to TableQuest.
        if (!name.equals("responsive")) {
            super.setProperty(name, value);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the radio buttons react. The row is the button's parent, and the button's position
        // in it picks the column: child 0 belongs to the first subquestion and child 2 to the
        // second, with child 1 being the answer label.
        if (v instanceof CompoundButton) {
            ViewGroup row = (ViewGroup) v.getParent();
            MDAnswer a = getAns4Cmp(row);
            if (v == row.getChildAt(0)) {
                setSelected(subquests.get(0), a, true);
            } else if (v == row.getChildAt(2)) {
                setSelected(subquests.get(1), a, true);
            }
            // setChanged and onAfter run even when setSelected returned early because the answer
            // was already selected.
            setChanged();
            onAfter();
        }
    }

    @Override
    public void setSelected(MDSubQuest sq, MDAnswer a, boolean b) {
        // Clicking the answer that is already selected again changes nothing, so the checked and
        // enabled states stay as they are.
        if (isSelected(sq, a)) {
            return;
        }
        // The column's selection is replaced by a one-element list, so each column holds at most
        // one answer. Latency is then reset for this subquestion.
        Vector<MDAnswer> v = new Vector<>();
        v.addElement(a);
        selected.put(sq, v);
        setLatency(sq, null);
        int i;
        // The buttons of different rows sit in separate layouts, so this loop keeps the radio
        // behaviour itself: it checks the chosen button and unchecks every other one in this
        // column.
        for (i = 0; i < answers.size(); i++) {
            MDAnswer answer = answers.get(i);
            if (answer == a) {
                getCmp(sq, a).setChecked(true);
            } else {
                getCmp(sq, answer).setChecked(false);
            }
        }
        // an answer chosen in one column is disabled in the other one
        MDSubQuest sq2 = (sq == subquests.get(0) ? subquests.get(1) : subquests.get(0));
        // Example: choosing answer B in the first column disables B's button in the second column.
        // It also re-enables every other answer there, including one that an earlier first-column
        // choice had disabled.
        for (i = 0; i < answers.size(); i++) {
            MDAnswer answer = answers.get(i);
            if (answer == a) {
                getCmp(sq2, a).setEnabled(false);
            } else {
                getCmp(sq2, answer).setEnabled(true);
            }
        }
    }

    /**
     * Returns answer a's button in column sq: row child 0 for the first subquestion, child 2 for
     * the second, and null for any other subquestion.
     */
    private CompoundButton getCmp(MDSubQuest sq, MDAnswer a) {
        ViewGroup row = getCmp4Ans(a);
        if (sq == subquests.get(0)) {
            return (CompoundButton) row.getChildAt(0);
        } else if (sq == subquests.get(1)) {
            return (CompoundButton) row.getChildAt(2);
        }
        return null;
    }

    public MDAnswer getAns4Cmp(View row) {
        // addAnswer fills cmp and answers together, so a row's index in cmp is its answer's index
        // in answers. A view that is not in cmp gives null.
        int pos = cmp.indexOf(row);
        if (pos == -1) {
            return null;
        }
        return answers.get(pos);
    }

    public ViewGroup getCmp4Ans(MDAnswer a) {
        // Inverse of getAns4Cmp. It returns null for an answer that was never added, such as one
        // that askAnswer skipped.
        int pos = answers.indexOf(a);
        if (pos == -1) {
            return null;
        }
        return cmp.get(pos);
    }

    @Override
    protected void createHeader() {
        LinearLayout header = new LinearLayout(getProjectActivity());
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.TOP);
        // The header labels come from the first two ordered subquestions whether or not they pass
        // the skip rule below. The first label is left-aligned and the second right-aligned, and
        // each takes half the width through weight 0.5.
        MDSubQuest sq = getOrderSubQuest()[0];
        TextView col = new AppCompatTextView(getProjectActivity());
        col.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        col.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(sq.getTxt(
                getProjectActivity().getProjectLocale()))));
        ((LinearLayout.LayoutParams) col.getLayoutParams()).weight = 0.5f;
        col.setGravity(ansLabelGravity | Gravity.LEFT);
        col.setTextColor(getForegroundColor().getRGB());
        col.setTextSize(getFont().getTextSize());
        col.setTypeface(getFont().getTypeface());
        col.getPaint().setUnderlineText(getFont().isUnderline());
        setAir(col);
        header.addView(col);

        sq = getOrderSubQuest()[1];
        col = new AppCompatTextView(getProjectActivity());
        col.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        col.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(sq.getTxt(
                getProjectActivity().getProjectLocale()))));
        ((LinearLayout.LayoutParams) col.getLayoutParams()).weight = 0.5f;
        col.setGravity(ansLabelGravity | Gravity.RIGHT);
        col.setTextColor(getForegroundColor().getRGB());
        col.setTextSize(getFont().getTextSize());
        col.setTypeface(getFont().getTypeface());
        col.getPaint().setUnderlineText(getFont().isUnderline());
        setAir(col);
        header.addView(col);

        addView(header);

        // Subquestions are registered only here, after the header is built; any beyond two make
        // addSubQuest throw.
        MDSubQuest[] list = getOrderSubQuest();
        int i;
        for (i = 0; i < list.length; i++) {
            sq = list[i];
            if (SkipAskImpl.askSubQuest(getScreen().getScreen(), getQuestion(), sq)) {
                addSubQuest(sq, false);
            }
        }
        MDAnswer[] atab = getOrderAnswers();
        // par flips only after an answer that is shown, and only when a parity color exists, so
        // visible rows alternate. Without a parity color, every row gets par false.
        boolean par = false;
        for (i = 0; i < atab.length; i++) {
            MDAnswer a = atab[i];
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), a)) {
                addAnswer(a, par);
                if (getParityColor() != null) {
                    par = !par;
                }
            }
        }
    }

    /**
     * Each row has three children in a fixed order: the button for the first subquestion, the
     * label, then the button for the second. onClick and getCmp depend on these positions.
     */
    protected ViewGroup createCmp(MDAnswer a, boolean par) {
        LinearLayout row = new LinearLayout(getProjectActivity());
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.TOP);
        // With par true and a background color set, the row gets that color; otherwise it gets the
        // parity color if there is one. Example: with both colors set, rows go parity, background,
        // parity, and so on.
        if (par && getBgColor() != null) {
            row.setBackgroundColor(getBgColor().getRGB());
        } else if (getParityColor() != null) {
            row.setBackgroundColor(getParityColor().getRGB());
        }
        row.addView(createButton(a));

        TextView col = new AppCompatTextView(getProjectActivity());
        col.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        col.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(a.getTxt(
                getProjectActivity().getProjectLocale()))));
        ((LinearLayout.LayoutParams) col.getLayoutParams()).weight = 0.5f;
        col.setTextColor(getForegroundColor().getRGB());
        col.setTextSize(getFont().getTextSize());
        col.setTypeface(getFont().getTypeface());
        col.getPaint().setUnderlineText(getFont().isUnderline());
        col.setGravity(Gravity.CENTER);
        setAir(col);
        row.addView(col);

        row.addView(createButton(a));

        return row;
    }

    private View createButton(MDAnswer a) {
        RadioButton rb = new AppCompatRadioButton(getProjectActivity());
        rb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rb.setGravity(Gravity.CENTER_VERTICAL);
        // A separator answer still gets a button in each slot so the row keeps its three children.
        // That button is disabled, drawn transparent and given no listeners.
        if (a instanceof MDSepAnswer) {
            rb.setEnabled(false);
            rb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            rb.setOnClickListener(this);
            rb.setOnFocusChangeListener(this);
        }
        setAir(rb);
        return rb;
    }

    @Override
    public void addSubQuest(MDSubQuest q, boolean newSq) {
        // A row has only two button columns, so a third subquestion is rejected. The first
        // subquestion added becomes the active one.
        if (subquests.size() == 2) {
            throw new IllegalArgumentException();
        }
        if (activeSq == null) {
            activeSq = q;
        }
        subquests.addElement(q);
    }

    @Override
    public void addAnswer(MDAnswer a, boolean par) {
        // Other and exclusive answers are refused by throwing before answers or cmp change, so
        // both lists stay aligned.
        if (a instanceof MDOtherAnswer) {
            throw new OtherException(this);
        }
        if (a instanceof MDExclAnswer) {
            throw new ExcludeException(this);
        }
        answers.addElement(a);
        ViewGroup row = createCmp(a, par);
        addView(row);
        cmp.add(row);
    }

    @Override
    public boolean nextSq() {
        // With no active subquestion, moving forward enters the first column. Moving past the last
        // column leaves none active, and the method then returns false.
        if (activeSq == null && subquests.size() > 0) {
            setActive(subquests.elementAt(0));
        } else if (activeSq != null) {
            int pos = subquests.indexOf(activeSq);
            int nextSq = pos + 1;
            if (nextSq < subquests.size()) {
                setActive(subquests.elementAt(nextSq));
            } else {
                setActive(null);
            }
        }
        return activeSq != null;
    }

    @Override
    public boolean prevSq() {
        // Mirror of nextSq: from no active subquestion it enters the last column, and stepping
        // back from the first column leaves none active.
        if (activeSq == null && subquests.size() > 0) {
            setActive(subquests.elementAt(subquests.size() - 1));
        } else if (activeSq != null) {
            int pos = subquests.indexOf(activeSq);
            int prevSq = pos - 1;
            if (prevSq >= 0) {
                setActive(subquests.elementAt(prevSq));
            } else {
                setActive(null);
            }
        }
        return activeSq != null;
    }

}
