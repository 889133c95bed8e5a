/*
 * Turns the image-grid question into a multiple-choice one. A tap toggles the answer in or out of
 * the selection instead of replacing it. Latency is kept per answer rather than once for the
 * question. A tap never moves to the next screen, unlike the single-choice parent. Answers set
 * during initialisation are merged into the stored set by code rather than overwriting it.
 */
package ims.mobile.ctrls;

import android.view.View;
import android.widget.AdapterView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImgMultiQuest extends ImgSingleQuest 
{
    public ImgMultiQuest(ScreenForm form, MDQuestion quest) 
    {
        super(form, quest);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) 
    {
        MDAnswer ans = answers.get(position);
        DebugMessage.println("id " + v.getId() + " <-> " + id + " " + ans, DebugMessage.MESSAGE);
        setSelected(ans);
        setChanged();
        onAfter();
    }

    /**
     * A second tap on a selected answer removes it. Either way, latency is recorded against this
     * answer, and the grid redraws so the check mark follows.
     */
    public void setSelected(MDAnswer v) 
    {
        if (!isSelected(v)) {
            selected.add(v);
        } else {
            selected.remove(v);
        }
        setLatency(null, v);
        grid.invalidateViews();
    }

    protected int getLatencyEx(MDAnswer ans) 
    {
        // Passes the answer, so each stored record carries its own latency instead of the
        // question-wide one.
        return super.getLatency(null, ans);
    }

    protected void set(MDSubQuest subQ, MDAnswer ans) 
    {
        if (isInit()) {
            MDSetAnswer a = new MDSetAnswer();
            a.code = ans.getCode();
            a.response = String.valueOf(ans.getCode());
            a.time = SystemClock.currentTimeMillis();
            a.latency = getLatency(null, ans);
            MDSetAnswer[] old = getStore(getStoreKey(), false);
            old = set(old, a);
            setStore(getStoreKey(), old);
        } else {
            setChanged();
            setSelected(ans);
            storeAns();
            repaint();
        }
    }

    /**
     * Replaces the stored entry whose code equals the new one, otherwise appends it; a null array
     * yields a one-element array. Stored entries need non-null codes, because equals is called on
     * them.
     */
    private MDSetAnswer[] set(MDSetAnswer[] answers, MDSetAnswer a) 
    {
        if (answers != null) {
            for (int i = 0; i < answers.length; i++) {
                if ((answers[i].code).equals(a.code)) {
                    answers[i] = a;
                    a = null;
                    break;
                }
            }
        }
        if (a != null) {
            List<MDSetAnswer> list = (answers == null) ? new ArrayList<MDSetAnswer>()
                : new ArrayList<MDSetAnswer>(Arrays.asList(answers));
            list.add(a);
            answers = list.toArray(new MDSetAnswer[0]);
        }
        return answers;
    }
}
