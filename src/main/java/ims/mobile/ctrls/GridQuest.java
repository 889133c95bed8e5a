package ims.mobile.ctrls;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.ctrls.CheckBoxCenter;
import ims.mobile.common.ctrls.RadioButtonCenter;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Grid of one row per shown subquest and one column per shown answer. cmp and subquests are
 * parallel by index, and in every row child i (from 1) mirrors answers.get(i - 1), while child 0
 * is the subquest label.
 */
public class GridQuest extends AbstractQuest implements View.OnClickListener, TextWatcher{

	/*
	 * - GridQuest.questWeight 					= subwidth
	 * - GridQuest.ansLabelGravity 				= style.vTextAlign
	 */
	
	/** components to each subquest(s) */
	protected ArrayList<ViewGroup> cmp = new ArrayList<>();
	
	/** ordered subquests */
	protected Vector<MDSubQuest> subquests = new Vector<>();
	
	/** ordered answers */
	protected Vector<MDAnswer> answers = new Vector<>();
	
	/** current selected(s) */
	protected Hashtable<MDSubQuest, Vector<MDAnswer>> selected = new Hashtable<>();
	
	/** each subquest is shown as its own block with the text above the answers */
	private boolean responsive = false;

	/** number of columns filled with answers */
	int cols = 0;
	
	/** proportion of subquests area (the percentage of the whole control) */
	protected float questWeight = 0.5f;
	
	/** the subwidth is zero */
	private boolean hideSubQuest = false;
	
	/** maximum number of characters (for MDOtherAnswer) */
	private int maxLength = 20;
	
	/** the active subquest */
	protected MDSubQuest activeSq = null;
	
	
	/** 
	 *	- TOP 		= Gravity.TOP = 48
	 *	- CENTER 	= Gravity.CENTER = 17
	 *	- BOTTOM 	= Gravity.BOTTOM = 80
	 */
	protected int ansLabelGravity = Gravity.CENTER;
	

	/**
	 * Builds a mobile grid based on the input parameters
	 * 
	 * @param sf			Current screen form, the parent
	 * @param question		MolDev question
	 */
	public GridQuest(ScreenForm sf, MDQuestion question){
		super(sf, question);
	}

	private boolean isResponsive() {
		return this.responsive;
	}

	/**
	 * Get the number of columns filled with answers 
	 * 
	 * @return 	the number of columns filled with answers
	 */
	public int getCols(){
		return this.cols;
	}
	
	/**
	 * @return 	the proportion of subquests area
	 */
	public float getQuestWeight(){
		return this.questWeight;
	}
	
	/**
	 * @return 	the maximum number of characters (for MDOtherAnswer) 
	 */
	public int getMaxLength(){
		return this.maxLength;
	}
	
	/**
	 * Sets the maximum number of characters (for MDOtherAnswer)
	 * 
	 * @param maxLength		MolDev property
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * @return 		if the subwidth is zero, then do not display the subquest's text
	 */
	public boolean isHideSubQuest() {
		return hideSubQuest;
	}

	/**
	 * @return 		the alignment for answer's labels
	 */
	public int getAnsLabelGravity(){
		return this.ansLabelGravity;
	}
	
	/**
	 * Interprets the property
	 * 
	 * @param key
	 * 				tag 'style.*' like vTextAlign
	 * 			or
	 * 				other properties like subwidth, responsive
	 * 
	 * @param value
	 * 				value for the respective property
	 */
	@Override
	public void setProperty(String key, String value) {
		super.setProperty(key, value);
		// super runs first so the shared properties are still handled. A vTextAlign value other
		// than top, center or bottom leaves the gravity as it is.
		if(key.equals("style.vTextAlign")){
			//get the alignment value from the property
			if(value.equals("top"))
				this.ansLabelGravity = Gravity.TOP;
			else if(value.equals("center"))
				this.ansLabelGravity = Gravity.CENTER;
			else if(value.equals("bottom"))
				this.ansLabelGravity = Gravity.BOTTOM;
		}
		else if(key.equals("subwidth")){
			//get the percentage of the subquest area relative to the grid control  
			this.questWeight = Utils.percentToFloat(value, this.questWeight);
			//if such percentage is zero, then do not display the subquest's text
			if(questWeight == 0f || value.equals("0")){
				// Either a parsed zero or the literal "0" hides the text. The weight goes back to
				// 0.5, but the label is GONE, so LinearLayout leaves its weight out and the
				// answers share the whole row.
				this.hideSubQuest = true;
				this.questWeight = 0.5f;
			}
		}
		else if(key.equals("responsive"))
			this.responsive = value.equals("yes");
	}

