/*
 * Lays out a single-choice question as a horizontal scale: a header row of answer labels above a
 * row of centred radio buttons, with each column taking an equal share of the width. initGUI
 * builds both rows and counts the visible answers into cols before calling super.initGUI, because
 * addAnswer divides column weights by cols. Labels and components are appended in parallel lists,
 * so a tap on a label clicks the button at the same index. An other answer also adds a text field
 * below the rows.
 */
package ims.mobile.ctrls;

import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import ims.mobile.common.Html;
import ims.mobile.common.OneOtherException;
import ims.mobile.common.ctrls.RadioButtonCenter;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.script.SkipAskImpl;

import java.util.ArrayList;

public class SingleProgressQuest extends SingleQuest {

    private LinearLayout header;
    private LinearLayout ansrow;

    private int cols = 0;
    /**
     * Vertical alignment of the header labels; addAnswer combines it with CENTER_HORIZONTAL.
     */
    private int ansLabelGravity=Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
    private ArrayList<TextView> labels;

    public SingleProgressQuest(ScreenForm screen,MDQuestion md){
        super(screen,md);
        // For one specific project id the default becomes bottom-aligned; setProperty can still
        // override it.
        if(getProjectActivity().getProjectId().equals("98bfb2b309bf1df773e181649ecbfd0c"))
            ansLabelGravity=Gravity.BOTTOM;
    }

    public void setProperty(String id,String val){
        // "top" gives TOP, "center" gives centred, and any other value gives BOTTOM; this property
        // is handled here and not passed to super.
        if(id.equals("style.vTextAlign")) {
            if(val.equals("top")) {
                ansLabelGravity=Gravity.TOP;
            }else
            if(val.equals("center"))
                ansLabelGravity=Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
            else
                ansLabelGravity=Gravity.BOTTOM;
            return;
        }
        super.setProperty(id, val);
    }

    protected View cmpForLabel(TextView lbl){
        // Works because addAnswer appends the label and the component for an answer in the same
        // call, so both share an index.
        int i=labels.indexOf(lbl);
        return i==-1 ? null : cmp.get(i);
    }

    public void initGUI(){
        header = new LinearLayout(getProjectActivity());
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.TOP);
        addView(header);
        labels = new ArrayList<TextView>();

        ansrow = new LinearLayout(getProjectActivity());
        ansrow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        ansrow.setOrientation(LinearLayout.HORIZONTAL);
        ansrow.setGravity(Gravity.TOP);
        addView(ansrow);

        // Counted with the same askAnswer filter that decides which answers are shown.
        cols = 0;
        for (MDAnswer ans : getOrderAnswers())
            if(SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(),ans))
                cols++;
        super.initGUI();
    }


    public void addAnswer(MDAnswer ans) {
        // Only one other answer is allowed per question.
        if (ans instanceof MDOtherAnswer && listMDOther.size() > 0)
            throw new OneOtherException(this);
        TextView lbl = new AppCompatTextView(getProjectActivity());
        lbl.setText(Html.fromHtml(getProjectActivity(),getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
        // Each label gets weight 100/cols; with 4 columns that is 25 each, giving equal widths.
        lbl.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
        ((LinearLayout.LayoutParams) lbl.getLayoutParams()).weight = 100f / cols;
        ((LinearLayout.LayoutParams) lbl.getLayoutParams()).gravity = Gravity.CENTER;
        lbl.setGravity(ansLabelGravity | Gravity.CENTER_HORIZONTAL);
        lbl.setTextColor(getForegroundColor().getRGB());
        lbl.setTypeface(getFont().getTypeface());
        lbl.setTextSize(getFont().getTextSize());
        lbl.getPaint().setUnderlineText(getFont().isUnderline());
        lbl.setOnTouchListener(this);
        setAir(lbl);
        header.addView(lbl);
        labels.add(lbl);
        answers.add(ans);
        View cmp = createCmpForAns(ans);
        cmp.setOnClickListener(this);
        cmp.setOnFocusChangeListener(this);
        // Separator answers get the view returned by switchToSeparator; the listeners above were
        // set on the original component.
        if(ans instanceof MDSepAnswer)
            cmp=switchToSeparator(cmp);
        cmp.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) cmp.getLayoutParams()).weight = 100f / cols;
        ((LinearLayout.LayoutParams) cmp.getLayoutParams()).gravity = Gravity.CENTER;
        setAir(cmp);
        ansrow.addView(cmp);
        // The text field goes into the question's own layout below the two rows and is tracked in
        // listOther and listMDOther.
        if (ans instanceof MDOtherAnswer) {
            EditText oth = new AppCompatEditText(getProjectActivity());
            oth.setOnEditorActionListener(this);
            oth.setInputType(InputType.TYPE_CLASS_TEXT);
            oth.setOnTouchListener(this);
            oth.setOnFocusChangeListener(this);
            addView(oth);
            listOther.add(oth);
            listMDOther.add((MDOtherAnswer) ans);
        }
        this.cmp.add(cmp);
    }

    protected View createCmpForAns(MDAnswer ans) {
        RadioButton rb = new RadioButtonCenter(getProjectActivity());
        rb.setOnFocusChangeListener(this);
        return rb;
    }

    public boolean onTouch(View v, MotionEvent e) {
        // A touch released on a header label clicks the radio button in the same column and is
        // consumed even if that component is not a RadioButton; all other touches go to super.
        if(e.getAction()==MotionEvent.ACTION_UP && labels.contains(v)){
            View c=cmpForLabel((TextView)v);
            if(c instanceof RadioButton)
                ((RadioButton)c).performClick();
            return true;
        }
        return super.onTouch(v, e);
    }

}
