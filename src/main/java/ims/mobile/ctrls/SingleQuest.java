/*
 * Shows a single-choice question as a column of radio buttons, one for each answer that
 * SkipAskImpl.askAnswer lets through, with a text field after each "other" answer. Parallel lists
 * map answers to their views and other answers to their text fields by index. Clicks, taps on
 * other fields and keyboard actions all go through setSelected, which clears the previous choice
 * before recording the new one, then setChanged, onAfter and possibly next. getAnswersSet turns
 * the choice into one MDSetAnswer, readAns restores it from the store, and set writes script
 * values either straight to the store (isInit) or through the views. initGUI must run before the
 * rest, and nothing may be called after close.
 */
package ims.mobile.ctrls;

import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;

/**
 * Listens to clicks on its own radio buttons, and to touches and editor actions on the
 * other-answer text fields.
 */
public class SingleQuest extends AbstractQuest implements View.OnClickListener,
		View.OnTouchListener, TextView.OnEditorActionListener {
	/* INV: cmp[x] displays ans[x] */
	protected ArrayList<MDAnswer> answers = new ArrayList<>();
	/**
	 * ansForCmp and cmpForAns depend on cmp.get(i) belonging to answers.get(i), so addAnswer must
	 * append to both lists for every answer, separators included.
	 */
	protected ArrayList<View> cmp = new ArrayList<>();
	/**
	 * setSelected clears this list before adding, so it never holds more than one answer.
	 */
	protected ArrayList<MDAnswer> selected = new ArrayList<>(); /* INV: size=0, 1 */

	/**
	 * listOther.get(i) is the text field for listMDOther.get(i); getOtherCtrl and getOtherAns map
	 * between them by index.
	 */
	protected ArrayList<EditText> listOther = new ArrayList<>();
	protected ArrayList<MDOtherAnswer> listMDOther = new ArrayList<>();
	/**
	 * Holds the ACTION_DOWN coordinates so that onTouch can tell a tap from a drag.
	 */
	private float[] downPoint = new float[2];

	public SingleQuest(ScreenForm scr, MDQuestion quest) {
		super(scr, quest);
	}

	/* OVERRIDING OF SUPERCLASSES */
	public void initGUI() {
		// Clearing every list first lets initGUI be run again without duplicating answers or
		// views.
		super.initGUI();
		answers.clear();
		selected.clear();
		cmp.clear();
		listOther.clear();
		listMDOther.clear();
		MDAnswer[] ordAnsw = getOrderAnswers();
		for (int i = 0; i < ordAnsw.length; i++) {
			MDAnswer ans = ordAnsw[i];
			// An answer hidden by the script gets no view at all, so answers can be shorter than
			// the question's own answer list.
			if (SkipAskImpl.askAnswer(getScreen().getScreen(), getQuestion(), ans)) {
				addAnswer(ans);
			}
		}
	}

	public void onClick(View v){
		if (v instanceof RadioButton){
			try {
				if(!isActive()) {
					getScreen().setActive(this);
				}
				RadioButton rb = (RadioButton)v;
				MDAnswer ans = ansForCmp(rb);
				DebugMessage.println("ans="+ans.getCode(),DebugMessage.MESSAGE);
				// The buttons are added straight to the layout, not to a radio group, so
				// exclusivity comes from setSelected calling clear(), which unchecks every other
				// button.
				if (rb.isChecked()) setSelected(ans);
				if (ans instanceof MDOtherAnswer) {
					// For an other answer, focus and the keyboard go to its text field so the
					// respondent can type right away.
					EditText etOth = getOtherCtrl((MDOtherAnswer)ans);
					if (rb.isChecked()) {
						etOth.requestFocus();
						if (!getProjectActivity().isKeyboardVisible()) {
							getProjectActivity().showKeyboard(etOth);
						}
					}
				} else {
					if (!(ans instanceof MDOtherAnswer)) {
						// Choosing a plain answer hides a keyboard that an other field may have
						// left open.
						if (getProjectActivity().isKeyboardVisible()) {
							getProjectActivity().hideKeyboard(null);
						}
					}
				}
				setChanged();
				// An other answer does not advance here because it still needs text;
				// onEditorAction advances it once the text is confirmed.
				if(onAfter() && isGoNext()&&!(ans instanceof MDOtherAnswer))next();
			} catch (Exception e) {
					// Errors from the script are logged and swallowed, so the click handler never
					// throws.
					DebugMessage.println(e);
			}
		}
    }

	protected MDAnswer ansForCmp(View cmp){
		// Views that were never registered give -1 and so null.
		int idx = this.cmp.indexOf(cmp);
		if (idx == -1) {
			return null;
		} else {
			return answers.get(idx);
		}
	}

	protected View cmpForAns(MDAnswer ans){
		int idx = answers.indexOf(ans);
		if (idx == -1) {
			return null;
		} else {
			return cmp.get(idx);
		}
	}

	public boolean checkCanGo(){
		// A question that needs no answer always passes.
		if(!isAnswerRequired())return true;
		if(selected.size() == 0)return false;
		// A selected other answer whose text trims to nothing, such as "  ", blocks moving on.
		for (int i = 0; i < listOther.size(); i++){
			DebugMessage.println(listMDOther.get(i).toString()+" selected.contains(listMDOther):"+selected.contains(listMDOther.get(i))+" listOther:"+listOther.get(i).getText().toString()+"|");
			if (selected.contains(listMDOther.get(i))) {
				if (listOther.get(i).getText().toString().trim().equals("")) return false;
			}
		}
		return true;
	}

	protected void addAnswer(MDAnswer ans){
		answers.add(ans);
		View view = createCmpForAns(ans);
		// The listener is set before the separator check; switchToSeparator removes it again for
		// separator answers.
		view.setOnClickListener(this);
		if (ans instanceof MDSepAnswer) view = switchToSeparator(view);
		setAir(view);
		addView(view);
		if (ans instanceof MDOtherAnswer) {
			EditText et = new AppCompatEditText(getProjectActivity());
			et.setOnEditorActionListener(this);
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			et.setOnTouchListener(this);
			et.setOnFocusChangeListener(this);
			// The text field goes into the layout straight after its answer's button.
			addView(et);
			listOther.add(et);
			listMDOther.add((MDOtherAnswer)ans);
		}
		// Added last, after the view is final, keeping the index equal to the one used in answers.
		cmp.add(view);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Done or Next on the keyboard confirms the other text: it records latency, marks the
		// question changed, may advance, then hides the keyboard and drops focus; returning true
		// consumes the action.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
			setLatency(null, null);
			handled = true;
			setChanged();
			if(onAfter() && isGoNext())next();
			getProjectActivity().hideKeyboard((EditText)v);
			v.clearFocus();
		}
		return handled;
	}

	protected View createCmpForAns(MDAnswer ans){
		RadioButton rb = new AppCompatRadioButton(getProjectActivity());
		rb.setLayoutParams(	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Script variables are substituted into the answer text before it is rendered as HTML.
		rb.setText(Html.fromHtml(getProjectActivity(), (getScreen().replaceVars(getAnswerText(ans)))));
		rb.setTextColor(getForegroundColor().getRGB());
		rb.setTypeface(getFont().getTypeface());
		rb.setTextSize(getFont().getTextSize());
		rb.getPaint().setUnderlineText(getFont().isUnderline());
		rb.setFocusable(true);
		return rb;
	}

	protected View switchToSeparator(View view) {
		if(view instanceof CompoundButton) {
			CompoundButton chk = ((CompoundButton)view);
			// The compound left padding includes the width of the radio circle, so it is read
			// before the circle is removed and then set as plain padding, keeping separator text
			// aligned with the labels of real answers.
			int btnL = chk.getCompoundPaddingLeft();
			chk.setEnabled(false);
			// A zero-colour drawable makes the radio circle invisible.
			chk.setButtonDrawable(new ColorDrawable(0));
			chk.setPadding(btnL,chk.getPaddingTop(),chk.getPaddingRight(),chk.getPaddingBottom());
			chk.setOnClickListener(null);
			chk.setOnFocusChangeListener(null);
			view = chk;
		}
		return view;
	}

    /* SPECIAL ACCESSOR FUNCTIONS */
	public MDAnswer[] getAnswers() {
		return answers.toArray(new MDAnswer[0]);
	}

	public void setSelected(MDAnswer ans){
		// Choosing the already selected answer keeps the selection and its other text as they are;
		// latency is still recorded below.
		if (!isSelected(ans)) {
			clear();
			// cmpForAns gives null for an answer with no view, and then nothing is selected.
			RadioButton rb = (RadioButton)cmpForAns(ans);
			if (rb!=null) {
				rb.setChecked(true);
				if (ans instanceof MDOtherAnswer) {
					EditText et = getOtherCtrl((MDOtherAnswer)ans);
					et.requestFocus();
				}
				selected.add(ans);
			}
		}
		setLatency(null,null);
	}

	public MDSetAnswer[] getAnswersSet(MDSubQuest given_subQuest) {
		// With no selection the result is null, not an empty array.
		if(selected.size() == 0)return null;
		MDAnswer ans = selected.get(0);
		MDSetAnswer msa = new MDSetAnswer();
		msa.code = ans.getCode();
		// An other answer stores the typed text; any other answer stores its code as text.
		msa.response = (ans instanceof MDOtherAnswer) ? getOtherCtrl((MDOtherAnswer) ans).getText().toString() : String.valueOf(ans.getCode());
		// For a dynamic answer the response becomes the answer's text in the project locale, and
		// the code is taken from that text through Utils.StrToInt.
		if(ans instanceof MDDynaAnswer) {
			msa.isDyna = true;
			msa.response = ans.getTxt(getProjectActivity().getProjectLocale());
			msa.code = Utils.StrToInt(msa.response, getOtherCode(getQuestion().getAnswers()));
		}
		msa.time = SystemClock.currentTimeMillis();
		msa.latency = getLatency(null,null);
		return new MDSetAnswer[] { msa };
	}

	/* OVERRIDING OF SUPERCLASSES */
	protected void readAns() {
		MDSetAnswer[] msa = getStore(getStoreKey());
		if(msa != null) {
			for(int i = 0;i < msa.length;i++) {
				// Records that match no shown answer are skipped.
				MDAnswer ans = getDynaAnswerForMDSet(getAnswers(), msa[i]);
				if(ans != null) {
					readLatency(ans,msa[i].latency);
					// setSelected runs clear(), which blanks every other field, so the stored text
					// must be put back after it.
					setSelected(ans);
					if (ans instanceof MDOtherAnswer) {
						EditText et = getOtherCtrl((MDOtherAnswer)ans);
						et.setText(msa[i].response);
					}
				}
			}
		}
	}

	private void readLatency(MDAnswer ans,int latency) {
		// A single question records latency once for the question, any other kind records it for
		// each answer.
		if (getQuestion().isSingle()) readLatency(null,null,latency);
		else readLatency(null,ans,latency);
	}

	/* AUXILIARY FUNCTIONS */
	public boolean isSelected(MDAnswer ans){
		return selected.contains(ans);
	}

	public void clear(){
		selected.clear();
		for (EditText et : listOther) {
			et.setText("");
			et.clearFocus();
		}
		for(int i = 0;i < cmp.size();i++) {
			View comp = cmp.get(i);
			if(comp instanceof RadioButton) {
				((RadioButton)comp).setChecked(false);
			}
		}
	}

	/**
	 * Applies a string value from the script.
	 */
	protected void set(MDSubQuest given_subQuest, String param) {
		super.set(given_subQuest, param);
		// During init the value goes straight to the store and no view changes: an empty value
		// removes the entry, and otherwise every other answer in turn overwrites the entry, so the
		// last one in order wins.
		if(isInit()) {
			if(param.equals("")) {
				setStore(getStoreKey(),null);
			} else {
				for (int i = 0; i< getQuestion().getAnswersCount(); i++) {
					MDAnswer answ = getOrderAnswers()[i];
					if (answ instanceof MDOtherAnswer) {
						MDSetAnswer msa = new MDSetAnswer();
						msa.code = answ.getCode();
						msa.response = param;
						msa.time = SystemClock.currentTimeMillis();
						msa.latency = getLatency(null,null);
						if(answ instanceof MDDynaAnswer) {
							msa.isDyna = true;
						}
						setStore(getStoreKey(),new MDSetAnswer[] { msa });
					}
				}
			}
		} else {
			// Outside init an empty value clears the choice, and any other value goes into the
			// first other answer whose field is blank; if there is none, nothing is selected, but
			// the state is still stored and repainted.
			if (param.equals("")) setChanged();
			if (param.equals("")) {
				clear();
			} else {
				MDOtherAnswer ans = getFreeOther();
				if (ans != null) {
					setSelected(ans);
					EditText et = getOtherCtrl(ans);
					et.setText(param);
					setChanged();
				}
			}
			storeAns();
			repaint();
		}
	}

	/**
	 * Returns the first other answer in display order whose text is blank, or null if all are
	 * filled or there are none.
	 */
	protected MDOtherAnswer getFreeOther() {
		for (int i = 0; i < answers.size(); i++) {
			if (answers.get(i) instanceof MDOtherAnswer) {
				MDOtherAnswer res = (MDOtherAnswer) answers.get(i);
				EditText et = getOtherCtrl(res);
				if (et.getText().toString().trim().equals("")) return res;
			}
		}
		return null;
	}

	/**
	 * Applies an answer chosen by the script: during init only its code is stored, otherwise it is
	 * selected in the views and stored.
	 */
	protected void set(MDSubQuest given_subQuest, MDAnswer answ) {
		super.set(given_subQuest, answ);
		if(isInit()) {
			MDSetAnswer msa = new MDSetAnswer();
			msa.code = answ.getCode();
			msa.response = String.valueOf(answ.getCode());
			msa.time = SystemClock.currentTimeMillis();
			msa.latency = getLatency(null,null);
			setStore(getStoreKey(),new MDSetAnswer[] { msa });
		} else {
			setSelected(answ);
			setChanged();
			storeAns();
			repaint();
		}
	}

	protected EditText getOtherCtrl(MDOtherAnswer ansO) {
		// ansO must be one of the shown other answers; otherwise indexOf gives -1 and get throws.
		return listOther.get(listMDOther.indexOf(ansO));
	}

	protected MDOtherAnswer getOtherAns(EditText et) {
		return listMDOther.get(listOther.indexOf(et));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true for down and move consumes them. On release, a movement of no more than
		// 10 in both X and Y counts as a tap and selects the field's answer: down at (100, 50) and
		// up at (105, 58) is a tap, while up at (115, 50) is treated as a drag and ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// изначальная точка
			downPoint[0] = event.getX();
			downPoint[1] = event.getY();
			return true;
		} else {
			// событие движение
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				return true;
			} else {
				// событие конец
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (Math.abs(event.getX()-downPoint[0]) > 10) return true;
					if (Math.abs(event.getY()-downPoint[1]) > 10) return true;
					EditText et = (EditText)v;
					setSelected(getOtherAns(et));
					// Открываем клавиатуру
					if (!getProjectActivity().isKeyboardVisible()) getProjectActivity().showKeyboard(et);
					et.requestFocus();
				}
			}
		}
		return false;
	}

	/**
	 * For each selected other answer whose trimmed text differs from the first stored response, or
	 * when nothing is stored, records latency, marks the question changed and runs onAfter without
	 * advancing.
	 */
	protected void otherChanged() {
		for(MDOtherAnswer ans: listMDOther) {
			// The store is read again on each pass.
			MDSetAnswer[] msa = getStore(getStoreKey());
			DebugMessage.println(ans.toString()+" selected:"+selected+" resp:"+getOtherCtrl(ans).getText().toString().trim()+" msa[0]:"+(msa!=null?msa[0].response:null));
			if (selected.contains(ans)) {
				if ( (msa == null)||(!getOtherCtrl(ans).getText().toString().trim().equals(msa[0].response))) {
					setLatency(null,null);
					setChanged();
					onAfter();
				}
			}
		}
	}

	/**
	 * Any typed other text is committed before the question loses its active state.
	 */
	protected void setInactive() throws ScriptGoException, ScriptBreakException {
		// проверка на изменения поля other
		otherChanged();

		// The keyboard is hidden before the superclass deactivates the question.
		if (getProjectActivity().isKeyboardVisible())  {
			getProjectActivity().hideKeyboard(null);
		}
		super.setInactive();
	}

	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			// Back can close the keyboard without Done, so typed other text is committed here as
			// well; errors are logged and the event still goes on.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				try {
					// проверка на изменения поля other
					otherChanged();
				} catch (Exception e) {
					DebugMessage.println(e);
				}
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}

	/**
	 * Listeners are removed while cmp is still filled, because ansForCmp needs it; after the lists
	 * are set to null, any method that uses them throws, so close must be the last call.
	 */
	public void close() {
		if (cmp != null) {
			for (View view : cmp) {
				view.setOnClickListener(null);
				view.setOnTouchListener(null);
				if (ansForCmp(view) instanceof MDOtherAnswer) ((TextView)view).setOnEditorActionListener(null);
			}
		}
		if (answers != null) {
			answers.clear();
			answers = null;
		}
		if (cmp != null) {
			cmp.clear();
			cmp = null;
		}
		if (selected != null) {
			selected.clear();
			selected = null;
		}
		if (listOther != null) {
			listOther.clear();
			listOther = null;
		}
		if (listMDOther != null) {
			listMDOther.clear();
			listMDOther = null;
		}
	}
}
