/*
 * Table question in which each row, one per sub-question, takes several answers as checkboxes,
 * while exclusive answers keep the parent class's component. The per-row selection is held in the
 * inherited selected map, and setSelected keeps the map and the row's buttons in step. Picking an
 * exclusive answer, or picking anything while an exclusive one is held, clears the row first.
 * Script calls to set write to the per-row store during init and go through setSelected
 * afterwards.
 */
package ims.mobile.ctrls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.OtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.common.ctrls.CheckBoxCenter;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class MultiTableQuest extends TableQuest {
    public MultiTableQuest(ScreenForm form, MDQuestion question) {
        super(form, question);
    }

    public void addAnswer(MDAnswer answer, boolean exclusive) {
        // An Other answer is rejected with OtherException.
        if (answer instanceof MDOtherAnswer)
            throw new OtherException(this);

        answers.addElement(answer);
    }

    public void setSelected(MDSubQuest subQuest, MDAnswer answer, boolean state) {
        // A sub-question with no row component is ignored.
        ViewGroup row = getCmp4Sq(subQuest);
        if (row == null)
            return;

        Vector<MDAnswer> vect = selected.get(subQuest);
        int i;
        if (vect == null)
            vect = new Vector<>();

        // An exclusive answer, or any answer while one is held, unchecks the row and starts a new
        // list: checking "None" drops earlier picks, and checking another box after "None" drops
        // "None".
        if (isExclSelected(subQuest) || answer instanceof MDExclAnswer) {
            clear(row);
            vect = new Vector<>();
        }

        if (state && !vect.contains(answer))
            vect.addElement(answer);
        else if (!state)
            vect.remove(answer);

        // An empty list removes the row's entry, so a missing key means the sub-question has no
        // answer.
        selected.put(subQuest, vect);
        if (vect.size() == 0)
            selected.remove(subQuest);

        setLatency(subQuest, answer);

        // Child 0 is skipped and child i is matched to answers[i - 1], so the buttons must follow
        // the answer order; only the button for this answer changes.
        for (i = 1; i < row.getChildCount(); i++) {
            CompoundButton btn = (CompoundButton) row.getChildAt(i);
            MDAnswer ans = answers.get(i - 1);
            if (ans == answer)
                btn.setChecked(state);
        }

    }

    /**
     * Calls the parent's getLatency directly.
     */
    protected int getLatencyEx(MDSubQuest subQuest, MDAnswer answer) {
        return super.getLatency(subQuest, answer);
    }

    /**
     * Unchecks every checkbox and radio button from child 1 on; child 0 is left alone.
     */
    public void clear(ViewGroup row) {
        for (int i = 1; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof CheckBox)
                ((CheckBox) row.getChildAt(i)).setChecked(false);
            else if (row.getChildAt(i) instanceof RadioButton)
                ((RadioButton) row.getChildAt(i)).setChecked(false);
        }
    }

    /**
     * A row with no entry gives false.
     */
    public boolean isExclSelected(MDSubQuest subQuest) {
        Vector<MDAnswer> vect = selected.get(subQuest);
        if (vect == null)
            return false;
        for (int i = 0; i < vect.size(); i++) {
            if (vect.elementAt(i) instanceof MDExclAnswer) {
                return true;
            }
        }
        return false;
    }

    protected View createCmp(MDSubQuest subQuest, MDAnswer answer) {
        // Exclusive answers keep the parent's component; every other answer gets a CheckBoxCenter.
        if (answer instanceof MDExclAnswer)
            return super.createCmp(subQuest, answer);
        CheckBox cb;
        cb = new CheckBoxCenter(this.getProjectActivity());
        return cb;
    }

    protected void set(MDSubQuest subQuest, MDAnswer answer) {
        super.setExt(subQuest, answer);
        // A null sub-question is logged as an error and ignored.
        if (subQuest == null) {
            DebugMessage.print("Incorrect script call: 'set' for sub-question " + getCtrlId(), DebugMessage.ERROR);
            return;
        }
        if (isInit()) {
            MDSetAnswer setAnswer = new MDSetAnswer();
            setAnswer.code = answer.getCode();
            setAnswer.response = String.valueOf(answer.getCode());
            setAnswer.time = SystemClock.currentTimeMillis();
            setAnswer.latency = getLatency(subQuest, answer);
            // During init the answer is merged into that row's stored array. An exclusive answer replaces it.
            MDSetAnswer[] stored = answer instanceof MDExclAnswer ? null : getStore(getStoreKey(subQuest), false);
            setStore(getStoreKey(subQuest), set(stored, setAnswer));
        } 
        else {
            // After init the answer is checked in the row and added to earlier picks, unless
            // exclusivity resets them.
            setSelected(subQuest, answer, true);
            setChanged();
            storeAns();
            repaint();
        }

    }

    /**
     * Replaces the record with the same code in place in the given array; otherwise returns a new
     * array with the record appended. A null array gives one element. Stored codes [1, 3] with a
     * new code 3 replace the second entry, while code 5 gives [1, 3, 5].
     */
    private MDSetAnswer[] set(MDSetAnswer[] answers, MDSetAnswer found) {
        
        if (answers != null) {
            for (int i = 0; i < answers.length; i++) {
                if (answers[i].code.equals(found.code)) {
                    answers[i] = found;
                    found = null;
                    break;
                }
            }
        }

        if (found != null) {
            ArrayList<MDSetAnswer> list;
            
            if (answers == null) 
                list = new ArrayList<>();
             else 
                list = new ArrayList<>(Arrays.asList(answers));
            
            list.add(found);
            answers = list.toArray(new MDSetAnswer[0]);
        }
        return answers;
    }

}
