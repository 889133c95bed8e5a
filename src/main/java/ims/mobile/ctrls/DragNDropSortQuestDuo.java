/*
 * Splits the sortable answers into two columns: backPlane holds unchosen answers and second the
 * chosen ones, and only second's order becomes answers, child sequence - 1 for each sub-question.
 * Drags move a view between the columns or within one, with the drop index worked out from where
 * it is released. An answer of type MDExclAnswer is exclusive: dropping it into second sends every
 * other chosen answer back, and while it sits in second other drops are refused. Whether the
 * respondent may go on depends on what second holds, not on the inherited answered flag.
 */
package ims.mobile.ctrls;

import android.graphics.Color;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.store.MDStoreKey;

import java.util.ArrayList;

public class DragNDropSortQuestDuo extends DragNDropSortQuest {

    /**
     * Target column; its child order is what getAnswersSet reports.
     */
    private LinearLayout second;
    /**
     * Set by createCmpForAns when it builds a view for an MDExclAnswer; with several such answers
     * it holds the last one built.
     */
    private TextView excludeView;
    private LinearLayout main;
    /**
     * Gap on each side of the divider, converted with Utils.getPixels before use.
     */
    private final int margin = 10;

    public DragNDropSortQuestDuo(ScreenForm scr, MDQuestion q) {
        super(scr, q);
    }

    @Override
    public boolean checkCanGo() {

        // 'Y' needs either the exclusive answer alone or every shown non-exclusive answer in
        // second; 'O' needs at least one chosen answer; 'N' and any other setting allow moving on.
        // With three ordinary answers and one exclusive, 'Y' passes with all three chosen or with
        // only the exclusive one.
        if (getAnswerRequired() == 'N')
            return true;
        else if (getAnswerRequired() == 'Y'){
            if (isExclSelected()){
                return second.getChildCount() == 1;
            } else {
                return second.getChildCount() == getAnsCountWithoutExcl();
            }
        } else if (getAnswerRequired() == 'O') {
            return second.getChildCount() > 0;
        }
        return true;
    }

    /**
     * Compares each child of second with excludeView; with no exclusive answer no child equals
     * null, so the result is false.
     */
    public boolean isExclSelected (){
        for (int i =0; i<second.getChildCount(); i++)
            if (second.getChildAt(i).equals(excludeView))
                return true;

        return false;
    }

    /**
     * Counts only shown answers, since answers holds just those initGUI added.
     */
    public int getAnsCountWithoutExcl (){
        int count = 0;
        for (int i = 0; i<answers.size(); i++){
            if (!(answers.get(i) instanceof MDExclAnswer))
                count++;
        }
        return count;
    }

