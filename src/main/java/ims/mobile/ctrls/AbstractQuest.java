/*
 * Binds one MDQuestion to a screen control, records whether its answers changed, and moves answers
 * between the control, the interview storage and an optional address field. When the screen
 * activates the control, setActive saves the border color and takes focus. setInactive checks
 * checkCanGo, restores the border and, if answers changed and onAfter has not already handled
 * them, stores them and runs the question's 'a' script. onAfterWithException does the same
 * storing, placed between a pair of quota progress marks. Latency is kept in milliseconds per
 * answer or subquestion action, and subclasses supply getAnswersSet, clear, readAns and
 * checkCanGo.
 */
package ims.mobile.ctrls;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import ims.mobile.capi.R;
import ims.mobile.common.Color;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.OtherException;
import ims.mobile.common.RE;
import ims.mobile.common.SqAction;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.db.TargetStorage;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.quest.MDVirtItem;
import ims.mobile.quota.IneffectiveInterviewException;
import ims.mobile.quota.SetQuota;
import ims.mobile.script.CSVDbImpl;
import ims.mobile.script.GlobalsImpl;
import ims.mobile.script.OrderImpl;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.store.MDStoreKey;
import ims.mobile.target.IMSAddressField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Abstract question
 */

public abstract class AbstractQuest extends AbstractItem implements View.OnFocusChangeListener {
    /**
     * Never null; the constructor rejects null and nearly every method reads from it.
     */
    private MDQuestion question;
    /**
     * Accumulated milliseconds, keyed by the string "all", by an MDAnswer, or by an SqAction for a
     * subquestion; getLatency returns them in seconds.
     */
    private Hashtable<Object,Long> latency = new Hashtable<Object, Long>();
    /**
     * Starts true, so the first deactivation or onAfter stores answers even when nothing was
     * edited.
     */
    private boolean changed = true;
    protected boolean goNext = true;
    /**
     * Margin in pixels for setAir; -1 or any value of zero or less means no margin is applied.
     */
    protected int air = -1;
    private String addressFieldName = null;
    /**
     * Only 'Y' counts as required in isAnswerRequired; any other char makes the answer optional.
     */
    private char answerRequired = 'Y';
    private Color defBorderColor; // border color before question became active
    private boolean hidden = false;
    private Color activeColor;
    private ProgressDialog loading;
    private ScriptJavaCall script;
    private boolean isOnAfter = false; //in onAfter is super.setInactive. Thus isNext is checked twice
    /**
     * Codes of the answers SkipAskImpl currently allows to be asked; null until the first
     * needReloadAns call creates it.
     */
    private ArrayList<Integer> asked = null;
    /**
     * Reentry guard so the 'a' script is not started again while it is already running.
     */
    private boolean callAfter = false;

    public AbstractQuest(ScreenForm screen, MDQuestion question) {
        super(screen);
        if (question == null)
            throw new IllegalArgumentException("question is null");
        this.question = question;
        setFocusable(true);
        // The first call only builds the asked list; its result is ignored here and its log line
        // is suppressed.
        needReloadAns(); //fill asked
    }

    @Override
    public void initGUI() throws OtherException, ExcludeException {
        super.initGUI();
        // Lets a tap give this control focus, which reaches onFocusChange and activates the
        // question.
        setFocusableInTouchMode(true);
    }

