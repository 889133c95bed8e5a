/*
 * Shows one labelled text field per sub-question of a question, checks what is typed against an
 * optional regular expression and stores each non-blank field as the answer for its sub-question.
 * initGUI builds the rows through addSubQuest, createCmp and createStandardLine, which fill the
 * parallel lists subquests and cmp. Focus, editor-action, key and touch callbacks move activeSq
 * between rows, validate content and show or hide the keyboard. When the responsive property is
 * on, onMeasure rebuilds the rows whenever the width crosses a pixel border, stacking each label
 * above its field on narrow screens. close detaches the listeners and nulls the lists, after which
 * several callbacks return early.
 */
package ims.mobile.ctrls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.DictAdapter;
import ims.mobile.common.Html;
import ims.mobile.common.RE;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Open answer question with a list of sub-questions
 *
 */
public class TextTableQuest extends AbstractQuest implements
        TextView.OnEditorActionListener, View.OnFocusChangeListener,
        TextWatcher {

    /**
     * Sub-questions in display order; index i here matches index i in cmp, and the get…4… lookups
     * rely on that.
     */
    protected Vector<MDSubQuest> subquests = new Vector<MDSubQuest>();
    /**
     * Sub-question whose field currently takes input; null once nextSq or prevSq runs past either
     * end.
     */
    protected MDSubQuest activeSq = null;
    /**
     * Row container per sub-question, whose child 1 is the EditText; in responsive narrow mode
     * this is the inner line, not the outer wrap.
     */
    protected ArrayList<ViewGroup> cmp = new ArrayList<ViewGroup>();

    private String dictionary = null;
    /**
     * Passed to an InputFilter.LengthFilter for each field, so it only affects rows created after
     * it changes.
     */
    private int maxLength = 20;
    private String func = "";
    /**
     * Layout weight of the label; the field gets 1 minus this, so 0.3 gives label 0.3 and field
     * 0.7.
     */
    protected float questWeight = 0.5f;

    /**
     * Text of the active field at its last accepted state, restored by afterTextChanged when a
     * check fails.
     */
    private String lastProperValue = "";
    /**
     * Set after an editor action has already stored the answer, so the focus loss that follows
     * skips doing it a second time.
     */
    boolean isEditorAction = false;

    /**
     * Handed to DictAdapter when the field has a dictionary; only the value "yes" sets it, and it
     * stays true if the property is never given.
     */
    private boolean searchBegin = true;
    /**
     * Hides every label, leaving the field as the only visible weighted child, so it fills the
     * row.
     */
    private boolean hideSubQuest = false;
    /**
     * small is recomputed on each measure pass; isResponsive needs both flags to be true.
     */
    private boolean responsive = false;
    private boolean small = false;
    /**
     * Pixels converted from TableQuest.RESPONSIVE_BORDER_VALUE dip. onMeasure compares it with the
     * measured width, which is also in pixels.
     */
    private int responsiveBorderPx = Utils.getPixels(getProjectActivity(), TableQuest.RESPONSIVE_BORDER_VALUE);

    public TextTableQuest(ScreenForm scr, MDQuestion quest) {
        super(scr, quest);
    }

    @Override
    public void setProperty(String id, String value) {
        super.setProperty(id, value);
        if (id.equals("dictionary"))
            setDictionary(value);
        else if (id.equals("func"))
            setFunc(value);
        else if (id.equals("subwidth")) {
            // A subwidth of "0", or one that converts to 0, hides the labels instead and puts the
            // weight back to 0.5, which keeps the field weight non-zero.
            questWeight = Utils.percentToFloat(value, questWeight);
            if (questWeight == 0 || value.equals("0")) {
                hideSubQuest = true;
                questWeight = 0.5f;
            }
        } else if (id.equals("responsive")) {
            responsive = value.equals("yes");
        } else if (id.equals("searchBegin"))
            setSearchBegin(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (responsive) { // check widths
            // Only the width is used for the decision; the height is only logged.
            int specW = MeasureSpec.getSize(widthMeasureSpec);
            int specH = MeasureSpec.getSize(heightMeasureSpec);

            boolean old = small;
            small = specW < responsiveBorderPx;
            DebugMessage.println("specW:" + specW + " specH:" + specH + " density:" +
                    getResources().getDisplayMetrics().density + " responsiveBorderPx:" + responsiveBorderPx +
                    " small:" + small);
            // Rows are rebuilt only when the side of the border changes, so measure passes on the
            // same side cost nothing; readAns then puts stored answers back into the newly created
            // fields.
            if (old != small) {
                DebugMessage.println("rebuild - responsive changed");
                reloadAnswers();
                readAns();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected boolean isResponsive() {
        return responsive && small;
    }

    @Override
    public void initGUI() {
        super.initGUI();

        setOrientation(LinearLayout.VERTICAL);
        // Both lists are cleared before rebuilding so that a second initGUI does not leave stale
        // entries that break the index pairing.
        setGravity(Gravity.TOP | Gravity.TOP);
        subquests.removeAllElements();
        cmp.clear();

        // Parity toggles only when a parity colour exists and only for rows actually shown, so
        // rows skipped by askSubQuest do not break the alternation.
        boolean parity = false;
        for (MDSubQuest sq : getOrderSubQuest()) {
            if (SkipAskImpl.askSubQuest(getScreen().getScreen(), getQuestion(), sq)) {
                addSubQuest(sq, parity);
                if (getParityColor() != null)
                    parity = !parity;
            }
        }
    }

    /**
     * Keyboard icon shown inside the edit fields
     */
    protected int getIcon() {
        return R.drawable.keyboard;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);

        // After close cmp is null; late focus events from detached views stop here.
        if (cmp == null)
            return;

        if (v instanceof EditText) {
            EditText et = (EditText) v;
            // On focus loss, invalid text is cleared with a message; valid text records latency
            // and marks the question changed unless an editor action just did so, in which case
            // only the flag is reset.
            if (!hasFocus) {
                String result = checkContent(et);
                if (result != null) {
                    et.setText("");
                    Toast.makeText(getProjectActivity(), result,
                            Toast.LENGTH_SHORT).show();
                } else if (!isEditorAction) {
                    // ANDROID fix for keyboard Done key behaviour
                    setLatency(activeSq, null);
                    setChanged();
                    onAfter();
                } else
                    isEditorAction = false;
            } else {
                // On focus gain the row's sub-question becomes active, which also stores its
                // current text in lastProperValue.
                MDSubQuest sq = getSq4Edit(et);
                if (sq != null)
                    setActive(sq);
            }
        }
    }

    protected String checkContent(TextView v) {
        return checkContent(v.getText().toString().trim(), false);
    }

    /**
     * @param value    new content
     * @param editMode if checking user{true} input of after paste text{false}
     * @return null - no errors or error message
     */
    protected String checkContent(String value, boolean editMode) {
        try {
            String exp = getFunc();

            // An empty value is accepted before func is looked at, so a blank field never fails
            // the check.
            if (value.equals("")) //empty text and ANY format is always ok
                return null;

            // Only the non-edit path tests func; with editMode true the method falls through to
            // return null.
            if (!editMode && (exp != null) && !exp.equals("")) {
                exp = exp.trim();

                if (exp.equalsIgnoreCase("return true;"))
                    return null;

                // Only the form return /pattern/.test(value); is understood: for "return
                // /^[0-9]+$/.test(value);" the substring from index 8, just past "return /", up to
                // the closing "/.test" leaves "^[0-9]+$", which is then matched against the value.
                if (exp.startsWith("return /") && exp.endsWith("/.test(value);")) {
                    exp = exp.substring(8, exp.indexOf("/.test(value);"));
                    RE r = new RE(exp);
                    if (r.match(value))
                        return null;

                    return getProjectActivity().getString(R.string.quest_func);
                }

                // Any other non-empty func is logged and the value is accepted.
                DebugMessage.println(String.format("Bad regExp format %s", getFunc()), DebugMessage.WARNING);
            }
        } catch (Exception e) {
            // Exceptions, such as an invalid pattern, are logged and the value is accepted.
            DebugMessage.println(e);
        }

        return null;
    }

    public void addSubQuest(MDSubQuest sq, boolean parity) {
        // activate first sq if nothing is active
        if (activeSq == null)
            activeSq = sq;

        subquests.addElement(sq);
        ViewGroup v = createCmp(sq, parity);
        addView(v);
        // For a responsive wrap, child 1 is the inner line that holds the field; storing it lets
        // getSq4Edit find the row through the field's parent.
        if (isResponsive() && v.getTag().equals("ResponsiveWrap"))
            cmp.add((ViewGroup) v.getChildAt(1));
        else
            cmp.add(v);
    }

    public EditText getEdit4Sq(MDSubQuest sq) {
        ViewGroup ll = getCmp4Sq(sq);

        return ll == null ? null : getEdit4Cmp(ll);
    }

    public EditText getEdit4Cmp(ViewGroup ll) {
        // Descends one level only when given a responsive wrap; entries stored in cmp already hold
        // the field at child 1.
        if (isResponsive() && ll.getChildAt(1) instanceof ViewGroup)
            ll = ((ViewGroup) ll.getChildAt(1));
        return ((EditText) ll.getChildAt(1));
    }

    public MDSubQuest getSq4Edit(EditText et) {
        // Works because the field's direct parent is the line stored in cmp.
        return getSq4Cmp((ViewGroup) et.getParent());
    }

    public ViewGroup getCmp4Sq(MDSubQuest sq) {
        // Returns null for a sub-question that was never added, for example one skipped by
        // askSubQuest.
        int i = subquests.indexOf(sq);
        return i == -1 ? null : cmp.get(i);
    }

    public MDSubQuest getSq4Cmp(ViewGroup ll) {
        int i = cmp.indexOf(ll);

        return i == -1 ? null : subquests.get(i);
    }

    /**
     * Create and add GUI element for the specified sub question
     */
    protected ViewGroup createCmp(MDSubQuest subQuest, boolean parity) {
        LinearLayout ll = createStandardLine(subQuest, parity);

        // In responsive narrow mode the standard line, whose own label is hidden, goes under a
        // full-width centred label inside a vertical wrap padded by 20 dip top and bottom.
        if (isResponsive()) {
            LinearLayout wrap = new LinearLayout(getProjectActivity());
            wrap.setTag("ResponsiveWrap");
            wrap.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            wrap.setOrientation(LinearLayout.VERTICAL);
            int padding = Utils.getPixels(getProjectActivity(), 20);
            wrap.setPadding(wrap.getPaddingLeft(), wrap.getPaddingTop() + padding, wrap.getPaddingRight(), wrap.getPaddingBottom() + padding);
            // Same colour choice as the line: parity rows take the background colour if one is
            // set, all others the parity colour.
            if (parity && (getBgColor() != null))
                wrap.setBackgroundColor(getBgColor().getRGB());
            else if (getParityColor() != null)
                wrap.setBackgroundColor(getParityColor().getRGB());

            TextView tv = new AppCompatTextView(getProjectActivity());
            tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            tv.setGravity(Gravity.CENTER);
            tv.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(subQuest.getTxt(getProjectActivity().getProjectLocale()))));

            tv.setTextColor(getForegroundColor().getRGB());
            tv.setTextSize(getFont().getTextSize());
            tv.setTypeface(getFont().getTypeface());
            tv.getPaint().setUnderlineText(getFont().isUnderline());

            wrap.addView(tv);
            wrap.addView(ll);
            return wrap;
        }
        return ll;
    }

    protected LinearLayout createStandardLine(MDSubQuest subQuest, boolean parity) {
        LinearLayout ll = new LinearLayout(getProjectActivity());
        ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.TOP | Gravity.TOP);

        if (parity && (getBgColor() != null))
            ll.setBackgroundColor(getBgColor().getRGB());
        else if (getParityColor() != null)
            ll.setBackgroundColor(getParityColor().getRGB());

        TextView tv = new AppCompatTextView(getProjectActivity());

        // Text
        tv.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        tv.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(subQuest.getTxt(getProjectActivity().getProjectLocale()))));
        ((LayoutParams) tv.getLayoutParams()).gravity = Gravity.CENTER;
        ((LayoutParams) tv.getLayoutParams()).weight = questWeight;

        // The label stays in the line but is GONE, so it takes no space and the field takes the
        // full width.
        if (hideSubQuest || isResponsive())
            tv.setVisibility(GONE);

        tv.setTextColor(getForegroundColor().getRGB());
        tv.setTextSize(getFont().getTextSize());
        tv.setTypeface(getFont().getTypeface());
        tv.getPaint().setUnderlineText(getFont().isUnderline());
        setAir(tv);
        ll.addView(tv);

        // Edit
        EditText et = new AppCompatEditText(getProjectActivity());
        // A dictionary swaps the plain field for an auto-complete field whose suggestions come
        // from DictAdapter, with variables in the dictionary name replaced first.
        if (getDictionary() != null) {
            et = new AppCompatAutoCompleteTextView(getProjectActivity());
            String dict = getScreen().replaceVars(getDictionary());
            DebugMessage.println("dictionary="+getDictionary()+", searchBegin="+isSearchBegin(), DebugMessage.MESSAGE);
            ((AutoCompleteTextView) et).setAdapter(new DictAdapter(this, dict, isSearchBegin()));
        }

        et.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) et.getLayoutParams()).gravity = Gravity.CENTER;
        ((LayoutParams) et.getLayoutParams()).weight = 1f - questWeight;

        et.setTextColor(getForegroundColor().getRGB());
        et.setTypeface(getFont().getTypeface());
        et.setTextSize(getFont().getTextSize());
        et.getPaint().setUnderlineText(getFont().isUnderline());

        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaxLength())});

        // The control itself listens to editing, focus and text changes for every field, so each
        // callback looks up the row from the view it receives.
        et.setOnEditorActionListener(this);
        et.setOnFocusChangeListener(this);
        et.addTextChangedListener(this);
        addKeybordImg2Text(et);

        setAir(et);
        ll.addView(et);

        return ll;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Back released: the active field is checked and a message shown, but its text is kept
            // and the event still goes on to the parent.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {  // validate the active field when back is pressed
                EditText et = getEdit4Sq(activeSq);
                if (et != null) {
                    String result = checkContent(et);
                    if (result != null) {
                        Toast.makeText(getProjectActivity(), result, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The touch is handled normally first; the keyboard check below runs after it and does not
        // change the returned result.
        boolean result = super.dispatchTouchEvent(event);

        EditText et = getEdit4Sq(activeSq);
        // hide the keyboard when the keyboard icon at the right of the field is touched
        if ((event.getAction() == MotionEvent.ACTION_UP) && getProjectActivity().isKeyboardVisible()) {
            int[] etOnScreen = new int[2];
            et.getLocationOnScreen(etOnScreen);
            // The icon starts at the field's right screen edge minus right padding and icon width:
            // a field at x=100, width 400, padding 10 and icon right bound 40 gives 450, so a
            // release at raw x 460 hides the keyboard.
            if ((etOnScreen[0] + et.getWidth() - et.getPaddingRight() - Math.max(keyDraw.getBounds().right, keyDraw.getBounds().left)) < event.getRawX())
                getProjectActivity().hideKeyboard(et);
        }

        return result;
    }

    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);
        if (!value)
            return;

        for (int i = 0; i < cmp.size(); i++)
            addKeybordImg2Text(getEdit4Cmp(cmp.get(i)));
    }

    private Drawable keyDraw;

    private Drawable getKeyboardDrawable(TextView tv) {
        if (keyDraw != null)
            return keyDraw;

        Bitmap thumbBitmap = BitmapFactory.decodeResource(getResources(), getIcon());
        // Scales the icon to the text area height: a 60 px field with 10 px top and bottom padding
        // gives 40, and an 80 px bitmap gets factor 0.5.
        float height = tv.getHeight() - tv.getPaddingTop() - tv.getPaddingBottom();
        float factor = height * 1f / thumbBitmap.getHeight();
        Matrix m = new Matrix();
        m.preScale(factor, factor);
        thumbBitmap = Bitmap.createBitmap(thumbBitmap, 0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight(), m, true);
        Drawable drawable = new BitmapDrawable(getResources(), thumbBitmap);

        // not cached until the view has been laid out
        if (tv.getHeight() == 0)
            return drawable;

        keyDraw = drawable;
        return keyDraw;
    }

    private void addKeybordImg2Text(final TextView tv) {
        // Waits for the next layout so the field has a real height for scaling, then removes
        // itself so the icon is set once per call.
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getKeyboardDrawable(tv), null);
                tv.setCompoundDrawablePadding(7);
                tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // ANDROID  on "Done" in keyboard actionId=6
        DebugMessage.println("action " + actionId + " " + event, DebugMessage.MESSAGE);

        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            // Ignores actions from fields that are no longer in cmp, or any after close.
            if (cmp == null || v.getParent() == null || !cmp.contains(v.getParent())) {
                DebugMessage.println("TextView " + v + " of question " + getCtrlId() + " already closed; cmp: " + cmp);
                return false;
            }

            String result = checkContent(v);
            if (result != null) {
                Toast.makeText(getProjectActivity(), result,
                        Toast.LENGTH_SHORT).show();
                // Returning true consumes the action, so the keyboard does not move on from a
                // field that failed the check.
                return true;
            }

            setLatency(activeSq, null);
            setChanged();
            // Only when onAfter returns true does the flag block the duplicate store on focus loss
            // and the move to the next sub-question start.
            if (onAfter()) {
                isEditorAction = true;
                // After the last sub-question nextSq leaves activeSq null; the keyboard is then
                // hidden and, if isGoNext allows, the screen goes to next.
                if (!nextSq()) {
                    getProjectActivity().hideKeyboard(getEdit4Sq(activeSq));
                    if (isGoNext())
                        next();
                }
            }
        }

        // Returning false also lets the platform apply its default handling of Done and Next.
        return false;
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        // With editMode true checkContent skips the func test, so this returns null and
        // lastProperValue follows each edit; the replace branch puts back the last accepted text
        // whenever a message is returned.
        String result = checkContent(s.toString(), true);
        if (result != null) {
            Toast.makeText(getProjectActivity(), result, Toast.LENGTH_SHORT)
                    .show();
            s.replace(0, s.length(), lastProperValue);
        } else {
            lastProperValue = s.toString();
        }
    }

    @Override
    protected void setActive() {
        super.setActive();
        // Focus and keyboard go to the active sub-question's field when the question itself
        // becomes active.
        EditText et = getEdit4Sq(activeSq);
        if (et != null) {
            et.requestFocus();
            getProjectActivity().showKeyboard(et);
        }
    }

    @Override
    protected void setInactive() throws ScriptGoException, ScriptBreakException {
        // The keyboard is hidden and focus cleared before super.setInactive, which may throw a
        // script exception.
        EditText et = getEdit4Sq(activeSq);
        if (et != null) {
            getProjectActivity().hideKeyboard(et);
            et.clearFocus();
        }
        super.setInactive();
    }

    /**
     * @return true if the answer requirement of the question is met
     */
    public boolean checkCanGo() {
        // 'Y' needs every shown field non-blank and 'O' at least one; with no rows 'Y' passes and
        // 'O' fails; any other value always passes.
        if (getAnswerRequired() == 'Y') {
            for (int i = 0; i < cmp.size(); i++)
                if (getEdit4Cmp(cmp.get(i)).getText().toString().trim().equals(""))
                    return false;
            return true;
        } else if (getAnswerRequired() == 'O') {
            for (int i = 0; i < cmp.size(); i++)
                if (!getEdit4Cmp(cmp.get(i)).getText().toString().trim().equals(""))
                    return true;
            return false;
        } else
            return true;
    }

    public void setActive(MDSubQuest activeSq) {
        this.activeSq = activeSq;

        if (activeSq == null)
            return;

        // Records the starting text of the newly active field for afterTextChanged.
        lastProperValue = getEdit4Sq(activeSq).getText().toString();
    }

    public boolean nextSq() {
        // With three sub-questions: from null it starts at index 0, from index 1 it goes to 2, and
        // from 2 it becomes null and returns false.
        if (activeSq == null && subquests.size() > 0) {
            setActive(subquests.elementAt(0));
        } else if (activeSq != null) {
            int i = subquests.indexOf(activeSq) + 1;
            if (i < subquests.size())
                setActive(subquests.elementAt(i));
            else
                setActive(null);
        }
        return (activeSq != null);
    }

    public boolean prevSq() {
        // Mirror of nextSq: from null it starts at the last sub-question, and stepping back from
        // the first leaves activeSq null.
        if (activeSq == null && subquests.size() > 0) {
            setActive(subquests.elementAt(subquests.size() - 1));
        } else if (activeSq != null) {
            int i = subquests.indexOf(activeSq) - 1;
            if (i >= 0)
                setActive(subquests.elementAt(i));
            else
                setActive(null);
        }
        return (activeSq != null);
    }

    public String getDictionary() {
        return dictionary;
    }

    public void setDictionary(String dictionary) {
        // Null or empty values are ignored, so a dictionary set earlier stays in place.
        if (dictionary == null || dictionary.equals(""))
            return;
        this.dictionary = dictionary;
    }

    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    public void setSearchBegin(String val) {
        searchBegin = val.equals("yes");
    }

    public boolean isSearchBegin() {
        return searchBegin;
    }

    @Override
    public MDSetAnswer[] getAnswersSet(MDSubQuest sq) {
        if (cmp == null)
            return null;

        EditText et = getEdit4Sq(sq);

        // A blank or missing field gives no answer; otherwise one answer with a null code, the
        // trimmed text, the current time and the recorded latency.
        if (et != null && !et.getText().toString().trim().equals("")) {
            MDSetAnswer[] ans = new MDSetAnswer[1];
            ans[0] = new MDSetAnswer();
            ans[0].code = null;
            ans[0].response = et.getText().toString().trim();
            ans[0].time = SystemClock.currentTimeMillis();
            ans[0].latency = getLatency(sq, null);
            return ans;
        }

        return null;
    }

    protected void readAns() {
        MDSetAnswer[] ans;
        // Walks all sub-questions of the question, not only the shown ones; those without a field
        // or without exactly one stored answer are skipped.
        for (int i = 0; i < getQuestion().getSubsCount(); i++) {
            MDSubQuest sq = getQuestion().getSubQuest(i);
            ans = getStore(getStoreKey(sq));

            if (ans == null || ans.length != 1)
                continue;

            EditText et = getEdit4Sq(sq);
            if (et == null)
                continue;

            readLatency(sq, null, ans[0].latency);

            et.setText(ans[0].response);
        }
    }

    protected void set(MDSubQuest sq, String response) {
        super.set(sq, response);

        if (sq == null) {
            DebugMessage.print("Incorrect script call: 'set' for sub-question "
                    + getCtrlId(), DebugMessage.ERROR);
        } else {
            // Before init the store is written directly, with null for an empty response;
            // afterwards the text goes into the field and storeAns saves it from there.
            if (isInit()) {
                if (response == null || response.equals(""))
                    setStore(getStoreKey(sq), null);
                else {
                    MDSetAnswer ans = new MDSetAnswer();
                    ans.code = null;
                    ans.response = response;
                    ans.time = SystemClock.currentTimeMillis();
                    ans.latency = getLatency(sq, null);

                    setStore(getStoreKey(sq), new MDSetAnswer[]{ans});
                }
            } else {
                EditText et = getEdit4Sq(sq);
                if (response == null)
                    et.setText("");
                else
                    et.setText(response);
                setChanged(); // mark as changed
                storeAns();
                repaint();
            }
        }
    }

    @Override
    public void close() {
        // After this the null lists make onFocusChange, onEditorAction and getAnswersSet return
        // early.
        if (subquests != null) {
            subquests.clear();
            subquests = null;
        }
        activeSq = null;
        if (cmp != null) {
            // Each field's listeners are removed so later callbacks no longer reach this control.
            for (ViewGroup v : cmp) {
                EditText et = getEdit4Cmp(v);
                et.setOnEditorActionListener(null);
                et.setOnFocusChangeListener(null);
                et.removeTextChangedListener(this);
            }
            cmp.clear();
            cmp = null;
        }
        dictionary = null;
        func = null;
        lastProperValue = null;
    }

    @Override
    public void clear() {
    }
}
