/*
 * Shows the same single-choice question as a star rating bar: star n selects the nth shown answer.
 * It reuses the parent's answer filtering and other-field handling, but creates no buttons, so cmp
 * stays empty and ansForCmp maps the bar's rating to an answer instead. Only one other answer is
 * allowed, and a second one throws OneOtherException. A plain answer is stored with its text as
 * the response, not its code.
 */
package ims.mobile.ctrls;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRatingBar;

import ims.mobile.common.OneOtherException;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

public class SingleRatingQuestion extends SingleQuest implements RatingBar.OnRatingBarChangeListener {
    RatingBar ratingBar;

	public SingleRatingQuestion(ScreenForm scr, MDQuestion quest) {
		super(scr, quest);
	}


	/* OVERRIDING OF SUPERCLASSES */
	public void initGUI() {
        // The bar is added before super.initGUI so it sits above the other field; the star count
        // can only be set afterwards, once answers is filled.
        ratingBar = new AppCompatRatingBar(getContext());
        ratingBar.setOnRatingBarChangeListener(this);
        ratingBar.setStepSize(1.0f);
        ratingBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
        addView(ratingBar);
        super.initGUI();
        // One star per shown answer, so star n selects answers[n-1].
        ratingBar.setNumStars(answers.size());
        // With the maximum equal to the number of stars and a step of 1, progress counts whole
        // stars.
        ratingBar.setMax(answers.size());
    }

	/* OVERRIDING OF SUPERCLASSES */
	protected void readAns() {
		MDSetAnswer[] msa = getStore(getStoreKey());

		if(msa != null) {
			for(int i = 0;i < msa.length;i++) {
				// Answers are found by stored code, and only those actually shown are restored;
				// the third shown answer, for example, sets progress to 3 stars.
				MDAnswer ans = getQuestion().getAnswerForCode(msa[i].code);
				
				if( ans != null && answers.contains(ans) ) {
					readLatency(null,null,msa[i].latency);
					// setSelected blanks the other fields, so the stored text is set after it.
					setSelected(ans);
					ratingBar.setProgress(answers.indexOf(ans) + 1);
					if (ans instanceof MDOtherAnswer) {
						EditText et = getOtherCtrl((MDOtherAnswer) ans);
						et.setText(msa[i].response);
					}
				}
			}
		}
	}
	
	public MDSetAnswer[] getAnswersSet(MDSubQuest given_subQuest) {
		if( selected.size() == 0 ) return null;
		
		MDAnswer ans =selected.get(0);
		
		MDSetAnswer msa = new MDSetAnswer();
		msa.code = ans.getCode();
		// A plain answer stores its text in the project locale, an other answer its typed text.
		msa.response = (ans instanceof MDOtherAnswer) ? getOtherCtrl((MDOtherAnswer)ans).getText().toString() : String.valueOf(ans.getTxt(getProjectActivity().getProjectLocale()));
		msa.time = SystemClock.currentTimeMillis();
		msa.latency = getLatency(null,null);
		
		return new MDSetAnswer[] { msa };
	}

	public void addAnswer(MDAnswer ans){
		boolean isOther = ans instanceof MDOtherAnswer;
		
		// A second other answer is rejected before anything is added.
		if( isOther && listMDOther.size() > 0 ) {
			throw new OneOtherException(this);
		}		
		
		// No button and no cmp entry is made; a plain answer is shown only as a star.
		answers.add(ans);
		
		if ( isOther ) {
			View view = new AppCompatEditText(getProjectActivity());
			((EditText)view).setOnEditorActionListener(this);
			((EditText)view).setInputType(InputType.TYPE_CLASS_TEXT);
			((EditText)view).setOnTouchListener(this);
			((EditText)view).setOnFocusChangeListener(this);
			addView(view);
			listOther.add((EditText)view);
			listMDOther.add((MDOtherAnswer)ans);
		}
		
	}

	/**
	 * Always replaces the selection and leaves the bar untouched; callers set the bar themselves.
	 */
	public void setSelected(MDAnswer ans){
		clear();
		selected.add(ans);
		setLatency(null,null);
	}

	protected MDAnswer ansForCmp(View cmp){
		int idx;
		if(cmp instanceof RatingBar){
			// The bar passed in is also kept in the field.
			ratingBar = (RatingBar)cmp;
			// round the rating to the nearest star and make it zero-based
			idx = (int)(ratingBar.getRating()+0.5f);
			idx--;
			if (idx == -1) return null;
			else {
				return answers.get(idx);
			}
		}else return null;
    }
    
	/**
	 * Resets only the selection and the other text, not the bar.
	 */
	public void clear(){
		selected.clear();
		for (EditText et : listOther) {
			et.setText("");
			et.clearFocus();
		}
	}


	public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
		// Progress set by code, as in readAns, arrives with fromUser false and is ignored.
		if(fromUser) {
			if(!isActive()) {
				getScreen().setActive(this);
			}
			MDAnswer ans = ansForCmp(bar);
			if (bar.isFocusable()) {
				// A zero rating clears the choice; when the bar is not focusable the choice is
				// left as it is, but the change is still reported.
				if (ans == null) clear();
				else setSelected(ans);
			}
			setChanged();
			// Moves on only when a real, non-other answer was picked.
			if(onAfter() && isGoNext() && ans != null && !(ans instanceof MDOtherAnswer ))next();		
		}
	}
}