    @Override
    public void setProperty(String propertyName, String propertyVal) {
        super.setProperty(propertyName, propertyVal);
        // goNext becomes true only for the exact lowercase strings "true" or "yes". For air, the
        // value is parsed as an int and, only when positive, treated as dp and converted to
        // pixels, e.g. "8" becomes 8 dp in pixels; zero or negative values stay as parsed and
        // setAir ignores them.
        if (propertyName.equals("goNext"))
            setGoNext(propertyVal.equals("true") || propertyVal.equals("yes"));
        else if (propertyName.equals("air"))
            if ((air = Utils.StrToInt(propertyVal)) > 0){
                //make conversion dp(density-independent pixel) -> pixels
                air = Utils.getPixels(getProjectActivity(), air);
            }
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged() {
        changed = true;
    }

    public void setUnchanged() {
        changed = false;
    }

    public boolean isGoNext() {
        return goNext;
    }

    public void setGoNext(boolean goNext) {
        this.goNext = goNext;
    }

    public String getAddressFieldName() {
        return addressFieldName;
    }

    public void setAddressFieldName(String addressFieldName) {
        // A blank or whitespace-only name is stored as null, so storeAddressField and
        // readAddressField treat it as no field at all.
        if (addressFieldName != null && addressFieldName.trim().equals(""))
            this.addressFieldName = null;
        else
            this.addressFieldName = addressFieldName;
    }

    /**
    * Set or reset visibility to question and related label
    */
    @Override
    public void setVisible(boolean visible) {
        // A hidden question cannot be made visible until setHidden(false) clears the flag; hiding
        // always goes through.
        if (isHidden() && visible)
            return;

        String cntrlId = getQuestion().getInnerId();
        String baseCntrlId = cntrlId;
        // On a virtual screen the inner id carries loop prefixes, so labels are matched by the
        // stripped id, e.g. "L1q5" matches a label for "q5". If the id does not match the pattern
        // the base id is null and no label matches.
        if (getScreen().getScreen() instanceof MDVirtItem) { //related label names stored as screen question names
            baseCntrlId = getBaseInnerId(cntrlId);
        }
        DebugMessage.println("setVisible "+getQuestion().getInnerId()+"("+baseCntrlId+") "+visible);
        super.setVisible(visible);
        // Every matching Label on the screen follows the question's visibility, not just the first
        // one.
        for (int i = 0; i < getScreen().getItems().length; i++){
            if (getScreen().getItems()[i] instanceof Label){
                Label l = (Label)getScreen().getItems()[i];
                if (l.getCtrlId() != null && l.getCtrlId().equalsIgnoreCase(baseCntrlId))
                    l.setVisible(visible);
            }
        }

    }

    /**
    * Find label related with current question
    */
    public Label getLabel(){
        String cntrlId = getQuestion().getInnerId();
        // Uses the same base-id mapping as setVisible, but returns only the first matching label,
        // or null.
        if (getScreen().getScreen() instanceof MDVirtItem){
            cntrlId = getBaseInnerId(cntrlId);
        }
        for (int i = 0; i < getScreen().getItems().length; i++){
            if (getScreen().getItems()[i] instanceof Label){
                Label l = (Label)getScreen().getItems()[i];
                if (l.getCtrlId() != null && l.getCtrlId().equalsIgnoreCase(cntrlId))
                    return l;
            }
        }
        return null;
    }

    /**
    * Get base InnerId for question on virtual screen.
    * Leading loop parts (L001...) are dropped, the q-part is kept.
    *
    * @return base innerId or null.
    */
    private String getBaseInnerId(String cntrlId) {
        // Case-insensitive; group 2 is the trailing q part. "L01L02q7" and "q7" both give "q7",
        // while "x7" gives null.
        RE re = new RE("^(L\\d+)*(q\\d+)$", RE.MATCH_CASEINDEPENDENT);
        if (re.match(cntrlId))
            return re.getParen(2);
        return null;
    }

    public String getQuestId() {
        return question.getQuestId();
    }

    public String getCtrlId() {
        return question.getInnerId();
    }

    public MDQuestion getQuestion() {
        return question;
    }

    protected void rpt() {
        repaint();
    }

    public char getAnswerRequired() {
        return answerRequired;
    }

    public void setAnswerRequired(char answerRequired) {
        this.answerRequired = answerRequired;
    }

    public boolean isAnswerRequired() {
        return answerRequired == 'Y';
    }

    /**
    * Return question color.</br>
    * If active color wasn't set - return foreground color
    *
    * @return setted active color or if is null - foreground color
    */
    public Color getActiveColor() {
        return activeColor == null ? getForegroundColor() : activeColor;
    }

    public void setActiveColor(Color activeColor) {
        this.activeColor = activeColor;
    }

    /**
    * Get hidden
    */
    public boolean isHidden() {
        return hidden;
    }

    /**
    * Set hidden - it also set visibility of this element and related label
    *
    * @param hidden
    */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        // Showing passes the hidden guard in setVisible because the flag is cleared first; hiding
        // also hides the related labels.
        setVisible(!hidden);
    }