    @Override
    public void initGUI() {
        // The base call fills and attaches its own backPlane; its views and the parallel lists are
        // emptied here and rebuilt in a fresh backPlane that becomes the left column.
        super.initGUI();
        backPlane.removeAllViews();
        answers.clear();
        cmp.clear();
        backPlane = new LinearLayout(getProjectActivity());
        backPlane.setOrientation(getOrientationLayout());
        backPlane.setOnDragListener(this);
        // Width 0 with weight 1 on both columns, in a parent with weight sum 2, splits the row
        // evenly whatever the content size.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
        lp.weight = 1;
        backPlane.setLayoutParams(lp);

        final MDAnswer[] orderAns = getOrderAnswers();
        for (int i = 0; i < orderAns.length; i++)
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), orderAns[i]))
                addAnswer(orderAns[i]);


        main = new LinearLayout(getProjectActivity());
        main.setOrientation(LinearLayout.HORIZONTAL);

        main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        main.setWeightSum(2);

        second = new LinearLayout(getProjectActivity());
        second.setOnDragListener(this);
        second.setOrientation(getOrientationLayout());
        second.setBackgroundColor(Color.argb(10, 120, 120, 120));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
        lp2.weight = 1;
        second.setLayoutParams(lp2);

        // thin vertical line between the source and the target lists
        LinearLayout division = new LinearLayout(getProjectActivity());
        division.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.FILL_PARENT));
        division.setBackgroundColor(Color.BLACK);
        ((LinearLayout.LayoutParams) division.getLayoutParams()).rightMargin = Utils.getPixels(getProjectActivity(), margin);
        ((LinearLayout.LayoutParams) division.getLayoutParams()).leftMargin = Utils.getPixels(getProjectActivity(), margin);


        // onDrag only moves views whose parent's parent is main, which holds for both columns
        // added here.
        main.addView(backPlane);
        main.addView(division);
        main.addView(second);

        addView(main);
    }

    @Override
    public void clear() {
        super.clear();
        // second holds views moved out of backPlane, so it is emptied as well.
        second.removeAllViews();
    }

    @Override
    protected View createCmpForAns(MDAnswer a) {
        final TextView v = new AppCompatTextView(getProjectActivity());
        v.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(a.getTxt(getProjectActivity().getProjectLocale()))));
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        v.setTextColor(getForegroundColor().getRGB());
        v.setTypeface(getFont().getTypeface());
        v.setTextSize(getFont().getTextSize());
        v.getPaint().setUnderlineText(getFont().isUnderline());

        if (a instanceof MDExclAnswer)
            excludeView=v;
        return v;
    }

    @Override
    public MDSetAnswer[] getAnswersSet(MDSubQuest sub) {
        if (cmp != null && second != null) {
            // Reads second instead of backPlane, so an answer left in the source column maps to no
            // sub-question; sequence 4 with three chosen answers returns null.
            final MDAnswer ans = ansForCmp(second.getChildAt(sub.getSequence() - 1));
            if (ans != null) {
                final MDSetAnswer answer = new MDSetAnswer();
                answer.code = ans.getCode();
                answer.response = String.valueOf(ans.getCode());
                answer.time = SystemClock.currentTimeMillis();
                answer.latency = getLatency(null, ans);
                return new MDSetAnswer[]{answer};
            }
        }
        return null;
    }

    @Override
    protected void readAns() {
        // second is emptied first, then each stored answer's view is appended in sub-question
        // order, so second is rebuilt from the store with gaps closed up.
        second.removeAllViews();
        for (int i = 0; i < getQuestion().getSubsCount(); i++) {
            final MDSubQuest sub = getQuestion().getSubQuest(i);
            final MDStoreKey key = getStoreKey(sub);
            final MDSetAnswer[] tmp = getStore(key);
            if (tmp != null && tmp.length == 1) {
                final MDAnswer ans = getQuestion().getAnswerForCode(tmp[0].code);
                if (ans != null) {
                    readLatency(null, ans, tmp[0].latency);
                    final View v = cmpForAns(ans);
                    if (v == null)
                        continue;
                    backPlane.removeView(v);
                    second.addView(v);
                }
            }
        }
    }

    @Override
    protected void setAction(MDSubQuest sub, MDAnswer ans) {
        if (sub == null) {
            DebugMessage.print("Incorrect script call: 'set' for drag&drop2 " + getCtrlId(), DebugMessage.ERROR);
            return;
        }

        if (isInit()) {

            // rebuild the stored order: drop the answer from its old place and insert it at the new one
            ArrayList<MDSetAnswer[]> arr = new ArrayList<>();
            int idx = -1;
            for (int i = 0; i < getQuestion().getSubsCount(); i++) {

                final MDSubQuest ssub = getQuestion().getSubQuest(i);
                final MDStoreKey keySub = getStoreKey(ssub);
                final MDSetAnswer[] tmpSub = getStore(keySub, false);

                // idx is the position of the target sub-question in question order, not its
                // sequence value.
                if (ssub.getSequence() == sub.getSequence())
                    idx = i;

                // The answer being set is skipped wherever it was stored, so it appears once in
                // the new order.
                if (tmpSub != null && tmpSub.length == 1)
                    if (tmpSub[0].code != ans.getCode()) {
                        arr.add(tmpSub);
                    }
            }

            final MDSetAnswer tmp = new MDSetAnswer();
            tmp.code = ans.getCode();
            tmp.response = String.valueOf(ans.getCode());
            tmp.time = SystemClock.currentTimeMillis();
            tmp.latency = getLatency(null, ans);

            // Past the end of the compacted list the answer is appended: with only A stored,
            // setting B at sequence 3 stores A then B, leaving sequence 3 empty.
            if (idx < arr.size())
                arr.add(idx, new MDSetAnswer[]{tmp});
            else
                arr.add(new MDSetAnswer[]{tmp});

            for (int i = 0; i < getQuestion().getSubsCount(); i++) {

                final MDSubQuest subTmp = getQuestion().getSubQuest(i);
                final MDStoreKey _key = getStoreKey(subTmp);
                MDSetAnswer[] setAnswer = null;

                // Sub-questions beyond the list get null, clearing entries left from the old
                // order.
                if (i < arr.size()) {
                    setAnswer = arr.get(i);
                }

                setStore(_key, setAnswer);
            }

        } else {
            final View v = cmpForAns(ans);
            if (v != null) {
                // From the source column the view goes to sequence - 1 in second, or to the end
                // when second is shorter: sequence 5 with two chosen views makes it third.
                if (backPlane.indexOfChild(v) != -1) {
                    backPlane.removeView(v);
                    int idx = sub.getSequence() - 1;
                    if (idx >= second.getChildCount())
                        second.addView(v);
                    else
                        second.addView(v, idx);
                } else if (second.indexOfChild(v) != -1) {

                    int newIdx = second.indexOfChild(v);
                    int idx = sub.getSequence();
                    // Within second the target is child sequence - 1, where getAnswersSet reads it.
                    // The view is removed first, so inserting there lands on it in either direction.
                    idx = idx - 1;
                    second.removeView(v);
                    if (idx >= second.getChildCount())
                        second.addView(v);
                    else
                        second.addView(v, idx);
                }

                setChanged();
                storeAns();
                repaint();
            }
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent evt) {

        final View view = (View) evt.getLocalState();

        switch (evt.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                break;

            case DragEvent.ACTION_DROP:
                // v is the column that received the drop.
                LinearLayout container = (LinearLayout) v;
                if (view == null) {
                    DebugMessage.println("view is null");
                    return false;
                }

                // Returning true ends the drag normally, and ACTION_DRAG_ENDED shows the hidden
                // view again in its old place.
                if (isExclSelected() && !view.equals(excludeView)) {
                    Toast.makeText(getProjectActivity(), "Exclude already selected", Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    // selecting the exclusive answer moves all other selected answers back
                    if (view.equals(excludeView)) {
                        if (container.equals(second)) {
                            // Children are copied out first because removing them while indexing
                            // second would skip views; they are appended to backPlane in their
                            // chosen order.
                            ArrayList<View> arr = new ArrayList<>();
                            for (int i = 0; i < second.getChildCount(); i++)
                                arr.add(second.getChildAt(i));

                            for (View vv : arr) {
                                second.removeView(vv);
                                backPlane.addView(vv);
                            }
                        }
                    }
                }


                int index = 0;
                ViewGroup owner = null;
                owner = (ViewGroup) view.getParent();
                // Within the same column the base rule applies: the last child whose top or left
                // edge is not past the drop point.
                if (container == owner) {
                    for (int i = 0; i < container.getChildCount(); i++) {
                        if (getOrientationLayout() == LinearLayout.VERTICAL) {
                            if (container.getChildCount() > 0) {
                                if (container.getChildAt(i).getTop() > evt.getY()) {
                                    index = i - 1;
                                    break;
                                } else
                                    index = i;

                            }
                        } else {
                            if (container.getChildCount() > 0) {
                                if (container.getChildAt(i).getLeft() > evt.getX()) {
                                    index = i - 1;
                                    break;
                                } else
                                    index = i;
                            }
                        }
                    }
                } else {
                    // Entering another column, the index is the number of leading children that
                    // end before the drop point. Bottoms 40, 80, 120 and y 90 give index 2, so the
                    // view goes before the third child; an empty column gives 0.
                    int newIdx = 0;

                    for (int i = 0; i < container.getChildCount(); i++) {
                        if (getOrientationLayout() == LinearLayout.VERTICAL) {
                            if (container.getChildCount() > 0) {
                                if (container.getChildAt(i).getBottom() < evt.getY())
                                    newIdx = i + 1;
                                else
                                    break;

                            }
                        } else {
                            if (container.getChildCount() > 0) {
                                if (container.getChildAt(i).getRight() < evt.getX())
                                    newIdx = i + 1;
                                else
                                    break;
                            }
                        }
                    }
                    index = newIdx;
                }

                // Only views in one of the two columns can move; anything else is shown again and
                // the drop refused.
                if (owner.getParent() != main) {
                    view.setVisibility(View.VISIBLE);
                    return false;
                }

                owner.removeView(view);
                container.addView(view, index);
                view.setVisibility(View.VISIBLE);

                // answered is not set here; checkCanGo in this class reads second directly.
                setChanged();
                setLatency(null, ansForCmp(view));
                onAfter();
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                if (view != null) {
                    // Same 50 ms shake as the base class; it also shows a view hidden in onTouch
                    // again after a refused drop.
                    TranslateAnimation animation = new TranslateAnimation(-10, 10, 0, 10);
                    animation.setDuration(50);
                    animation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.clearAnimation();
                        }
                    });
                    view.startAnimation(animation);
                    view.setVisibility(View.VISIBLE);
                }
                break;
        }
        return true;
    }

    @Override
    public void close() {
        // The base close detaches the answer views and backPlane; this one releases the second
        // column, the outer layout and the exclusive view.
        super.close();
        if (second != null) {
            second.setOnDragListener(null);
            second = null;
        }
        if (main != null) {
            main.setOnDragListener(null);
            main = null;
        }
        excludeView = null;
    }


}
