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

import androidx.appcompat.widget.AppCompatTextView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.ExcludeException;
import ims.mobile.common.Html;
import ims.mobile.common.OtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.ctrls.CheckBoxCenter;
import ims.mobile.common.ctrls.RadioButtonCenter;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.store.MDStoreKey;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class TableQuest extends AbstractQuest implements View.OnClickListener {

	protected static final int RESPONSIVE_BORDER_VALUE = 800;

	/**
	 * Parallel to subquests: index k in cmp is the row of subquests k. getCmp4Sq and getSq4Cmp
	 * both rely on this, so add to both lists together.
	 */
	protected ArrayList<ViewGroup> cmp = new ArrayList<>();	

	protected Vector<MDSubQuest> subquests = new Vector<>();
	protected Vector<MDAnswer> answers = new Vector<>();	
	protected Hashtable<MDSubQuest, Vector<MDAnswer>> selected = new Hashtable<>();
	
	protected MDSubQuest activeSq = null;

	int cols = 0;

	protected float questWeight = 0.5f;
	private boolean hideSubQuest = false;
	
	private boolean responsive = false;
	private boolean small = false;
	/**
	 * Converted from RESPONSIVE_BORDER_VALUE; onMeasure compares it against the measured width.
	 */
	private int responsiveBorderPx = Utils.getPixels(getProjectActivity(), RESPONSIVE_BORDER_VALUE);

	protected int ansLabelGravity = Gravity.CENTER;

	/**
	 * Create a new instance of TableQuest window
	 * @param form (ScreenForm) screen where the control is placed
	 * @param owner (MDQuestion) question
	 */	
	public TableQuest(ScreenForm form, MDQuestion owner){
		super(form, owner);		
		// Only sets the default; a style.vTextAlign property applied later still overrides it.
		if (getProjectActivity().getProjectId().equals("98bfb2b309bf1df773e181649ecbfd0c")) ansLabelGravity = Gravity.BOTTOM;
	}
	
	@Override public void setProperty(String name, String value){
		super.setProperty(name, value);
		if (name.equals("style.vTextAlign")){
			if (value.equals("top")) ansLabelGravity = Gravity.TOP;
			else if (value.equals("center")) ansLabelGravity = Gravity.CENTER;
			else if (value.equals("bottom")) ansLabelGravity = Gravity.BOTTOM;
		} else if (name.equals("subwidth")){
			questWeight = Utils.percentToFloat(value, questWeight);
			// A zero subwidth hides the sub-question column, which is then GONE and takes no
			// weight. Resetting the weight to 0.5 keeps aw positive.
			if (questWeight == 0 || value.equals("0")) {
				hideSubQuest = true;
				questWeight = 0.5f;
			}
		} else if (name.equals("responsive")){
			responsive = value.equals("yes");
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		if (responsive) {
			int specWidth = MeasureSpec.getSize(widthMeasureSpec);
			int specHeight = MeasureSpec.getSize(heightMeasureSpec);

			boolean wasSmall = small;
			small = specWidth < responsiveBorderPx;
	
			DebugMessage.println("specW:"+specWidth+" specH:"+specHeight+" density:"+getResources().getDisplayMetrics().density+" responsiveBorderPx:"+responsiveBorderPx+" small:"+small);
			// Rebuild only when the width crosses the border, not on every measure. The rebuild
			// happens before super.onMeasure, so the new children are the ones measured. readAns
			// then restores the stored selection.
			if (wasSmall != small) {
				DebugMessage.println("rebuild - responsive changed");
				
				//rebuild the table in the other layout and restore the selection
				reloadAnswers();				
				readAns();
			}
		}	

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private boolean isResponsive() {
		return responsive && small;
	}

	@Override public boolean checkCanGo(){
		// 'Y' requires a selection in every shown row; an empty table passes. 'O' requires at
		// least one; an empty table fails. Any other value always passes.
		if (getAnswerRequired() == 'Y'){
			for(int i = 0; i < subquests.size(); i++){
				MDSubQuest sq = subquests.elementAt(i);
				if (selected.get(sq) == null) return false;
			}
			
			return true;
		} else{
			if (getAnswerRequired() == 'O'){
				for(int i = 0; i < subquests.size(); i++){
					MDSubQuest sq = subquests.elementAt(i);
					if (selected.get(sq) != null) return true;
				}

				return false;
			} else return true;
		}
	}
	
	@Override public void initGUI(){
		super.initGUI();
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.TOP);

		cmp.clear();

		//clear vars
		subquests.removeAllElements();
		answers.removeAllElements();	
		selected.clear();
		cols = 0;

		createHeader();
	}

	/**
	 * (non-javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override public void onClick(View arg0){		
		if (arg0 instanceof CompoundButton){			
			// In responsive mode cmp holds the inner button row, not the wrapper, so the clicked
			// button's parent is found directly by getSq4Cmp.
			@SuppressWarnings("deprecation")//! (deprecation did not affect the logic)
			ViewGroup parent = (ViewGroup) arg0.getParent();
			MDSubQuest sq = getSq4Cmp(parent);
			CompoundButton v;
			
			//child 0 is the sub-question label, answer buttons follow
			for(int i = 1; i < parent.getChildCount(); i++){
				v = (CompoundButton) parent.getChildAt(i);					
				if (v == arg0){
					setSelected(sq, answers.get(i - 1), ((CompoundButton) arg0).isChecked());

					setChanged();
					onAfter();
					break;
				}				
			}
		}
	}

	/**
	 * Get layout for control of specified sub-question
	 * @param sq (MDSubQuest) sub-question
	 * @return (ViewGroup) layout with controls
	 */
	public ViewGroup getCmp4Sq(MDSubQuest sq){
		int idx = subquests.indexOf(sq);
		if (idx == -1) return null;
		return cmp.get(idx);
	}

	/**
	 * Get sub question by layout with controls
	 * @param component (ViewGroup) layout with controls
	 * @return (MDSubQuest) sub-question
	 */
	public MDSubQuest getSq4Cmp(ViewGroup component){
		int idx = cmp.indexOf(component);
		if (idx == -1) return null;
		return subquests.get(idx);
	}

	/**
	 * Add new sub-question into table
	 * @param sq (MDSubQuest) sub-question
	 * @param color (boolean) true - set line color to parity
	 */
	public void addSubQuest(MDSubQuest sq, boolean color){
		if (activeSq == null) activeSq = sq;
		
		//add to list of sub-questions			
		subquests.addElement(sq);
					
		//create radiobuttons
		ViewGroup com = createCmp(sq, color);
		addView(com);

		// In responsive mode the wrapper's child 1 is the horizontal button row; registering it
		// keeps child 0 as the label and answers at 1..n, as onClick and setSelected expect.
		if (isResponsive() && com.getTag().equals("ResponsiveWrap")) {
			cmp.add((ViewGroup) com.getChildAt(1));
		} else {
			cmp.add(com);
		}
	}

	/**
	 * Create table header with comments about answers
	 */
	@SuppressWarnings("deprecation")//! (deprecation did not affect the logic)
	protected void createHeader(){
		LinearLayout lay = new LinearLayout(getProjectActivity());
		lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		lay.setOrientation(LinearLayout.HORIZONTAL);
		lay.setGravity(Gravity.TOP);			
		
		//add space for SQ
		TextView space = new AppCompatTextView(getProjectActivity());
		space.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));				
		space.setText("");
		((LinearLayout.LayoutParams)space.getLayoutParams()).weight = questWeight;
		if (hideSubQuest || isResponsive()) space.setVisibility(View.GONE);
			
		lay.addView(space);
		
		//get answers
		MDAnswer[] answers = getOrderAnswers();
		// Columns are counted before any label is built, because every column weight depends on
		// the total. Example: questWeight 0.5 with 4 asked answers gives aw = 0.125 each.
		cols = 0;
		for (int i = 0; i < answers.length; i++){
			MDAnswer a = answers[i];
			
			//check for ASK attribute
			if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), a)) cols++;
		}
		
		//create cols
		float aw = (1 - questWeight) / cols;
		for (int i = 0; i < answers.length; i++){
			MDAnswer a = answers[i];
			
			//check for ASK attribute
			if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), a)){			
				TextView label = new AppCompatTextView(getProjectActivity());
				label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));
				label.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(getAnswerText(a))));
				((LinearLayout.LayoutParams)label.getLayoutParams()).weight = aw;
				((LinearLayout.LayoutParams)label.getLayoutParams()).gravity = Gravity.CENTER;
				label.setTextColor(getForegroundColor().getRGB());
				label.setTextSize(getFont().getTextSize());
				label.setTypeface(getFont().getTypeface());
				label.getPaint().setUnderlineText(getFont().isUnderline());
				
				label.setGravity(ansLabelGravity|Gravity.CENTER_HORIZONTAL);
					
				lay.addView(label);
				setAir(label);
				// Header labels and addAnswer use the same order, so the answers list matches the
				// column order. The header must therefore be built before any row is created.
				addAnswer(a, false);
			}
		}
			
		//add layout into main component
		addView(lay);

		//get sub-quest
		MDSubQuest[] sqs = this.getOrderSubQuest();
		boolean even = false;
		for (int i = 0; i < sqs.length; i++){
			MDSubQuest sq = sqs[i];
			
			//check for ASK attribute
			if (SkipAskImpl.askSubQuest(getScreen().getScreen(), getQuestion(), sq)){
				//create whole row
				addSubQuest(sq, even);
				// even only alternates when a parity color exists. The first row gets color=false,
				// which means the parity color; the next gets the bg color.
				if (getParityColor() != null) even = !even;
			}
		}			
	}

	/**
	 * Create layout for sub-question
	 * @param sq (MDSubQuest) sub-question
	 * @param color (boolean) true - set line color to parity
	 * @return (ViewGroup) layout with sub-question and answers
	 */
	@SuppressWarnings("deprecation")//! (deprecation did not affect the logic)
	protected ViewGroup createCmp(MDSubQuest sq, boolean color){
		
		//create whole row
		LinearLayout lay = createStandardLine(sq, color);

		if (isResponsive()) {
			LinearLayout layFull = new LinearLayout(getProjectActivity());
			// addSubQuest looks for this tag to find the inner button row.
			layFull.setTag("ResponsiveWrap");
			layFull.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layFull.setOrientation(LinearLayout.VERTICAL);
			
			// 20 is converted to pixels and added above and below each stacked row.
			int pixels = Utils.getPixels(getProjectActivity(), 20);
			
			layFull.setPadding(layFull.getPaddingLeft(),
			layFull.getPaddingTop()+pixels,
			layFull.getPaddingRight(),
			layFull.getPaddingBottom()+pixels);
			
			if (color && getBgColor() != null){
				layFull.setBackgroundColor(getBgColor().getRGB());
			} else
				if (getParityColor() != null){
					layFull.setBackgroundColor(getParityColor().getRGB());
				}

			TextView label = new AppCompatTextView(getProjectActivity());
			label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			label.setGravity(Gravity.CENTER);
			label.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(sq.getTxt(getProjectActivity().getProjectLocale()))));
			label.setTextColor(getForegroundColor().getRGB());
			label.setTextSize(getFont().getTextSize());
			label.setTypeface(getFont().getTypeface());
			label.getPaint().setUnderlineText(getFont().isUnderline());

			layFull.addView(label);
			layFull.addView(lay);
			lay = layFull;
		}

		return lay;
	}

	private LinearLayout createStandardLine(MDSubQuest sq, boolean color) {
		LinearLayout lay = new LinearLayout(getProjectActivity());
		lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		lay.setOrientation(LinearLayout.HORIZONTAL);
		lay.setGravity(Gravity.TOP);

		//set background
		if (color && getBgColor() != null){
			lay.setBackgroundColor(getBgColor().getRGB());
		} else
			if (getParityColor() != null){
				lay.setBackgroundColor(getParityColor().getRGB());
			}

		//set cell size
		float aw = (1 - questWeight) / cols;						

		//get sub-question text
		TextView label = new AppCompatTextView(getProjectActivity());
		label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
		label.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(sq.getTxt(getProjectActivity().getProjectLocale()))));
		((LinearLayout.LayoutParams)label.getLayoutParams()).weight = questWeight;
		if (hideSubQuest || isResponsive()) label.setVisibility(View.GONE);
		((LinearLayout.LayoutParams)label.getLayoutParams()).gravity = Gravity.CENTER;
		label.setTextColor(getForegroundColor().getRGB());
		label.setTextSize(getFont().getTextSize());
		label.setTypeface(getFont().getTypeface());
		label.getPaint().setUnderlineText(getFont().isUnderline());
		lay.addView(label);

		//create radio buttons
		for(int i = 0; i < answers.size(); i++){
			MDAnswer ans = answers.get(i);

			View radioButton = createCmp(sq, ans);

			radioButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams)radioButton.getLayoutParams()).weight = aw;
			((LinearLayout.LayoutParams) radioButton.getLayoutParams()).gravity = Gravity.CENTER;

			setAir(radioButton);

			// Separator cells keep their column slot but get no listeners, so they can never be
			// selected.
			if (ans instanceof MDSepAnswer){
				radioButton = switchToSeparator(radioButton);
			} else {
				radioButton.setOnClickListener(this);
				radioButton.setOnFocusChangeListener(this);
			}
			
			lay.addView(radioButton);
		}

		return lay;
	}
	
	/**
	 * Create answer control for sub-question
	 * @param sq (MDSubQuest) sub-question
	 * @param ans (MDAnswer) answer
	 * @return (View) control
	 */
	protected View createCmp(MDSubQuest sq, MDAnswer ans) {
		return new RadioButtonCenter(getProjectActivity());
	}

	/**
	 * Replace button to separator
	 * @param btn (View) radio button or any other button
	 * @return (View) separator
	 */
	@SuppressWarnings("deprecation")//! (deprecation did not affect the logic)
	protected View switchToSeparator(View btn) {
		DebugMessage.println("class:"+btn.getClass()+" isCompoundBtn:"+(btn instanceof CompoundButton));

		if (btn instanceof RadioButtonCenter) {
			RadioButtonCenter radio = (RadioButtonCenter) btn;
			radio.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
			radio.setEnabled(false);
			return radio;			
		}
		else if (btn instanceof CheckBoxCenter) {
			CheckBoxCenter checkbox = (CheckBoxCenter) btn;
			checkbox.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
			checkbox.setEnabled(false);	
			return checkbox;		
		}

		return btn;
	}

	/**
	 * Add answer to table
	 * @param ans (MDAnswer) answer
	 * @param showDefault (boolean) unused
	 */
	public void addAnswer(MDAnswer ans, boolean showDefault){
		// Other and exclusive answers cannot be shown in this table. The exceptions tell the
		// caller to use a different control.
		if (ans instanceof MDOtherAnswer) throw new OtherException(this);
		if (ans instanceof MDExclAnswer) throw new ExcludeException(this);			
		answers.addElement(ans);
	}

	@Override public void clear(){		
		//clear sub-quest data
		selected.clear();
	}

	/**
	 * Set selection flag for sub-question
	 * @param sq (MDSubQuest) sub-question
	 * @param ans (MDAnswer) answer
	 * @param flag (boolean) true - select answer, false - deselect
	 */
	public void setSelected(MDSubQuest sq, MDAnswer ans, boolean flag){
		// Re-selecting the current answer does nothing. Otherwise the whole selection for the row
		// is replaced by this single answer, so each row keeps at most one answer.
		if (isSelected(sq, ans)) return;		
		
		ViewGroup g = this.getCmp4Sq(sq);
		if (g == null) return;
		
		Vector<MDAnswer> subs = new Vector<>();
		subs.addElement(ans);
		selected.put(sq, subs);
		setLatency(sq, null);

		// Checks only the matching button and unchecks the rest. setChecked does not trigger the
		// OnClickListener, so this does not re-enter onClick.
		for(int i = 1; i < g.getChildCount(); i++){
			RadioButton rbtn = (RadioButton) g.getChildAt(i);
			MDAnswer a = answers.get(i - 1);
			
			if (a == ans) rbtn.setChecked(true); else rbtn.setChecked(false);
		}
	}

	/**
	 * Get selection flag for sub-question
	 * @param sq (MDSubQuest) sub-question
	 * @param ans (MDAnswer) answer
	 * @return (boolean) true - select answer, false - deselect
	 */
	public boolean isSelected(MDSubQuest sq, MDAnswer ans){
		Vector<MDAnswer> subs = selected.get(sq);
		
		if (subs == null) return false;
		return subs.contains(ans);
	}

	/**
	 * Set selection at active sub-question
	 * @param sq (MDSubQuest) sub-question
	 */
	public void setActive(MDSubQuest sq){
		activeSq = sq;
	}

	/**
	 * Move to the next sub-question
	 * @return (boolean) true - there is an active sub-question
	 */	
	public boolean nextSq(){
		// Starting from no active row moves to the first row; stepping past the last row clears
		// it.
		if ((activeSq == null) && (subquests.size() > 0)) setActive(subquests.elementAt(0));
		else
			if (activeSq != null){
				int next = subquests.indexOf(activeSq) + 1;
				
				if (next < subquests.size()) setActive(subquests.elementAt(next));
				else setActive(null);
			}					
		
		return (activeSq != null) ? true : false;
	}

	/**
	 * Move to the previous sub-question
	 * @return (boolean) true - there is an active sub-question
	 */
	public boolean prevSq(){
		// Starting from no active row moves to the last row; stepping before the first row clears
		// it.
		if ((activeSq == null) && (subquests.size() > 0)) setActive(subquests.elementAt(subquests.size() - 1));
		else
			if (activeSq != null){
				int next = subquests.indexOf(activeSq) - 1;
				
				if (next >= 0) setActive(subquests.elementAt(next));
				else setActive(null);
			}					
		
		return (activeSq == null) ? false : true;
	}

	@Override public MDSetAnswer[] getAnswersSet(MDSubQuest sq){		
		Vector<MDAnswer> subs = selected.get(sq);
		
		// null means the row has no answer, not an empty set.
		if (subs == null) return null;

		int size = subs.size();		
		MDSetAnswer [] ret = new MDSetAnswer[size];
		int baseCode = getOtherCode(getQuestion().getAnswers());
		
		for(int i = 0; i < size; i++){
			MDAnswer a = subs.elementAt(i);
			
			ret[i] = new MDSetAnswer();
			ret[i].code = a.getCode();
			ret[i].response = String.valueOf(a.getCode());			
			// Dynamic answers take their code from their text. If the text does not parse, they
			// get consecutive codes starting at baseCode. Example: two unparsable dynamic answers
			// get baseCode and baseCode + 1.
			if (a instanceof MDDynaAnswer){
				ret[i].isDyna = true;
				ret[i].response = a.getTxt(getProjectActivity().getProjectLocale());
				ret[i].code = Utils.StrToInt(ret[i].response, baseCode);
				baseCode++;
			}
			ret[i].time = SystemClock.currentTimeMillis();
			ret[i].latency = getLatencyEx(sq, a);
		}
		
		return ret;
	}

	/**
	 * Get answers latency (for getAnswerSet metthod)
	 * @param sq
	 * @param ans
	 * @return (int)
	 */
	protected int getLatencyEx(MDSubQuest sq, MDAnswer ans){
		// Latency is kept per sub-question, not per answer, since a row holds one answer; ans is
		// ignored here.
		return super.getLatency(sq, null);
	}

	@Override protected void readAns(){
		// Loops over all sub-questions of the question. Rows that are not shown are skipped,
		// because setSelected returns when getCmp4Sq gives null.
		int subCnt = getQuestion().getSubsCount();
		for(int i = 0; i < subCnt; i++){
			MDSubQuest sq = getQuestion().getSubQuest(i);
			MDStoreKey key = getStoreKey(sq);
			MDSetAnswer[] sets = getStore(key);
			
			if (sets == null) continue;
			for(int j = 0; j < sets.length; j++){
				MDAnswer ans = getDynaAnswerForMDSet(answers.toArray(new MDAnswer[0]), sets[j]);
				
				if (ans != null){
					// The stored latency is applied before the selection is restored.
					readLatency(sq, ans, sets[j].latency);
					setSelected(sq, ans, true);
				}
			}
		}
	}

	/**
	 * Read latency (for readAns method)
	 * @param sq (MDSubQuest)
	 * @param ans (MDAnswer)
	 * @param latency (int)
	 */
	@Override protected void readLatency(MDSubQuest sq, MDAnswer ans, int latency){
		// Single questions keep latency under a null answer, matching getLatency(sq, null) in set
		// and getLatencyEx.
		if (getQuestion().isSingle())
			super.readLatency(sq, null, latency);
		else super.readLatency(sq, ans, latency);
	}

	/**
	 * Set answer (for set method)
	 * @param sq (MDSubQuest)
	 * @param ans (MDAnswer)
	 */
	protected void setExt(MDSubQuest sq, MDAnswer ans){
		super.set(sq, ans);
	}

	@Override protected void set(MDSubQuest sq, MDAnswer ans){
		super.set(sq, ans);
		
		//set answer for control
		if (sq == null){
			DebugMessage.print("Incorrect script call: 'set' for sub-question " + this.getCtrlId(), DebugMessage.ERROR);
			return;
		}
		
		// While initialising there are no controls yet, so the answer is written straight to the
		// store. Otherwise it is selected on screen, then stored.
		if (isInit()){
			MDSetAnswer set = new MDSetAnswer();
			set.code = ans.getCode();
			set.response = String.valueOf(ans.getCode());
			set.time = SystemClock.currentTimeMillis();
			set.latency = getLatency(sq, null);
			
			MDStoreKey key = this.getStoreKey(sq);
			MDSetAnswer sets[] = {set};
			setStore(key, sets);
		} else{
			setSelected(sq, ans, true);
			setChanged();
			storeAns();
			repaint();
		}
	}
	
	@SuppressWarnings("deprecation") //! (deprecation did not affect the logic)
	@Override public void close() {

		if (cmp != null) {
			for(ViewGroup v : cmp) {
				for(int j = 0; j < v.getChildCount(); j++) {
					if (v.getChildAt(j).hasOnClickListeners()) v.getChildAt(j).setOnClickListener(null);
				}
			}
			
			cmp.clear();
			// After close the collections are null, so no method that reads them may be called
			// again.
			cmp = null;
		}
		if (subquests != null) {
			subquests.clear();
			subquests = null;
		}
		if (answers != null) {
			answers.clear();
			answers = null;
		}
		if (selected != null) {
			selected.clear();
			selected = null;
		}
		activeSq = null;
	}
	
}