    protected ScriptJavaCall getScript() {
        return script;
    }

    protected void setScript(ScriptJavaCall script) {
        this.script = script;
    }

    /**
    * Return order of quest
    */
    public MDAnswer[] getOrderAnswers() {
    	// OrderImpl yields a script-determined order or null, in which case the declared answers
    	// are used. Dynamic answers from CSVDbImpl are then appended after them, e.g. 3 ordered
    	// plus 2 dynamic give 5 answers with the dynamic ones last.
    	MDAnswer[] determinedAnswers = OrderImpl.orderAns(getScreen().getSetScreen(), getQuestion());
    	if (determinedAnswers == null)
    		determinedAnswers = getQuestion().getAnswers();

    	MDAnswer[] dynaAnswers = CSVDbImpl.dynaAns(getScreen().getSetScreen(), getQuestion());
    	if (dynaAnswers != null)
    	{
    		ArrayList<MDAnswer> lstAnswers = new ArrayList<MDAnswer>(Arrays.asList(determinedAnswers));
    		lstAnswers.addAll(Arrays.asList(dynaAnswers));
    		determinedAnswers = lstAnswers.toArray(new MDAnswer[]{});
    	}

        return determinedAnswers;
    }

    public MDSubQuest[] getOrderSubQuest() {
    	// Same null fallback to the declared subquestions, with no dynamic additions.
    	MDSubQuest[] vSub = OrderImpl.orderSub(getScreen().getSetScreen(), getQuestion());
    	if (vSub == null)
    		return getQuestion().getSubQuest();
    	else
    		return vSub;
    }

    /**
    * Execute unconditional script
    */
    public void executeScriptUncond() throws ScriptRunException, ScriptGoException, ScriptBreakException{
        // Each script hook does nothing when no script is attached.
        if (getScript() != null) getScript().executeScriptUncond();
    }

    /**
    * Execute 'before' script
    */
    public void executeScriptBefore() throws ScriptRunException, ScriptGoException, ScriptBreakException{
        if (getScript() != null) getScript().executeScriptBefore();
    }

    /**
    * Execute 'after' script
    */
    public void executeScriptAfter() throws ScriptRunException, ScriptGoException, ScriptBreakException {
        if (getScript() != null) getScript().executeScriptAfter();
    }

    /**
    * Get store key for current quest
    */
    protected MDStoreKey getStoreKey() {
        return getStoreKey(null);
    }

    /**
    * Get store key for current quest
    */
    protected MDStoreKey getStoreKey(MDSubQuest sub) {
        // Question-level answers use a null sub part; subquestion answers add the sub id, matching
        // the keys storeAns writes.
        return sub == null ? new MDStoreKey(getQuestion().getQuestId(), null) :
                new MDStoreKey(getQuestion().getQuestId(), sub.getId());
    }

    /**
    * Store answers in storage
    */
    public void setStore(MDStoreKey k, MDSetAnswer[] sets) {
        // After writing, marks the screen's last store time and mirrors the answers to the address
        // field when one is named.
        getScreen().getMidlet().getStorage().set(k, sets);
        getScreen().setLastStore();
        storeAddressField(sets);
    }

    /**
    * Get answer set from storage
    */
    public MDSetAnswer[] getStore(MDStoreKey k) {
        return getStore(k, true);
    }

    public MDSetAnswer[] getStore(MDStoreKey k, boolean lastAns) {
        // getStore(k) passes true for lastAns; the flag is handed to storage unchanged.
        return getScreen().getMidlet().getStorage().get(k, lastAns);
    }

