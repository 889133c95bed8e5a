/*
 * Holds one questionnaire screen as a grid of items and drives its lifecycle. init binds the
 * screen metadata and its stored answer set, and append builds the item list. show runs the
 * address, loop-variable and script steps, then builds the GUI and picks the item to focus.
 * beforeClose runs hidden and after handlers and the answer checks before the answer set is saved.
 * executeScript turns script Go, Break and Clone exceptions into history, storage, navigation and
 * end-of-interview actions on the ProjectActivity, and next, prev and replaceVars give focus
 * movement and %name% expansion.
 */
package ims.mobile.ctrls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Toast;

import ims.mobile.capi.R;
import ims.mobile.common.Color;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.OneOtherException;
import ims.mobile.common.OtherException;
import ims.mobile.common.RE;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.layouts.GridLayout;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDItem;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDVirtItem;
import ims.mobile.quota.IneffectiveInterviewException;
import ims.mobile.script.GlobalsImpl;
import ims.mobile.script.NoAnswerException;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptCloneException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptRunException;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetScreen;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class ScreenForm extends GridLayout {
    /**
     * Set by setBgColor and returned by getBorderColor; null until setBgColor is called.
     */
    private Color bgColor;
    private ProjectActivity pa;
    private MDItem screen;
    private MDSetScreen setScreen;
    /**
     * Items in display order; append swaps in a longer array, so focus movement follows insertion
     * order.
     */
    private AbstractItem[] items = new AbstractItem[0];
    /**
     * Focused item; show and setActive assign it, and setActive(null) clears it without
     * deactivating the old item.
     */
    private AbstractItem active = null;
    /**
     * Set once by close; close and beforeClose return at once when it is true.
     */
    private boolean closed = false;
    /**
     * Start time for getLatency; setLastStore resets it at the end of initGUI.
     */
    private long lastStore = SystemClock.currentTimeMillis();
    /**
     * True from initGUI until close; on forward navigation beforeClose runs hidden handlers and
     * checks only while it is true.
     */
    private boolean inited = false;
    /**
     * Built on the first findQuest call and reused afterwards.
     */
    private RE reQuest = null;

    public ScreenForm(ProjectActivity pa) {
        super(pa);
        this.pa = pa;

    }

    public ProjectActivity getProjectActivity() {
        return pa;
    }

    public void init(ProjectActivity pa, MDItem screen) {
        this.screen = screen;
        this.pa = pa;

        // When storage has no answer set for this id an empty one is made, so setScreen is
        // non-null after init and later storage calls can rely on it.
        setScreen = pa.getStorage().getSetScreen(screen.getId());
        if (setScreen == null) setScreen = new MDSetScreen(screen.getId());
        DebugMessage.println("" + screen.getId(), DebugMessage.MESSAGE);
    }

    public void initCMP() {
        DebugMessage.println(screen.getId(), DebugMessage.MESSAGE);

    }

    public MDQuestion findQuest(String questId) {
        if (reQuest == null)
            reQuest = new RE("^([0-9a-z]{4})_(([0-9a-z]{4}_)*([0-9a-z]{32}))$", RE.MATCH_CASEINDEPENDENT);

        for (int i = 0; i < screen.getQuestionsLen(); i++) {
            MDQuestion item = screen.getQuestion(i);
            String qId = item.getQuestId();
            // Ids made of four letters or digits, an underscore, any further four-character groups
            // each ending in an underscore, and a final 32-character part match
            // case-insensitively, and only that last part (group 4) is compared. Any other id is
            // compared whole.
            if (reQuest.match(item.getQuestId())) qId = reQuest.getParen(4);
            if (qId.equals(questId)) return item;
        }

        // Unlike getItemForInnerId and getItemForId, which return null, a missing question here
        // throws.
        throw new IllegalArgumentException("Question not found " + questId);
    }

    public MDSetScreen getSetScreen() {
        return setScreen;
    }

    public MDItem getScreen() {
        return screen;
    }

    public void setBgColor(Color bgColor) {
        this.bgColor = bgColor;
        super.setBackgroundColor(bgColor.getRGB());
    }

    public Color getBorderColor() {
        return bgColor;
    }

    /**
     * Only questions that are visible or hidden are checked, and the first failure ends the scan
     * with that question's inner id.
     */
    public void checkCanGo() throws NoAnswerException {
        for (AbstractItem item : getItems()) {
            if (!(item instanceof AbstractQuest)) continue;

            AbstractQuest quest = (AbstractQuest) item;
            if (!(quest.isVisible() || quest.isHidden())) continue;

            if (!quest.checkCanGo()) throw new NoAnswerException(quest.getQuestion().getInnerId());
        }
    }

    public void initGUI() {
        DebugMessage.println(screen.getId(), DebugMessage.MESSAGE);
        inited = true;

        // An Other, OneOther or Exclude error from one item skips initGUI for the items after it
        // and is shown as an alert. Layout and addView below still run for every item.
        try {
            for (int i = 0; i < getItems().length; i++) {
                getItems()[i].initGUI();
            }
        } catch (OneOtherException e) {
            getProjectActivity().alert(getProjectActivity().getString(R.string.int_otherOne, e.getMessage()));
        } catch (OtherException e) {
            getProjectActivity().alert(getProjectActivity().getString(R.string.int_other, e.getMessage()));
        } catch (ExcludeException e) {
            getProjectActivity().alert(getProjectActivity().getString(R.string.int_exclude, e.getMessage()));
        }
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < getItems().length; i++) {
            addView(getItems()[i]);
        }
        // Restarts the clock, so getLatency measures the time since the GUI was built.
        setLastStore();
    }

    public void show(String questFocusId, boolean goNext) throws ScriptGoException, ScriptBreakException {
        initCMP();
        // Steps run in a fixed order. Address fields are read first. Loop variables are published
        // next, then every unconditional script runs, and only then the before-scripts. A Go or
        // Break thrown by a script leaves show early and skips the rest.
        if (goNext) for (int i = 0; i < getItems().length; i++) {
            if (getItems()[i] instanceof AbstractQuest) {
                ((AbstractQuest) getItems()[i]).readAddressField();
            }
        }

        // On a virtual screen the loop variables for the project locale are stored as variables of
        // this form before any script runs, so those scripts can read them.
        if (goNext) {
            if (screen instanceof MDVirtItem) {
                HashMap<String, String> vars = ((MDVirtItem) screen).getLoopVars(getProjectActivity().getProjectLocale());
                for (String var : vars.keySet()) {
                    GlobalsImpl.putVar(this, var, vars.get(var));
                }
            }

            for (int i = 0; i < getItems().length; i++) {
                if (getItems()[i] instanceof AbstractQuest) {
                    executeScript((AbstractQuest) getItems()[i], 'u');
                }
            }
            // Before-scripts run only for questions that skip logic would ask, while the
            // unconditional scripts above run for every question.
            for (int i3 = 0; i3 < getItems().length; i3++) {
                if (getItems()[i3] instanceof AbstractQuest) {
                    AbstractQuest quest3 = (AbstractQuest) getItems()[i3];
                    if (!SkipAskImpl.askQuestion(getScreen(), quest3.getQuestion())) continue;
                    executeScript((AbstractQuest) getItems()[i3], 'b');
                }
            }
        }
        // Visibility comes from skip logic here, and answers are not reloaded because the argument
        // is false.
        skipAfter(false);
        // A skipped screen gets no GUI and no focus, though its scripts have already run.
        if (!SkipAskImpl.askItem(getScreen())) {
            DebugMessage.println("skipped " + getScreen().getInnerId(), DebugMessage.MESSAGE);
        } else {
            initGUI();
            // Answers are read after initGUI, once the controls exist.
            for (int i4 = 0; i4 < getItems().length; i4++) {
                if (getItems()[i4] instanceof AbstractQuest) ((AbstractQuest) getItems()[i4]).readAns();
            }
            // A visible question whose control id equals questFocusId takes focus and ends the
            // scan. Otherwise, while active is still null, the first visible question or focusable
            // non-question wins. Example: a focusable label, a hidden Q1 and a visible Q2 with a
            // null questFocusId give the label.
            for (int i = 0; i < getItems().length; i++) {
                if (getItems()[i] instanceof AbstractQuest) {
                    AbstractQuest quest = (AbstractQuest) getItems()[i];
                    if (questFocusId != null && quest.getCtrlId().equals(questFocusId) && quest.isVisible()) {
                        active = getItems()[i];
                        break;
                    } else if (active == null && quest.isVisible()) active = getItems()[i];
                    continue;
                } else {
                    if (active == null && getItems()[i].isFocusable()) {
                        active = getItems()[i];
                    }
                }
            }
            // Activation is deferred through the activity's post, and active is read only when the
            // runnable runs.
            getProjectActivity().post(new Runnable() {
                @Override
                public void run() {
                    if (active != null) {
                        active.setActive();
                    }
                }
            });
        }
    }

    /**
     * Applies skip logic to every item: askQuestion shows or hides each question and askLabel does
     * the same for labels.
     */
    protected void skipAfter(boolean ans) {
        for (int i = 0; i < getItems().length; i++) {
            if (getItems()[i] instanceof AbstractQuest) {
                AbstractQuest quest = (AbstractQuest) getItems()[i];
                if (SkipAskImpl.askQuestion(getScreen(), quest.getQuestion())) {
                    // With ans true, an asked question that reports needReloadAns rebuilds its
                    // answer list and rereads its answer before it is shown.
                    if (ans && quest.needReloadAns()) {
                        quest.reloadAnswers();
                        quest.readAns();
                    }
                    quest.setVisible(true);
                } else {
                    quest.setVisible(false);
                }
            } else if (getItems()[i] instanceof Label) {
                Label label = (Label) getItems()[i];
                label.setVisible(SkipAskImpl.askLabel(screen, label.getCtrlId()));
            }
        }
    }

    /**
     * Case-insensitive match on the inner id; returns null when nothing matches.
     */
    public AbstractQuest getItemForInnerId(String innerId) {
        for (int i = 0; i < getItems().length; i++) {
            AbstractItem item = getItems()[i];
            if (!(item instanceof AbstractQuest)) continue;

            AbstractQuest quest = (AbstractQuest) item;
            if (quest.getQuestion().getInnerId().equalsIgnoreCase(innerId)) return quest;
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on the full question id; returns null when absent.
     */
    public AbstractQuest getItemForId(String questId) {
        for (int i = 0; i < getItems().length; i++) {
            AbstractItem item = getItems()[i];
            if (!(item instanceof AbstractQuest)) continue;

            AbstractQuest quest = (AbstractQuest) item;
            if (quest.getQuestion().getQuestId().equals(questId)) return quest;
        }
        return null;
    }

    // breakType: 'a' = script after, 'b' = script before, 'u' = unconditional script
    protected void executeScript(AbstractQuest quest, char breakType) throws ScriptGoException, ScriptBreakException {
        // Script exceptions are handled here and then rethrown, except for run errors and a Go
        // whose target cannot be found.
        DebugMessage.println(quest.getQuestion().getInnerId() + " beg " + breakType, DebugMessage.MESSAGE);
        try {
            switch (breakType) {
                case 'a':
                    quest.executeScriptAfter();
                    break;
                case 'b':
                    quest.executeScriptBefore();
                    break;
                case 'u':
                    quest.executeScriptUncond();
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        } catch (ScriptGoException e) {
            if (breakType != 'a') {
                getProjectActivity().getInterviewView().addHistory(screen);
                getProjectActivity().getStorage().set(setScreen);
            }
            // The target is looked up on this screen first and focused if present. Otherwise the
            // screen holding the source inner id is opened at the target. Both paths rethrow; if
            // neither lookup succeeds the exception is dropped and the caller goes on.
            String questId = e.getInnerId();
            String qTarget = e.getGoQuestId();
            AbstractQuest item = getItemForInnerId(qTarget);
            if (item != null) {
                setActive(item);
                throw e;
            }
            MDItem screen = getProjectActivity().getScreenForInnerId(questId);
            if (screen != null) {
                getProjectActivity().getInterviewView().goTo(screen, qTarget, false, true);
                throw e;
            }
        } catch (ScriptRunException sre) {
            DebugMessage.println(sre);
            Toast.makeText(pa, sre.getMessage(), Toast.LENGTH_LONG).show();
        } catch (final ScriptCloneException cloneEx) {
            getProjectActivity().showToastInUiThread(cloneEx.getMessage(), Toast.LENGTH_LONG);

            if (breakType != 'a') {
                getProjectActivity().getInterviewView().addHistory(screen);
                getProjectActivity().getStorage().set(setScreen);
            }
            getProjectActivity().cloneInterview(cloneEx.getStatus(), cloneEx.getSet());
            throw cloneEx;
        } catch (final ScriptBreakException sbe) {
            if (breakType != 'a') {
                getProjectActivity().getInterviewView().addHistory(screen);
                getProjectActivity().getStorage().set(setScreen);
            }
            // An after-script break whose status is not 'E' asks for confirmation in a dialog, and
            // only Yes ends the interview. Any other break ends the interview at once with a
            // toast. Both paths rethrow.
            if (breakType == 'a' && sbe.getStatus() != 'E') {
                String summary = getProjectActivity().getString(R.string.int_breakQuestion, sbe.getMessage());
                new AlertDialog.Builder(getProjectActivity())
                        .setTitle(R.string.int_endTitle)
                        .setMessage(summary)
                        .setCancelable(false)
                        .setPositiveButton(R.string.main_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getMidlet().endInterview(sbe.getStatus());
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton(R.string.main_no, null)
                        .show();
            } else {
                getProjectActivity().showToastInUiThread(sbe.getMessage(), Toast.LENGTH_LONG);
                getProjectActivity().endInterview(sbe.getStatus());
            }
            throw sbe;
        } finally {
            DebugMessage.println(quest.getQuestion().getInnerId() + " end " + breakType, DebugMessage.MESSAGE);
        }

    }

    public String getScreenId() {
        return screen.getId();
    }

    @Deprecated
    public ProjectActivity getMidlet() {
        return pa;
    }

    /**
     * Copies into an array one element longer on each call; null and duplicate items are accepted.
     */
    public void append(AbstractItem item) {
        int len = items.length;
        AbstractItem[] is = new AbstractItem[len + 1];
        for (int i = 0; i < items.length; i++) {
            is[i] = items[i];
        }
        is[len] = item;
        items = is;
    }

    public AbstractItem[] getItems() {
        return items;
    }

    public void setActive(AbstractItem item) {
        if (item == null) {
            active = null;
            return;
        }
        // Re-activating the current item does nothing, so setInactive and setActive are not called
        // twice on it.
        if (getActive() == item) return;

        boolean fl = false;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == item) fl = true;
        }
        // Rejects items that are not on this form with IllegalArgumentException.
        if (!fl) throw new IllegalArgumentException();

        // Go and Break exceptions from setInactive or setActive are absorbed, so callers never see
        // them. If setInactive throws, active keeps the old item.
        try {
            if (active != null) active.setInactive();
            active = item;
            active.setActive();
        } catch (ScriptGoException e) {
        } catch (ScriptBreakException e) {
        }

    }

    public AbstractItem getActive() {
        return active;
    }

    /**
     * With no focus, the first focusable item is taken. Otherwise focus goes to the next visible
     * question, and past the last one the activity moves on to its next step.
     */
    public void next() {
        if (getActive() == null) setActive(firstf());
        else {
            AbstractItem item = nextf(getActive());
            if (item != null) setActive(item);
            else getMidlet().next();
        }

    }

    public void prev() {
        if (getActive() == null) setActive(lastf());
        else {
            AbstractItem item = prevf(getActive());
            if (item != null) setActive(item);
            else getMidlet().prev();
        }
    }

    /**
     * firstf and lastf accept any focusable item, while nextf and prevf stop only on visible
     * questions.
     */
    private AbstractItem firstf() {
        for (int i = 0; i < items.length; i++) if (items[i].isFocusable()) return items[i];

        return null;
    }

    private AbstractItem lastf() {
        for (int i = items.length - 1; i >= 0; i--) if (items[i].isFocusable()) return items[i];

        return null;
    }

    /**
     * Walks backwards recursively and skips labels and hidden questions, so it returns only a
     * visible question or null.
     */
    protected AbstractItem prevf(AbstractItem item) {
        AbstractItem p = prev(item);
        if (p == null) return null;

        if (p instanceof AbstractQuest && ((AbstractQuest) p).isVisible()) return p;

        return prevf(p);
    }

    protected AbstractItem nextf(AbstractItem item) {
        AbstractItem p = next(item);
        if (p == null) return null;

        if (p instanceof AbstractQuest && ((AbstractQuest) p).isVisible()) return p;

        return nextf(p);
    }

    /**
     * The loop stops at index 1, so the first item and any item not on the form give null.
     */
    private AbstractItem prev(AbstractItem item) {
        for (int i = items.length - 1; i > 0; i--) {
            if (items[i] == item) return items[i - 1];
        }
        return null;
    }

    private AbstractItem next(AbstractItem item) {
        for (int i = 0; i < items.length - 1; i++) {
            if (items[i] == item) return items[i + 1];
        }
        return null;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Returns at once once the form is closed, so calling it twice has no further effect.
     */
    public void beforeClose(boolean goNext) throws ScriptGoException, ScriptBreakException, NoAnswerException, IneffectiveInterviewException {
        if (isClosed()) return;

        // Only an explicit false from isNaviNext means backward. The answer set then moves to
        // temporary storage and this form's globals are dropped, with no checks. Null or true
        // counts as forward.
        if (!(getProjectActivity().isNaviNext() == null || getProjectActivity().isNaviNext())) {
            pa.getStorage().move2Temp(setScreen, items);
            removeGlobals();
        } else if (inited) {
            if (getActive() != null) getActive().setInactive();
            runHidden();
            if (goNext) checkAfter();
            checkCanGo();
        }

        if (getProjectActivity().isNaviNext() == null || getProjectActivity().isNaviNext()) pa.getStorage().set(setScreen);
        // A failure while stopping the recording is only logged and never blocks closing.
        try {
            pa.stopRec(null, false);
        } catch (Exception e) {
            DebugMessage.println(e);
        }
    }

    /**
     * Removes the globals that this form's questions registered under their question ids.
     */
    private void removeGlobals() {
        for (int i = 0; i < getItems().length; i++) {
            if (getItems()[i] instanceof AbstractQuest) {
                GlobalsImpl.remGlobals(this, ((AbstractQuest) getItems()[i]).getQuestId());
            }
        }
    }

    /**
     * Each hidden question is marked changed, and button questions are also selected, before its
     * after handler runs without user input. The first exception stops the rest.
     */
    private void runHidden() throws IneffectiveInterviewException, ScriptGoException, ScriptBreakException {
        for (AbstractItem item : getItems()) {
            if (!(item instanceof AbstractQuest)) continue;

            AbstractQuest quest = (AbstractQuest) item;
            if ((quest).isHidden()) {
                if (quest instanceof ButtonQuest)(
                        (ButtonQuest) quest).setSelected(true);
                quest.setChanged();
                quest.onAfterWithException();
            }
        }
    }

    /**
     * Only questions that are both changed and visible run their after handler, in item order.
     */
    private void checkAfter() throws IneffectiveInterviewException, ScriptGoException, ScriptBreakException {
        for (AbstractItem item : getItems()) {
            if (!(item instanceof AbstractQuest)) continue;

            AbstractQuest quest = (AbstractQuest) item;
            if (quest.isChanged() && quest.isVisible()) quest.onAfterWithException();
        }
    }

    /**
     * Delegates to every question; other items store nothing.
     */
    public void storeAns() {
        for (int i = 0; i < getItems().length; i++) {
            if (getItems()[i] instanceof AbstractQuest) ((AbstractQuest) getItems()[i]).storeAns();
        }
    }

    /**
     * Closes the items, empties the stored content and clears inited. Later calls return at once.
     */
    public void close() {
        if (isClosed()) return;
        for (int i = 0; i < getItems().length; i++) {
            if (getItems()[i] instanceof AbstractItem) getItems()[i].close();
        }
        setScreen.content.clear();
        pa.getContentView().destroyDrawingCache();
        closed = true;
        inited = false;
    }

    /**
     * Expands %name% and %^name% placeholders, optionally followed by indices such as %arr[2]% or
     * %arr[i][j]%. The captured name, caret included, is lower-cased and looked up in this
     * screen's variables first, then in globals, and unknown placeholders are copied unchanged.
     * Any exception returns the input untouched. Example: with vars n=3, "Age %n%" becomes "Age
     * 3".
     */
    protected String replaceVars(String str) {
        try {
            Hashtable<String, Object> vars = GlobalsImpl.getVars(getScreenId());
            Hashtable<String, Object> globals = GlobalsImpl.getAllGlobals();

            DebugMessage.println("vars " + vars.size() + ", globals " + globals.size() + ", screen:" + getScreenId(), DebugMessage.MESSAGE);
            String str1 = "";
            RE re = new RE("%(\\^?[\\w]+)((\\[\\w+\\])*)%");

            int i = 0;
            // Each pass appends the text before the match, then its replacement, and resumes after
            // the match; the tail is added after the loop.
            for (; re.match(str, i); i = re.getParenEnd(0)) {
                str1 = str1 + str.substring(i, re.getParenStart(0));

                String el = re.getParen(1).toLowerCase();
                Integer[] arr = getArrPos(re.getParen(2), vars, globals);

                if (vars.containsKey(el)) {
                    String repl = objToJS(vars.get(el), arr);
                    // A value that itself contains %word% is expanded again recursively.
                    if (new RE("%([\\w]+)%").match(repl)) repl = replaceVars(repl);
                    str1 = str1 + repl;
                } else if (globals.containsKey(el)) {
                    String repl = objToJS(globals.get(el), arr);
                    if (new RE("%([\\w]+)%").match(repl)) repl = replaceVars(repl);
                    str1 = str1 + repl;
                } else {
                    str1 = str1 + re.getParen(0);
                }
            }
            str1 = str1 + str.substring(i);

            return str1;
        } catch (Exception e) {
            DebugMessage.println(e);
            return str;
        }
    }

    /**
     * Each index is either a number or a name resolved through vars, then globals, read as a
     * string. If one fails to give a number (StrToInt returns -1), the whole result is null, which
     * objToJS treats as no indexing. Example: "[2][k]" with vars k="1" gives {2, 1}.
     */
    private Integer[] getArrPos(String brackets, Hashtable<String, Object> vars, Hashtable<String, Object> globals) {
        RE re = new RE("\\[(\\w+)\\]");
        Vector<Integer> v = new Vector<Integer>();
        int i = 0;
        for (; re.match(brackets, i); i = re.getParenEnd(0)) {
            String br = re.getParen(1);

            int arr = Utils.StrToInt(br);
            if (arr == -1 && vars.containsKey(br)) arr = Utils.StrToInt((String) vars.get(br));
            if (arr == -1 && globals.containsKey(br)) arr = Utils.StrToInt((String) globals.get(br));
            if (arr == -1) return null;

            v.addElement(arr);
        }
        if (v.size() == 0) return null;

        Integer[] arr = new Integer[v.size()];
        v.copyInto(arr);
        return arr;
    }

    /**
     * Integers, booleans and doubles are printed plainly. An array with no indices becomes its
     * elements, each converted recursively, joined by ", ". Example: {"a","b"} gives "a, b".
     */
    private String objToJS(Object o, Integer[] arrPos) {
        if (o instanceof Integer) return "" + ((Integer) o).intValue();
        else if (o instanceof Boolean) return "" + ((Boolean) o).booleanValue();
        else if (o instanceof Double) return "" + ((Double) o).doubleValue();
        else if (o.getClass().isArray() && arrPos == null) {
            Object[] arr = (Object[]) o;
            String ret = "";
            for (int i = 0; i < arr.length; i++) {
                Object o1 = arr[i];
                ret += objToJS(o1, arrPos) + (i == arr.length - 1 ? "" : ", ");
            }
            return ret;
        } else if (o.getClass().isArray() && arrPos != null) {
            try {
                Object[] arr = (Object[]) o;
                o = arr[arrPos[0].intValue()];

                if (arrPos.length == 1) return objToJS(o, null);
                else if (arrPos.length == 2) {
                    return objToJS(o, new Integer[]{arrPos[1]});
                }
            } catch (Exception e) {

            }
            return "";
        } else return o.toString();

    }

    protected void setLastStore() {
        lastStore = SystemClock.currentTimeMillis();
    }

    /**
     * Milliseconds since initGUI last ran or setLastStore was called.
     */
    protected long getLatency() {
        return SystemClock.currentTimeMillis() - lastStore;
    }
}