	/**
	 * Sets the parameters of the grid control
	 */
	@Override
	public void initGUI() {
		super.initGUI();
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.TOP);

		//reset
		this.cmp.clear();
		// createHeader appends to these collections, so they are emptied first. A second initGUI
		// would otherwise duplicate the columns and rows.
		this.subquests.removeAllElements();
		this.answers.removeAllElements();
		this.selected.clear();
		this.cols = 0;
		createHeader();
	}

	/**
	 * Creates the view to display the order set of answers in the first line of the grid
	 */
	protected void createHeader() {
		//creates a linear layout on the horizontal axis
		LinearLayout lh = new LinearLayout(getProjectActivity());
		lh.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		lh.setOrientation(LinearLayout.HORIZONTAL);
		//the linear layout elements are positioned at the top
		lh.setGravity(Gravity.TOP);

		//creates a label for the first column, right above the column with the subquestions text
		TextView tv = new AppCompatTextView(getProjectActivity());
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		// The empty label keeps the width of the subquest column so the answer labels sit above
		// their own columns.
		tv.setText("");
		//the column width is given by the proportion of the subquests area
		((LinearLayout.LayoutParams)tv.getLayoutParams()).weight = getQuestWeight();
		//if the subwidth was zero or the grid is responsive, then do not display
		if(this.hideSubQuest || this.isResponsive())
			tv.setVisibility(View.GONE);
		lh.addView(tv);

		//ordered array of answers
		MDAnswer[] answers = getOrderAnswers();
		//counts all answers that are not filtered (skip/ask)
		this.cols = 0;
		// The columns are counted in a separate pass because each label's width needs the total
		// first. Both passes must apply the same skip/ask filter or the widths will not add up.
		for (int i = 0; i < answers.length; i++){
			MDAnswer a = answers[i];
			if (!SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), a))
				continue;
			this.cols++;
		}
		
		//calculates the width available for the answers
		float ansWidth = (1 - this.questWeight) / (float)getCols();
		//for each answer that is not filtered (skip/ask)
		for (int i = 0; i < answers.length; i++){
			MDAnswer a = answers[i];
			if (!SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), a))
				continue;

			//create a label to display the answer´s text
			TextView atv = new AppCompatTextView(getProjectActivity());
			atv.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
			atv.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(getAnswerText(a))));
			((LinearLayout.LayoutParams)atv.getLayoutParams()).weight = ansWidth;
			//centers the label
			((LinearLayout.LayoutParams)atv.getLayoutParams()).gravity = Gravity.CENTER;
			//sets the foreground color
			atv.setTextColor(getForegroundColor().getRGB());
			//sets the text size and the font
			atv.setTextSize(getFont().getTextSize());
			atv.setTypeface(getFont().getTypeface());
			atv.getPaint().setUnderlineText(getFont().isUnderline());
			//sets the proper alignment
			atv.setGravity(this.ansLabelGravity | Gravity.CENTER_HORIZONTAL);
			//adds the label to the first line of the grid
			lh.addView(atv);
			// Answers are stored only after passing the filter and in header order, so the answers
			// vector holds exactly the shown columns that every row is built from.
			setAir(atv);

			//adds the answer to the set/collection
			addAnswer(a, false);
		}
		//adds the linear layout (with the answers labels) to the grid
		addView(lh);

		//array of subquests to our grid
		MDSubQuest[] subquests = getOrderSubQuest();
		//it goes by each subquest
		boolean parity = false;
		for (int i = 0; i < subquests.length; i++){
			MDSubQuest sq = subquests[i];
			//filter by skip/ask by using its code
			if (!SkipAskImpl.askSubQuest(getScreen().getScreen(), getQuestion(), sq))
				continue;
			//adds the subquestion to the set/collection
			addSubQuest(sq, parity);
			//alternate the background color to successive lines 
			if (getParityColor() != null)
				parity = !parity;
		}
	}
	
	/**
	 * Adds a given subquest and creates a row to it
	 * 
	 * @param sq			MDSubQuest to be added
	 * @param parity		if we should change the background color
	 */
	public void addSubQuest(MDSubQuest sq, boolean parity) {
		//if the active subquest hasn´t been defined yet
		if(this.activeSq == null)
			//then it is assigned to a given subquestion  
			this.activeSq = sq;
		//adds the subquest to the collection
		this.subquests.addElement(sq);
		//creates a linear layout with the RadioButtons/Checkboxes
		ViewGroup cmp = createCmp(sq, parity);
		addView(cmp);
		// In responsive mode the grid holds the wrapper, but cmp keeps its inner row (child 1), so
		// every row in cmp has the label at index 0 and the answers from index 1 on.
		if(isResponsive() && cmp.getTag().equals("ResponsiveWrap"))
			this.cmp.add((ViewGroup)cmp.getChildAt(1));
		else
			this.cmp.add(cmp);
	}

	/** 
	 * Adds a given answer to the collection of columns
	 * 
	 * @param a				MDAnswer to be added
	 * @param parity		if we should change the background color
	 */
	public void addAnswer(MDAnswer a, boolean parity) {
		this.answers.addElement(a);
	}
	
	/**
	 * Gets the component associated to a subquestion
	 * 
	 * @param sq			MDSubQuest
	 * @return				component associated with the MDSubQuest
	 */
	public ViewGroup getCmp4Sq(MDSubQuest sq){
		//gets the index for the subquest
		int pos = this.subquests.indexOf(sq);
		// This relies on subquests and cmp staying parallel, with the row for a subquest at the
		// same index.
		if(pos == -1)
			return null;
		//if it happens to exist
		else
			return cmp.get(pos);
	}
	
	/**
	 * Gets the subquestion associated to a component
	 * 
	 * @param cmp			component of a subquest row
	 * @return				MDSubQuest associated with the component
	 */
	public MDSubQuest getSq4Cmp(ViewGroup cmp){
		//gets the index for the component
		int pos = this.cmp.indexOf(cmp);
		if(pos == -1)
			return null;
		//if it happens to exist
		else
			return subquests.get(pos);
	}

	/**
	 * Finds the linear layout that owns a given component
	 * 
	 * @param cmp
	 * 		The target view
	 * @return
	 * 		The parent view or, if the view has no parent anymore, null
	 */
	public ViewGroup getViewGroup(View cmp){
		//gets the parent of the parameter component
		ViewParent cmp2 = cmp.getParent();
		// Returns the nearest ViewGroup ancestor, which for a cell is its row.
		while (cmp2 != null){
			if (cmp2 instanceof ViewGroup)
				return (ViewGroup)cmp2;
			//gets the parent of this component
			cmp2 = cmp2.getParent(); 
		}
		return null;
	}
		
	/**
	 * Gets the answer associated to a view
	 * 
	 * @param cmp		View
	 * @return			MDAnswer associated with the view
	 */
	public MDAnswer getAns4Cmp(View cmp){
		ViewGroup vg = getViewGroup(cmp);
		if (vg == null)
			return null;
		else
			return getAns4Cmp(vg, cmp);
	}

	/**
	 * Gets the answer associated to a view inside a given row
	 * 
	 * @param parent		row holding the view
	 * @param cmp2 		the view of the answer
	 * @return			MDAnswer associated with the view
	 */
	public MDAnswer getAns4Cmp(ViewGroup parent, View cmp2){
		//the first child of the row is the subquest label, not an answer
		for (int i = 1; i < parent.getChildCount(); i++)
			//if it happens to exist
			if (parent.getChildAt(i) == cmp2)
				//get the one at the respective index (that position is mirrored by the answers collection)
				return answers.get(i - 1);
		// Null when the view is the label or is not in this row.
		return null;
	}
	
	/**
	 * Gets the view associated to an answer
	 * 
	 * @param parent		row holding the view
	 * @param a				MDAnswer
	 				
	 * @return				View associated with the MDAnswer
	 */
	public View getCmp4Ans(ViewGroup parent, MDAnswer a){
		//get the index for the answer
		int pos = answers.indexOf(a);
		//inexistent
		if (pos == -1)
			return null;
		//if it happens to exist
		else
			//get the component for that position
			return parent.getChildAt(pos + 1);
	}

	/**
	 * Creates the row of a subquest, wrapped with its text when the grid is responsive
	 * 
	 * @param sq			MDSubQuest
	 * @param parity		if we should change the background color
	 * @return				the view of the row
	 */
	protected ViewGroup createCmp(MDSubQuest sq, boolean parity) { 
		
		//The grid is composed by a series of horizontally linear layouts
		ViewGroup ll = createStandardLine(sq, parity);
		if(isResponsive()){
			ViewGroup ll1 = new LinearLayout(getProjectActivity());
			ll1.setTag("ResponsiveWrap");
			ll1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			((LinearLayout)ll1).setOrientation(LinearLayout.VERTICAL);
			// The same padding is added to the top and bottom of each responsive block, on top of
			// any padding already there.
			int pad = Utils.getPixels(getProjectActivity(), 20);
			ll1.setPadding(
					ll1.getPaddingLeft(), 
					ll1.getPaddingTop() + pad, 
					ll1.getPaddingRight(), 
					ll1.getPaddingBottom() + pad);
			// With parity and a background color the block gets that color. Otherwise it gets the
			// parity color if there is one, and no background of its own if there is none.
			if(parity && getBgColor() != null)
				ll1.setBackgroundColor(getBgColor().getRGB());
			else if(getParityColor() != null)
				ll1.setBackgroundColor(getParityColor().getRGB());
			
			TextView tv = new AppCompatTextView(getProjectActivity());
			tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tv.setGravity(Gravity.CENTER);
			tv.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(sq.getTxt(getProjectActivity().getProjectLocale()))));
			tv.setTextColor(this.getForegroundColor().getRGB());
			tv.setTextSize(getFont().getTextSize());
			tv.setTypeface(getFont().getTypeface());
			tv.getPaint().setUnderlineText(getFont().isUnderline());
			ll1.addView(tv);
			// The text must be added before the row, because addSubQuest takes the row back with
			// getChildAt(1).
			ll1.addView(ll);
	
			ll = ll1;
		}
		return ll;
	}

	/**
	 * Checks the options for the linear layouts and fills with compound buttons/edittext
	 * 
	 * @param sq					MDSubQuest
	 * @param parity				if we should change the background color
	 * @return LinearLayout			view for the compoundbutton/edittext
	 */
	private LinearLayout createStandardLine(MDSubQuest sq, boolean parity) {
		//create a linear layout to hold each line (subquest/answer)
		LinearLayout ll = new LinearLayout(getProjectActivity());
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.TOP);
		if(parity && getBgColor() != null)
			ll.setBackgroundColor(getBgColor().getRGB());
		else if(getParityColor() != null)
			ll.setBackgroundColor(getParityColor().getRGB());
		
		//sets the width of the answers areas
		float ansWidth = (1 - this.questWeight) / (float)this.cols;
		
		//sets a label that contains the text for the subquestion
		TextView tv = new AppCompatTextView(getProjectActivity());
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT));
		tv.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(sq.getTxt(getProjectActivity().getProjectLocale()))));
		((LinearLayout.LayoutParams)tv.getLayoutParams()).weight = this.questWeight;
		//if the text isn´t supposed to appear
		if(this.hideSubQuest || this.isResponsive())
			tv.setVisibility(View.GONE);
		//the text is centered to the height of the answer labels
		((LinearLayout.LayoutParams)tv.getLayoutParams()).gravity = Gravity.CENTER;
		tv.setTextColor(this.getForegroundColor().getRGB());
		tv.setTextSize(getFont().getTextSize());
		tv.setTypeface(getFont().getTypeface());
		tv.getPaint().setUnderlineText(getFont().isUnderline());
		ll.addView(tv);
		
		//for each answer
		for (int i = 0; i < this.answers.size(); i++){
			//fill with a single checkbox, radiobutton or editview
			View cmp = createCmp(sq, this.answers.get(i));
			cmp.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT));
			//sets the width of the view
			((LinearLayout.LayoutParams)cmp.getLayoutParams()).weight = ansWidth;
			//centers the view
			((LinearLayout.LayoutParams)cmp.getLayoutParams()).gravity = Gravity.CENTER;
			setAir(cmp);
			//assign the listener and focus properties to the component
			cmp.setOnClickListener(this);
			cmp.setOnFocusChangeListener(this);
			ll.addView(cmp);
		}
		return ll;
	}

	/**
	 * Checks what kind of answer options will be displayed and their characteristics
	 * 
	 * @param sq			component associated with the MDSubQuest
	 * @param a				MDAnswer
	 * @return				a single view for each editview/checkbox/radiobutton
	 */
	protected View createCmp(MDSubQuest sq, MDAnswer a){
		View cmp = null;
		if (a instanceof MDExclAnswer){
			//if the question is an exclusive choice one, the view gets a RadioButton object
			cmp = new RadioButtonCenter(getProjectActivity());
		}
		else if (a instanceof MDSepAnswer){
			//for the separator answers, it adds a TextView object  
			TextView tv = new AppCompatTextView(getProjectActivity());
			tv.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT));
			tv.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(a.getTxt(getProjectActivity().getProjectLocale()))));
			((LinearLayout.LayoutParams)tv.getLayoutParams()).gravity = Gravity.CENTER;
			//sets the foreground color
			tv.setTextColor(this.getForegroundColor().getRGB());
			//sets the text size and the font
			tv.setTextSize(getFont().getTextSize());
			tv.setTypeface(getFont().getTypeface());
			tv.getPaint().setUnderlineText(getFont().isUnderline());
			cmp = tv;
		}
		else if (a instanceof MDOtherAnswer) {
			//for the "other" answers, it adds a EditText object
			AppCompatEditText et = new AppCompatEditText(getProjectActivity());
			et.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams)et.getLayoutParams()).gravity = Gravity.CENTER;
			((LinearLayout.LayoutParams)et.getLayoutParams()).weight = 1-this.questWeight;
			//sets the foreground color
			et.setTextColor(getForegroundColor().getRGB());
			//sets the text size and the font
			et.setTypeface(getFont().getTypeface());
			et.setTextSize(getFont().getTextSize());
			et.getPaint().setUnderlineText(getFont().isUnderline());
			//allows single line text input
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			//sets certain limits for length of the text
			et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getMaxLength())});
			//add a listener for each focus change
			et.setOnFocusChangeListener(this);
			cmp = et;
		}
		else {
			//otherwise, it adds a CheckBox object
			cmp = new CheckBoxCenter(getProjectActivity());
		}
		return cmp;
	}
	
	/**
	 * Releases the components and their listeners
	 */
	@Override
	public void close() {
		// After close, subquests and cmp are null. getAnswersSet then returns null, and the other
		// methods that loop over cmp must not be called.
		if (this.subquests != null){
			this.subquests.clear();
			this.subquests = null;
		}
		this.activeSq = null;
		if (this.cmp != null){
			for(ViewGroup v : this.cmp){
				for(int i = 0; i < v.getChildCount(); i++){
					View view = v.getChildAt(i);
					// setOnClickListener, even with null, makes a view clickable, so it is only
					// called on views that had a listener.
					if(view.hasOnClickListeners())
						view.setOnClickListener(null);
					view.setOnFocusChangeListener(null);
					if(view instanceof EditText)
						((EditText)view).removeTextChangedListener(this);
				}
			}
			this.cmp.clear();
			this.cmp = null;
		}
	}

	/**
	 * With a Y required character, every subquestion must be answered.
	 * With a O required character, it is necessary to answer at least one subquestion
	 * Otherwise, just press 'next' to proceed to the following information
	 */
	@Override
	public boolean checkCanGo() {
		//logs the required mode
		DebugMessage.println("checkCanGo " + getAnswerRequired(), DebugMessage.MESSAGE);

		// 'Y' needs an answer in every row and 'O' in at least one. With no rows, 'Y' passes and
		// 'O' fails. Any other mode always passes.
		if (getAnswerRequired() == 'Y') {
			//analyze each element of the cmp list
			for(ViewGroup c : this.cmp){
				if(!checkCanGo(c))
					return false;
			}
			return true;
		}
		else if (getAnswerRequired() == 'O'){
			for(ViewGroup c : this.cmp){
				if(checkCanGo(c))
					return true;
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks whether a row has at least one answer
	 * @param cmp		the row of a subquestion
	 * @return			true if an option is checked or a text was entered
	 */
	public boolean checkCanGo(ViewGroup cmp){
		// Index 0 is the subquest label. Separator text views are neither buttons nor edit fields,
		// so they never count as an answer.
		for(int i = 1; i < cmp.getChildCount(); i++){
			View c = cmp.getChildAt(i);
			if (c instanceof CompoundButton){
				//check the response status for the individual subquestions
				boolean sel = ((CompoundButton)c).isChecked();
				if(sel)
					return true;
				continue;
			}
			if(c instanceof EditText){
				//gets the response on the edittext object
				String txt = ((EditText)c).getText().toString().trim();
				//if there is a response
				if(!Utils.isEmpty(txt))
					return true;
			}
		}
		return false;
	}

	/**
	 * Restarts the question, deleting all of the person´s responses
	 */
	@Override
	public void clear() {
		for(ViewGroup g : cmp)
			clear(g);
	}

	public void clear(ViewGroup parent) {
		for(int i = 1; i < parent.getChildCount(); i++){
			View c = parent.getChildAt(i);
			if (c instanceof CompoundButton)
				//reset the response status for the individual subquestions
				((CompoundButton)c).setChecked(false);
			else if(c instanceof EditText)
				//delete the entered text
				((EditText)c).setText("");
		}
	}

	/**
	 * Collects the info about the selected answers for a given subquestion and stores it 
	 * 
	 * @param sq		MDSubQuest
	 * @return			array of MDSetAnswer objects
	 */
	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest sq){
		if (cmp == null)
			return null;
		// sq must be a subquest shown in this grid. For any other, parent is null and the loop
		// below throws.
		ViewGroup parent = getCmp4Sq(sq);
		ArrayList<MDSetAnswer> ans = new ArrayList<MDSetAnswer>();
		//analyzes each answer, associated with a given component
		for (int i = 1; i < parent.getChildCount(); i++){
			View c = parent.getChildAt(i);
			//creates the answer set for the corresponding view
			MDAnswer a = getAns4Cmp(parent, c);
			if (c instanceof CompoundButton){
				//check the response status for the individual subquestions
				boolean sel = ((CompoundButton)c).isChecked();
				if (!sel)
					continue;
				//the answer was selected, so it is added to the set
				MDSetAnswer ma = new MDSetAnswer();
				ma.code = a.getCode();
				// A checked button stores its answer code as the response, while an edit field
				// stores its trimmed text.
				ma.response = String.valueOf(a.getCode());
				//time of this interval
				ma.time = SystemClock.currentTimeMillis();
				ma.latency = getLatency(sq, a);
				ans.add(ma);
				continue;
			}
			if(c instanceof EditText){
				//gets the text input for the answer associated with the component
				String txt = ((EditText)c).getText().toString().trim();
				if(Utils.isEmpty(txt))
					continue;
				//the answer´s text was provided, so it is added to the set
				MDSetAnswer ma = new MDSetAnswer();
				ma.code = a.getCode();
				ma.response = txt;
				//time of this interval
				ma.time = SystemClock.currentTimeMillis();
				ma.latency = getLatency(sq, a);
				ans.add(ma);
			}
		}
		// The array is empty when nothing in the row is answered.
		return ans.toArray(new MDSetAnswer[0]);
	}

	/**
	 * Reads the list of answers
	 */
	@Override
	protected void readAns() {
		for(ViewGroup v : cmp)
			readAns(v, getSq4Cmp(v));
	}
	
	/**
	 * Reads the answers given to a view component
	 * @param parent 		a viewgroup
	 * @param sq 			the subquestion of the row
	 */
	protected void readAns(ViewGroup parent, MDSubQuest sq) { 
		MDSetAnswer[] ans = this.getStore(this.getStoreKey(sq));
		if (ans == null)
			return;
		for (MDSetAnswer a : ans){
			// Stored codes whose answer is not among the shown columns give a null view and are
			// skipped.
			View c = getCmp4Ans(parent, getQuestion().getAnswerForCode(a.code));
			if (c == null)
				continue;
			// Restoring only checks buttons and sets text. It never unchecks a cell that has no
			// stored answer.
			if (c instanceof CompoundButton)
				((CompoundButton)c).setChecked(true);
			else if (c instanceof EditText)
				((EditText)c).setText(a.response);
		}
	}

	/**
	 * 
	 * @param v		View of the selected answer
	 */
	@Override
	public void onClick(View v) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {}

}