    /**
    * Add answers to set
    * @param subQuest_cd is subquestion code (1 , ... )
    * @param answer_cds - array of answers codes (1 , 2, ... ) or texts
    */
    public void set(String subQuest_cd, String[] answer_cds) {
        // setting parameters
        MDSubQuest sub = null;
        // subQuest_cd is 1-based, so "2" selects getSubQuest(1); a code that StrToInt maps to -1
        // leaves sub null. Each answer string that parses to an existing answer code goes to
        // set(sub, MDAnswer), every other one is treated as text, e.g. {"3","abc"} gives answer 3
        // and the text "abc".
        if (subQuest_cd != null && Utils.StrToInt(subQuest_cd) != -1)
            sub = getQuestion().getSubQuest(Utils.StrToInt(subQuest_cd) - 1);
        for (int a = 0; a < answer_cds.length; a++) {
            MDAnswer answer = null;
            if (Utils.StrToInt(answer_cds[a]) != -1)
                answer = getQuestion().getAnswerForCode(Utils.StrToInt(answer_cds[a]));
            
            if(answer == null){
                set(sub, answer_cds[a]);
            }else{
            	set(sub, answer);
            }
            
        }
    }

    /**
    * Log information about writing text answer
    */
    protected void set(MDSubQuest sub, String txt) {
        // In this class it only logs "(innerId,txt);", with ",s" plus the subquestion sequence
        // when a sub is given.
        if (sub == null) DebugMessage.println("("+getQuestion().getInnerId()+","+txt+");", DebugMessage.MESSAGE);
        else DebugMessage.println("("+getQuestion().getInnerId()+",s"+
                sub.getSequence()+","+txt+");", DebugMessage.MESSAGE);
    }

    /**
    * Log information about writing answer
    */
    protected void set(MDSubQuest sub, MDAnswer ans) {
        // Same log format as the text overload, using the answer code.
        if (sub == null) DebugMessage.println("("+getQuestion().getInnerId()+","+ans.getCode()+");", DebugMessage.MESSAGE);
        else DebugMessage.println("("+getQuestion().getInnerId()+",s"+
                sub.getSequence()+","+ans.getCode()+");", DebugMessage.MESSAGE);
    }

    /**
    * Set question active
    */
    @Override
    protected void setActive() {
        super.setActive();
        requestFocus();
        // Saved so setInactive can restore the border after the fixed active border set next.
        defBorderColor = getBorderColor();
        setBorderColor(new Color(-7829368));
        DebugMessage.println(getQuestion().getInnerId(), DebugMessage.MESSAGE);
        // Reset on each activation so the next deactivation may store and run the after script
        // again.
        isOnAfter = false;
    }

    /**
    * Set question inactive and check if answers are "correct"
    */
    @Override
    protected void setInactive() throws ScriptGoException, ScriptBreakException{
        DebugMessage.println(getCtrlId() + " isNaviNext:" +
                getScreen().getMidlet().isNaviNext() + " canGo:" + checkCanGo());
        // When the check fails and the navigation direction is null, the method leaves without
        // deactivating. Moving forward on a visible question shows an alert for 1000 ms and throws
        // a go back to this screen and control. Moving backward, or an invisible question, falls
        // through and deactivates anyway.
        if (!checkCanGo()) {
            if (getScreen().getMidlet().isNaviNext() == null)
                return;
            if (getScreen().getMidlet().isNaviNext() && isVisible()) {
                getScreen().getMidlet().alert(getContext()
                        .getString(R.string.int_ansRequired),
                        1000L);
                throw new ScriptGoException(
                		getScreen().getScreen().getInnerId(),getCtrlId());
            }
        }
        setBorderColor(defBorderColor);
        super.setInactive();

        // isOnAfter is set by onAfterWithException, which already stored the answers and ran the
        // after script for this activation.
        if (isChanged() && !isOnAfter) {
            storeAns();
            after();
        }
    }

    /**
    * Go to  next item or project
    */
    protected void next(){
        // nextf returns the following item or null; null hands control to the project activity to
        // move past this screen.
        AbstractItem nextItem = getScreen().nextf(this);
        if (nextItem != null)
            getScreen().setActive(nextItem);
        else
            getScreen().getProjectActivity().next();
    }

