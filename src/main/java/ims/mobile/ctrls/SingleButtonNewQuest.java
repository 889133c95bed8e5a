/*
 * Shows a single-choice question as toggle buttons, one for each answer that the skip rules allow.
 * initGUI fills the answer list and lays the buttons out either in a flowing layout or, when a
 * percent buttonWidth has set a column count, in an expandable grid. Both layouts get their
 * buttons from ImgAdapter, and each button carries its answer index as its view id. A click
 * selects that answer alone, refreshes the button states, records latency and may move on to the
 * next question. getAnswersSet writes the selection out, readAns restores it, and the two set
 * overloads let script change it.
 */
package ims.mobile.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import ims.mobile.capi.R;
import ims.mobile.common.Color;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.Html;
import ims.mobile.common.OtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.layouts.ExpandableHeightGridView;
import ims.mobile.common.layouts.FlowLayout;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;

public class SingleButtonNewQuest extends AbstractQuest implements View.OnClickListener {
    protected ExpandableHeightGridView grid;
    private FlowLayout flow;
    protected ArrayList<MDAnswer> answers = new ArrayList<MDAnswer>();
    protected ArrayList<MDAnswer> selected = new ArrayList<MDAnswer>();
    /**
     * The default button size is 100 density units converted to pixels; setProperty can change
     * both.
     */
    private int buttonWidth = Utils.getPixels(getProjectActivity(), 100);
    private int buttonHeight = Utils.getPixels(getProjectActivity(), 100);
    /**
     * A value of zero or less selects the flow layout; a percent buttonWidth turns it into a
     * column count for the grid.
     */
    private int colCount = 0;
    private Color buttonColor = null;
    private String checkImg = null;
    private Bitmap check;

    public SingleButtonNewQuest(ScreenForm sf, MDQuestion question) {
        super(sf, question);
    }

    public void setProperty(String name, String value) {
        super.setProperty(name, value);
        if (name.equals("buttonWidth")) {
            setButtonWidth(value);
        } else if (name.equals("buttonHeight")) {
            setButtonHeight(value);
        } else if (name.equals("checkImg")) {
            setCheckImg(value);
        }
    }