    protected boolean onAfter() {
        DebugMessage.println(this.getQuestion().getInnerId(), DebugMessage.MESSAGE);
        try {
            // An IneffectiveInterviewException opens a non-cancelable quota dialog whose positive
            // button ends the interview with reason 'Q' and whose negative button only closes it.
            // Every exception path returns false.
            return onAfterWithException();
        } catch (IneffectiveInterviewException e) {
            AlertDialog.Builder quest = new AlertDialog.Builder(getProjectActivity())
                    .setTitle(R.string.int_quotaInfo)
                    .setPositiveButton(R.string.int_quotaBreak, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getProjectActivity().endInterview('Q');
                        }
                    })
                    .setNegativeButton(R.string.int_quotaChange, null)
                    .setCancelable(false).setIcon(R.drawable.quota);
            AlertDialog dlg = quest.create();
            dlg.show();
        } catch (ScriptGoException | ScriptBreakException e) {
        } catch (NullPointerException e) {
            DebugMessage.println(e);
        }
        return false;
    }

    /**
     * Store answers between open and close quota marks and run 'after' script
     * @return true if answers were stored
     * @throws IneffectiveInterviewException
     */
    protected boolean onAfterWithException() throws IneffectiveInterviewException, ScriptGoException, ScriptBreakException {
        // A closed screen is left untouched.
        if (getScreen().isClosed()){
            DebugMessage.println("Screen already closed", DebugMessage.ERROR);
            return false;
        }
        // Unchanged answers are neither stored nor followed by the after script.
        if (!isChanged()) return false;
        // Set before storing so a deactivation triggered during this call skips its own store and
        // after.
        isOnAfter = true;
        try {
            //put open quota (20)
            new SetQuota(this.getProjectActivity()).addQuotaForQuest(this.getProjectActivity().getInterviewView().getAddress().addressId, this.getQuestId(), SetQuota.PROGRESS_REMOVE);
            storeAns();
        } finally {
            //put close quota (21)
            new SetQuota(this.getProjectActivity()).addQuotaForQuest(this.getProjectActivity().getInterviewView().getAddress().addressId, this.getQuestId(), SetQuota.PROGRESS_ADD);
        }
        // Reached only when storing finished without throwing.
        after();
        return true;
    }

    private void after() throws ScriptGoException, ScriptBreakException {
        // A call made while the after script is running returns at once.
        if (callAfter) return;
        try {
            callAfter = true;
            // 'a' selects the after script. setUnchanged runs only when the script returns
            // normally, so a thrown go or break leaves the question marked changed; the finally
            // block always resets the flag.
            getScreen().executeScript(this, 'a');
            setUnchanged();
        } finally {
            getScreen().skipAfter(true);//only one after to question
            callAfter = false;
        }
    }

    protected int getLatency(MDSubQuest sub, MDAnswer ans) {
        Long l;
        // The key choice mirrors setLatency. A missing entry falls back to the screen latency, and
        // milliseconds are rounded to seconds, e.g. 2500 gives 3 and 2400 gives 2.
        if (sub == null && ans == null)
            l = latency.get("all");
        else if (sub == null)
            l = latency.get(ans);
        else
            l = latency.get(new SqAction(sub, ans));

        return (int)Math.round((l == null ? getScreen().getLatency() : l) /1000.0);
    }

    protected void setLatency(MDSubQuest sub, MDAnswer ans) {
        // The key is "all" when both are null, the answer alone when sub is null, and an SqAction
        // whenever sub is given, even with a null answer.
        Object key = ans;
        if (sub == null && ans == null)
            key = "all";
        else if (sub != null)
            key = new SqAction(sub, ans);

        // Adds the screen's current latency to the running total, e.g. 1200 plus 800 stores 2000
        // ms.
        long lat = latency.containsKey(key) ? latency.get(key).longValue() : 0;
        latency.put(key, lat+getScreen().getLatency());
        getScreen().setLastStore();
    }

    /** Read latency and store it in latency table; oldLatency in seconds */
    protected void readLatency(MDSubQuest sub, MDAnswer ans, int oldLatency) {

        Object key = ans;
        if (sub == null && ans == null)
            key = "all";
        else if (sub != null)
            key = new SqAction(sub, ans);

        DebugMessage.println(getCtrlId() + " - " + key + " found: " +
                latency.containsKey(key) + " lat size:" + latency.size() + " oldLatency:" + oldLatency);

        // Only the first read for a key takes effect; an existing entry is kept. An oldLatency of
        // 3 seconds is stored as 3000 ms.
        if (!latency.containsKey(key))
            latency.put(key, Long.valueOf(oldLatency * 1000L));
        else
            DebugMessage.println("latency:" + String.valueOf(latency.get(key)));
    }

    public MDSetAnswer[] getAnswersSetWithNull(MDSubQuest sub) {
        // With a null sub on a question that has subquestions, each sub's sets are concatenated in
        // order, null or empty ones skipped; the result is null if every sub is empty.
        if (sub == null && getQuestion().getSubsCount() > 0) {
            ArrayList<MDSetAnswer> arr = new ArrayList<MDSetAnswer>();
            for (int s = 0; s < getQuestion().getSubsCount(); s++) {
                MDSetAnswer[] arr_s = getAnswersSet(getQuestion()
                        .getSubQuest(s));
                if (arr_s != null && arr_s.length > 0)
                    arr.addAll(Arrays.asList(arr_s));
            }
            return arr.size() == 0 ? null : arr.toArray(new MDSetAnswer[] {});
        } else
            return getAnswersSet(sub);
    }

    /**
    * Get all answers set for this question
    */
    public abstract MDSetAnswer[] getAnswersSet(MDSubQuest subQuest);

    /**
    * Clear this question (used for skip)
    */
    public abstract void clear();

    /**
    * Load saved answers for current item
    */
    protected abstract void readAns();

    /**
    * Save answers for current item
    */
    public void storeAns() {
        // Writes one store entry for the whole question, or one per subquestion when there are
        // any.
        if (getQuestion().getSubsCount() == 0) {
            setStore(getStoreKey(), getAnswersSet(null));
        } else {
            for (int s = 0; s < getQuestion().getSubsCount(); s++) {
                MDSubQuest sub = getQuestion().getSubQuest(s);
                setStore(getStoreKey(sub), getAnswersSet(sub));
            }
        }
    }

    /**
    * Check is the question right
    */
    public abstract boolean checkCanGo();

    private void storeAddressField(MDSetAnswer[] sets) {
        if (getAddressFieldName() == null)
            return;
        // Joins each set's response with commas, e.g. responses "1" and "3" give "1,3"; null or
        // empty sets give an empty string.
        String globalVal = "";
        if (sets != null && sets.length > 0)
            for (int i = 0; i < sets.length; i++)
                globalVal += (i == 0 ? "" : ",")+sets[i].response;
        // Stored as a global under the lowercased field name.
        GlobalsImpl.putGlobal(getScreen(), getQuestId(), getAddressFieldName().toLowerCase(), globalVal);
        //put value to IMSAdressField
        IMSAddressField afi = getProjectActivity().getIMSAddressField(getAddressFieldName());
        // When the project defines an address field with this name, the value goes to storage key
        // "f" plus its index, into the interview address, and is saved through TargetStorage.
        // Exceptions from the address update are logged, not thrown.
        if(afi != null) {
            getProjectActivity().getStorage().set(new MDStoreKey("f"+afi.index, null), new MDSetAnswer[]{new MDSetAnswer(null, globalVal)});
            try{
                getProjectActivity().getInterviewView().getAddress().setFieldAsStr(afi.index, globalVal);
                TargetStorage ts = new TargetStorage(getProjectActivity());
                try {
                    ts.putAddress(getProjectActivity().getInterviewView().getAddress());
                } finally {
                    // Closed in finally so the storage is released even when putAddress throws.
                    ts.close();
                }
            } catch (Exception e){
                DebugMessage.println(e);
            }
        }
    }

    /**
    * Read address field value and add to question
    */
    protected void readAddressField() {
        if (getAddressFieldName() == null)
            return;

        // Read back from the globals; nothing happens when no value exists, and only a String
        // value is used.
        Object dbValue = GlobalsImpl.getPub(getAddressFieldName());
        if (dbValue == null) return;

        DebugMessage.println("field:" + getAddressFieldName() + " questId:" +
                getQuestId() + " innerId:" + getCtrlId() + " dbValue:" + dbValue);
        
        if(dbValue instanceof String) {
        
	        ArrayList<MDSetAnswer> addressValues = new ArrayList<MDSetAnswer>();
	        // A single question maps the whole value to one answer and stores nothing when none
	        // matches. A multi question splits on commas and matches each trimmed part, e.g. "2,
	        // 5" gives codes 2 and 5 if both are askable. A number question stores the value only
	        // when it does not parse to -1; other text questions store it as is.
	        if (getQuestion().isSingle()) {
	            MDAnswer ans = getDynaAnswerForText((String)dbValue);
	            if (ans != null) addressValues.add(getSetAnswer(ans.getCode(), (String)dbValue));
	            //null dyna => answer will not be stored
	        } else if (getQuestion().isMulti()) {
	            String[] dbACodes = Utils.extractValues((String)dbValue, ",").toArray(new String[0]);
	            for (String code : dbACodes) {
	                if (code == null) continue;
	                code = code.trim();
	                MDAnswer ans = getDynaAnswerForText(code);
	                if (ans != null) addressValues.add(getSetAnswer(ans.getCode(), code));
	                //null - couldn't add
	            }
	        } else if (getQuestion().isText()) { //open, number
	            //number = -1 don't put in store
	            if (getQuestion().getQuestType() == 'N')
	            {
	                if (Utils.StrToInt((String)dbValue) != -1)
	                    addressValues.add(getSetAnswer(null, (String)dbValue));
	            } else
	                addressValues.add(getSetAnswer(null, (String)dbValue));
	        }
	        // Storage is written only when at least one value was matched.
	        if (addressValues.size() > 0)
	            getScreen().getMidlet().getStorage().set(getStoreKey(),
	                    addressValues.toArray(new MDSetAnswer[] {}));
        }
        else
            DebugMessage.println(new IllegalStateException("Address field value have to be String"));
    }

    private MDSetAnswer getSetAnswer(Integer code, String text) {
        MDSetAnswer ans = new MDSetAnswer(code, text);
        // Stamped with the current time.
        ans.time = SystemClock.currentTimeMillis();
        return ans;
    }

    /**
    * Return dynamic answer according to text. Null if could not create.
    */
    private MDAnswer getDynaAnswerForText(String text) {
        // The first pass matches by code when the text is numeric; the second matches dynamic
        // answers by their text in the project locale. Both passes consider only answers
        // SkipAskImpl allows to be asked, and the first match wins.
        MDAnswer dyna = null;
        MDAnswer[] ansOrder = getOrderAnswers();

        int txtInt = Utils.StrToInt(text);
        if (txtInt != -1)
	        for (int b = 0; dyna == null && b < ansOrder.length; b++) {
	            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ansOrder[b]) && //maybe it have to ask 
	                    ansOrder[b].getCode() == txtInt)
	                dyna = ansOrder[b];
	        }
        
        for (int b = 0; dyna == null && b < ansOrder.length; b++) {
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ansOrder[b]) && //maybe it have to ask 
            		ansOrder[b] instanceof MDDynaAnswer && 
            		((MDDynaAnswer)ansOrder[b]).getTxt(this.getProjectActivity().getProjectLocale()).equals(text))
                dyna = ansOrder[b];
        }

        return dyna;
    }

    /**
     * Methods for show/close progress dialog while answers are loading.
     */

    public void loading(final int msg) {
        // Each call replaces the stored dialog reference; reloadAnswers cancels the latest one.
        loading = new ProgressDialog(getProjectActivity());
//        داده ها در حال خواندن است
        loading.setMessage(getProjectActivity().getString(msg));
        // Stays up, non-cancelable, until reloadAnswers closes it.
        loading.setIndeterminate(false);
        loading.setCancelable(false);
        loading.show();
        DebugMessage.println("start");
    }

    public void reloadAnswers() {
        // Rebuilds the control by dropping its child views and running initGUI again, then closes
        // the dialog opened by loading.
        removeAllViews();
        initGUI();
        if (loading!=null)
            loading.cancel();
        DebugMessage.println("stop");
    }

    /**
    * Find other answer in answers or get last answer code - this code will be used for other answer
    */
    protected int getOtherCode(MDAnswer[] ansOrder) {
        // Returns the code of the first other answer; otherwise the highest code plus one, e.g.
        // codes 1, 2, 7 give 8, and an empty array gives 1.
        int oth = 0;
        for(MDAnswer a : ansOrder) {
        	if (a instanceof MDOtherAnswer)
        		return a.getCode();
            oth = Math.max(oth, a.getCode());
        }
        return oth+1;
    }

    protected MDAnswer getDynaAnswerForMDSet(MDAnswer[] ansOrder, MDSetAnswer set) {
        // Answers are scanned in order. A dynamic answer whose text equals the response returns at
        // once; otherwise the first answer with the same code returns, unless an other answer with
        // that code was seen earlier, in which case later code matches are skipped and that other
        // answer is returned at the end. Null means nothing matched.
        MDAnswer other = null; //in case dyna with the same code as other
        for(MDAnswer a : ansOrder) {
        	if ( a instanceof MDOtherAnswer && (a.getCode() == set.code) )
        		other = a;
        	if (a instanceof MDDynaAnswer && ((MDDynaAnswer)a).getTxt(this.getProjectActivity().getProjectLocale()).equals(set.response) ) {
                return a;
            }
            if (other == null && a.getCode() == set.code)
            	return a;
        }
        return other;
    }

    protected String getAnswerText(MDAnswer a) {
        String text = a.getTxt(this.getProjectActivity().getProjectLocale());
        // Dynamic answers show their stored response instead of the localized text.
        if (a instanceof MDDynaAnswer)
        	text = ((MDDynaAnswer)a).getResp();

        return text;
    }

    @Override
    public void addView(View child) {
        // Each child gets this control as its focus listener, so focusing any child activates the
        // question.
        child.setOnFocusChangeListener(this);
        super.addView(child);
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        // Activates only when not already active, so a focus move inside the control does not
        // re-activate it.
        if (isFocused  && !isActive()) {
            getScreen().setActive(this);
        }
    }

    /**
     * Check is need ask question (if not contained in asked list then there is change)
     *
     * @return is regenerated data for answers - if was to ask and nothing to ask or was nothing to ask and now have to ask
     */
    public boolean needReloadAns() {
        // Returns true when the asked set changed: codes that became askable are added and codes
        // no longer askable are removed. For example, asked {1,2} with askable {2,3} becomes {2,3}
        // and returns true.
        boolean init = false;
        if (asked == null){
            asked = new ArrayList<Integer>();
            init = true;
        }
        MDAnswer[] ansArray = getQuestion().getAnswers();
        boolean anyChanged = false;
        for (MDAnswer a : ansArray) {
            // Answer has to be asked and isn't in asked list yet
            if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), a)
                    && !asked.contains(a.getCode())) {
                asked.add(a.getCode());
                anyChanged = true;
            }
            // Answer mustn't be asked but is in asked list
            else if (!SkipAskImpl.askAnswer(getScreen().getScreen(),
                        getQuestion(), a) && asked.contains(a.getCode())) {
                // Removes by Integer value, not by list index.
                asked.remove(Integer.valueOf(a.getCode()));
                anyChanged = true;
            }
        }
        if (!init) { //only for print
            DebugMessage.println(getCtrlId() + " needReloadAns:" + anyChanged + " toAsk:" + asked);
        }
        return anyChanged;
    }

    protected void setAir(View child){
        try{
            // Nothing happens when air is zero or less. A child without margin layout params is
            // reported through a logged exception; otherwise all four margins are set to air.
            if (air <= 0) return;
            if (child.getLayoutParams()==null || !(child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))
                throw new Exception("Can't set air to question. InnerId:"+getCtrlId()+" type:"+getQuestion().getQuestType());
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
            lp.setMargins(air,air,air,air);
        }catch (Throwable t){
            DebugMessage.println(t);
        }
    }
}