    public void initGUI() {
        DebugMessage.println("sq", DebugMessage.MESSAGE);
        super.initGUI();
        // Both lists are emptied so that a repeated initGUI neither duplicates answers nor keeps
        // an old selection.
        answers.clear();
        selected.clear();
        MDAnswer[] ans = this.getOrderAnswers();
        for (int i = 0; i < ans.length; i++) {
            MDAnswer a = ans[i];
            // Answers hidden by the skip rules are left out, so button ids are positions in this
            // filtered list, not in the question's answer order.
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), a)) {
                addAnswer(a);
            }
        }

        // The margin is 4 density units plus any extra spacing held in air; the grid uses twice
        // this as its spacing.
        int m = Utils.getPixels(getProjectActivity(), 4);
        if (air > 0) {
            m += air;
        }
        ImgAdapter ia = new ImgAdapter();
        if (colCount <= 0) {
            flow = new FlowLayout(getProjectActivity());
            flow.setOrientation(LinearLayout.HORIZONTAL);
            flow.setGravity(Gravity.TOP | Gravity.LEFT);
            boolean br = false;
            for (int i = 0; i < ia.getCount(); i++) {
                // Separators get no button; they only make the next button start on a new line.
                if (answers.get(i) instanceof MDSepAnswer) {
                    br = true;
                    continue;
                }
                FlowLayout.LayoutParams p = new FlowLayout.LayoutParams(getButtonWidth(), getButtonHeight());
                p.setMargins(m, m, m, m);
                p.newLine = br;
                if (br) br = false;
                flow.addView(ia.getView(i, null, null), p);
            }
            addView(flow);
        } else {
            grid = new ExpandableHeightGridView(getProjectActivity());
            grid.setExpanded(true);
            grid.setAdapter(ia);
            grid.setNumColumns(colCount);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            grid.setVerticalSpacing(m * 2);
            grid.setHorizontalSpacing(m * 2);
            addView(grid);
        }
        // The check bitmap is loaded after the buttons are built; MDToggleButton reads it each
        // time it draws.
        if (checkImg != null) {
            loadCheckImg();
        }
    }

    //событие нажатия кнопки
    public void onClick(View v) {
        // The view id is the answer's index, set in getView.
        MDAnswer a = answers.get(v.getId());
        DebugMessage.println("id " + v.getId() + " " + a, DebugMessage.MESSAGE);
        setSelected(a);
        setChanged();
        // Moves on only when onAfter returns true and isGoNext allows it.
        if (onAfter() && isGoNext()) {
            next();
        }
    }

    //сообщение о том,можем ли мы потдастить ответ и перейти к другому вопросу
    public boolean checkCanGo() {
        // A selection is needed only when the question requires an answer.
        return !isAnswerRequired() || selected.size() != 0;
    }

    //добавление ответов
    public void addAnswer(MDAnswer a) {
        // Other and exclusive answers cannot be shown as buttons; the matching exception is thrown
        // and propagates out of initGUI.
        if (a instanceof MDOtherAnswer) {
            throw new OtherException(this);
        }
        if (a instanceof MDExclAnswer) {
            throw new ExcludeException(this);
        }
        answers.add(a);
    }

    public MDAnswer[] getAnswers() {
        return answers.toArray(new MDAnswer[0]);
    }

    //установка ответа
    public void setSelected(MDAnswer a) {
        // Clicking the answer that is already selected keeps it, while any other answer replaces
        // the whole selection, so at most one answer is selected and latency is recorded only on a
        // real change.
        if (!isSelected(a)) {
            clear();
            selected.add(a);
            setLatency(null, null);
        }
        if (grid != null) {
            grid.invalidateViews();
        } else {
            invalidateFlow();
        }
    }

    protected void invalidateFlow() {
        for (int i = 0; i < answers.size(); i++) {
            // Buttons carry ids 0 to n-1, so each one is found by its index; separators have no
            // view and give null.
            View v = flow.findViewById(i);
            if (v != null) {
                if (v instanceof ToggleButton) {
                    ToggleButton b = (ToggleButton) v;
                    b.setChecked(this.isSelected(answers.get(i)));
                    if (getButtonColor() != null) {
                        // With a custom colour, the checked state shows as a darker background
                        // instead of the drawable.
                        b.setBackgroundColor(getButtonColor(b.isChecked()));
                    }
                }
            }
        }
    }

    //получение ответа
    public MDSetAnswer[] getAnswersSet(MDSubQuest sub) {
        if (selected.size() == 0) {
            return null;
        }
        // Code and response both carry the answer code, with one entry per selected answer.
        ArrayList<MDSetAnswer> l = new ArrayList<MDSetAnswer>();
        for (int i = 0; i < selected.size(); i++) {
            MDAnswer a = selected.get(i);
            MDSetAnswer ans = new MDSetAnswer();
            ans.code = a.getCode();
            ans.response = String.valueOf(a.getCode());
            ans.time = SystemClock.currentTimeMillis();
            ans.latency = getLatencyEx(a);
            l.add(ans);
        }
        return l.toArray(new MDSetAnswer[0]);
    }


    /**
     * Subclasses can override this; here every answer gets the question-level latency.
     */
    protected int getLatencyEx(MDAnswer a) {
        return super.getLatency(null, null);
    }

    //считывание ответа из store
    protected void readAns() {
        MDSetAnswer[] set = getStore(getStoreKey());
        if (set != null) {
            for (int i = 0; i < set.length; i++) {
                MDAnswer a = getQuestion().getAnswerForCode(set[i].code);
                if (a != null) {
                    if (a instanceof MDOtherAnswer) {
                        // A stored code that matches an other answer is rejected outright.
                        throw new IllegalArgumentException();
                    }
                    readLatency(a, set[i].latency);
                    // setSelected clears first, so if several codes were stored, only the last
                    // match stays selected.
                    setSelected(a);
                }
            }
        }
    }

    private void readLatency(MDAnswer a, int latency) {
        // Single questions keep one latency for the whole question; other questions keep it per
        // answer.
        if (getQuestion().isSingle()) {
            readLatency(null, null, latency);
        } else {
            readLatency(null, a, latency);
        }
    }

    public boolean isSelected(MDAnswer a) {
        return selected.contains(a);
    }

    //очистка от ответов
    public void clear() {
        selected.clear();
        if (grid != null) {
            grid.invalidateViews();
        } else {
            invalidateFlow();
        }
    }

    /**
     * Builds the buttons for both layouts; the flow layout calls getView directly with no parent.
     */
    public class ImgAdapter extends BaseAdapter {

        public final int getCount() {
            return answers.size();
        }

        public final Object getItem(int position) {
            return answers.get(position);
        }

        public final long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            MDAnswer a = answers.get(position);
            // A new button is created on every call, and convertView is not reused.
            ToggleButton view = new MDToggleButton(getProjectActivity());
            view.setPadding(8, 8, 8, 8);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, getButtonHeight()));
            // Separators become disabled, transparent buttons, so in the grid they fill a cell
            // without responding to clicks.
            if (a instanceof MDSepAnswer) {
                view.setEnabled(false);
                view.setBackgroundColor(0);
            } else {
                view.setOnClickListener(SingleButtonNewQuest.this);
                if (getButtonColor() == null) {
                    view.setBackgroundResource(R.drawable.newtoggle);
                }
            }
            // The id is the position, which onClick and invalidateFlow use to map the button back
            // to its answer.
            view.setId(position);
            // Screen variables are replaced before the HTML is parsed, and both states use the
            // same text so toggling does not change the label.
            Spanned text = Html.fromHtml(getProjectActivity(), getScreen().replaceVars((a.getTxt(getProjectActivity().getProjectLocale()))));
            view.setTextOn(text);
            view.setTextOff(text);
            view.setText(text);
            view.setTextColor(getForegroundColor().getRGB());
            view.setTypeface(getFont().getTypeface());
            view.setTextSize(getFont().getTextSize());
            view.getPaint().setUnderlineText(getFont().isUnderline());
            if (isSelected(a)) {
                view.setChecked(true);
            }
            if (getButtonColor() != null) {
                view.setBackgroundColor(getButtonColor(view.isChecked()));
            }
            return view;
        }
    }

    protected void set(MDSubQuest sub, String s) {
        super.set(sub, s);
        // During initialisation an empty value only clears the stored answer; afterwards it also
        // clears the selection, then stores and redraws.
        if (isInit()) {
            if (s.equals("")) {
                setStore(getStoreKey(), null);
            }
        } else {
            if (s.equals("")) {
                setChanged();
                clear();
            }
            storeAns();
            repaint();
        }
    }

    protected void set(MDSubQuest sub, MDAnswer a) {
        super.set(sub, a);
        // During initialisation the answer goes straight into the store, where readAns later picks
        // it up; afterwards it is selected on screen and stored.
        if (isInit()) {
            MDSetAnswer ans = new MDSetAnswer();
            ans.code = a.getCode();
            ans.response = String.valueOf(a.getCode());
            ans.time = SystemClock.currentTimeMillis();
            ans.latency = getLatency(null, null);
            setStore(getStoreKey(), new MDSetAnswer[]{ans});
        } else {
            setChanged();
            setSelected(a);
            storeAns();
            repaint();
        }
    }

    public int getButtonWidth() {
        return buttonWidth;
    }

    public void setButtonWidth(String width) {
        // Examples: an empty value gives WRAP_CONTENT; "25%" gives colCount (int)(100/25 + 0.5) =
        // 4 and "30%" gives (int)(3.33 + 0.5) = 3, both leaving buttonWidth as it was; "120px" or
        // "120" gives 120 density units in pixels.
        if ((width.equals(""))) {
            buttonWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        } else if (width.contains("%") && Utils.StrToInt(width.replace("%", "")) <= 100) {
            colCount = (int) (100.0 / Utils.StrToInt(width.replace("%", "")) + 0.5);
        } else {
            int bw = Utils.StrToInt(width.contains("px") ? width.replace("px", "") : width);
            // A result of -1 from StrToInt leaves the width unchanged.
            if (bw == -1) {
                return;
            }
            buttonWidth = Utils.getPixels(getProjectActivity(), bw);
        }
    }

    public int getButtonHeight() {
        return buttonHeight;
    }

    public void setButtonHeight(String height) {
        int bh = Utils.StrToInt(height.contains("px") ? height.replace("px", "") : height);
        // A result of -1 from StrToInt leaves the height unchanged.
        if (bh == -1) {
            return;
        }
        buttonHeight = Utils.getPixels(getProjectActivity(), bh);
    }

    public void loadCheckImg() {
        check = Utils.getBitmapFromAssets(getProjectActivity(), checkImg, R.drawable.check, -1, -1);
    }

    public void setCheckImg(String filePath) {
        // Blank paths are ignored, so any earlier image path stays in place.
        if (filePath == null || filePath.trim().equals("")) {
            return;
        }
        checkImg = filePath;
    }

    class MDToggleButton extends ToggleButton {
        public MDToggleButton(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        /**
         * When the button is checked, the check bitmap is centred; a 200x100 button with a 40x40
         * image draws it at (80, 30).
         */
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (isChecked() && check != null) {
                canvas.drawBitmap(check, (canvas.getWidth() - check.getWidth()) / 2, (canvas.getHeight() - check.getHeight()) / 2, null);
            }
        }
    }

    private int getButtonColor(boolean isChecked) {
        // Checked buttons use a darker shade of the set colour; callers use this only when
        // getButtonColor() is not null.
        return isChecked ? getButtonColor().darker() : getButtonColor().getRGB();
    }

    public Color getButtonColor() {
        return buttonColor;
    }

    public void setButtonColor(Color buttonWebColor) {
        this.buttonColor = buttonWebColor;
    }

    public void close() {
        // Listeners are removed so the buttons no longer call back into this object; the lists
        // become null, so no other method may be called after close.
        if (grid != null) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View v = grid.getChildAt(i);
                v.setOnClickListener(null);
            }
            grid = null;
        }
        if (flow != null) {
            for (int i = 0; i < flow.getChildCount(); i++) {
                View v = flow.getChildAt(i);
                v.setOnClickListener(null);
            }
            flow = null;
        }
        if (checkImg != null) {
            checkImg = null;
        }
        if (answers != null) {
            answers.clear();
            answers = null;
        }
        if (selected != null) {
            selected.clear();
            selected = null;
        }
    }
}
