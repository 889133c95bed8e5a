/*
 * Shows a question's answers as a row or column of text views that the respondent reorders by
 * dragging, and turns that order into answers. The child at position sequence - 1 of backPlane is
 * the answer for the sub-question with that sequence. initGUI builds the list, a touch starts a
 * drag whose local state is the touched view, and onDrag moves that view inside backPlane on drop.
 * readAns and script calls to set move views to a stored or requested position, and getAnswersSet
 * reads the current order back. The answers and cmp lists run in parallel, so index i of one
 * belongs to index i of the other.
 */
package ims.mobile.ctrls;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.script.SkipAskImpl;
import ims.mobile.store.MDSetAnswer;
import ims.mobile.store.MDStoreKey;

import java.util.ArrayList;

public class DragNDropSortQuest extends AbstractQuest implements View.OnTouchListener, View.OnDragListener {
	/**
	 * Kept parallel with cmp: addAnswer appends to both and clear and initGUI empty both, so
	 * ansForCmp and cmpForAns can map between them by shared index.
	 */
	protected ArrayList<MDAnswer> answers = new ArrayList<MDAnswer>();
	protected ArrayList<View> cmp = new ArrayList<View>();
	/**
	 * Built here so the field is not null before initGUI, which replaces it with a fresh layout
	 * carrying this control's drag listener.
	 */
	protected LinearLayout backPlane = new LinearLayout(getProjectActivity());
	protected int orientation = LinearLayout.HORIZONTAL;
	/**
	 * Set by a drop, by readAns restoring a stored order, or by a script set outside isInit();
	 * checkCanGo needs it unless the answer is optional.
	 */
	private boolean answered = false;


	
	public DragNDropSortQuest(ScreenForm scr, MDQuestion q) {
		super(scr, q);
	}

	@Override
	public void setProperty(final String key, final String val) {
		super.setProperty(key, val);
		if(key.equals("orientation"))
			setOrientation(val);
	}

	/**
	 * Only the exact value "vertical" gives a vertical list; any other value falls back to
	 * horizontal.
	 */
	private void setOrientation(String ornt) {
		if(ornt.equals("vertical")) {
			orientation = LinearLayout.VERTICAL;
		}
		else 
			orientation = LinearLayout.HORIZONTAL;
	}

	@Override
	public void initGUI() {
		DebugMessage.println("D&D",DebugMessage.MESSAGE);
		super.initGUI();
		answers.clear();
		cmp.clear();
		backPlane = new LinearLayout(getProjectActivity());
		backPlane.setOrientation(getOrientationLayout());
		backPlane.setOnDragListener(this);
		// Answers are added in getOrderAnswers order, skipping those SkipAskImpl.askAnswer rejects
		// for this screen, so the list can be shorter than the question's answers.
		final MDAnswer[] orderAns = getOrderAnswers();
		for(int i = 0;i < orderAns.length;i++)
			if( SkipAskImpl.askAnswer(getScreen().getScreen(),getQuestion(),orderAns[i]) )
				addAnswer(orderAns[i]);
		addView(backPlane);
	}


	protected int getOrientationLayout() {
		return orientation;
	}

	protected void addAnswer(MDAnswer a) {
		answers.add(a);
		View child = createCmpForAns(a);
		child.setOnTouchListener(this);
		backPlane.addView(child);
		cmp.add(child);
	}
	
	protected View createCmpForAns(MDAnswer a) {
		final TextView v = new AppCompatTextView(getProjectActivity());
		v.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(a.getTxt(getProjectActivity().getProjectLocale()))));
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		v.setTextColor(getForegroundColor().getRGB());
		v.setTypeface(getFont().getTypeface());
		v.setTextSize(getFont().getTextSize());
		v.getPaint().setUnderlineText(getFont().isUnderline());
		return v;
	}
	
	@Override
	public boolean checkCanGo() {
		// 'N' lets the respondent move on without dragging anything; any other setting needs
		// answered.
		if(getAnswerRequired() == 'N')
			return true;
		return answered;
	}
	
	/**
	 * Compares by reference, and returns null for a null or unknown view or once close has nulled
	 * cmp.
	 */
	protected MDAnswer ansForCmp(View v) {
		if(cmp != null && v != null)
			for(int i = 0;i < cmp.size();i++)
				if(cmp.get(i) == v)
					return answers.get(i);
		return null;
	}

	protected View cmpForAns(MDAnswer a) {
		for(int i = 0; i < answers.size();i++)
			if(answers.get(i) == a)
				return cmp.get(i);
		return null;
	}
	
	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest sub) {
		if(cmp != null && backPlane != null) {
			// Sequences are 1-based, so sequence 1 reads the first child; a sequence past the last
			// child makes getChildAt return null, which ansForCmp turns into a null result.
			final MDAnswer ans = ansForCmp( backPlane.getChildAt(sub.getSequence()-1) );
			if(ans != null) {
				final MDSetAnswer answer = new MDSetAnswer();
				answer.code = ans.getCode();
				answer.response = String.valueOf(ans.getCode());
				answer.time = SystemClock.currentTimeMillis();
				answer.latency = getLatency(null, ans);
				return new MDSetAnswer[] { answer };
			}
		}
		return null;
	}
	
	@Override
	protected void readAns() {
		for(int i = 0;i < getQuestion().getSubsCount();i++) {
			final MDSubQuest sub = getQuestion().getSubQuest(i);
			final MDStoreKey key = getStoreKey(sub);
			final MDSetAnswer[] tmp = getStore(key);
			// Only a single stored answer per sub-question counts; empty or multi-value entries,
			// and codes with no shown view, are skipped.
			if(tmp != null && tmp.length == 1) {
				final MDAnswer ans = getQuestion().getAnswerForCode(tmp[0].code);
				if(ans != null) {
					readLatency(null,ans,tmp[0].latency);
					final View v = cmpForAns(ans);
					if(v == null)
						continue;
					// move the stored answer to the position given by the sub-question sequence
					int newIdx = backPlane.indexOfChild(v); 
					int idx = sub.getSequence();
					// Sequences are 1-based and the view is removed before it is inserted, so it
					// goes to index sequence-1 wherever it sat. A view at 0 with sequence 3
					// goes to index 2.
					idx = idx-1;
					backPlane.removeView(v);
					if(idx >= backPlane.getChildCount())
						backPlane.addView(v);
					else
						backPlane.addView(v,idx);
					answered = true;
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if( event.getAction() == MotionEvent.ACTION_DOWN) {
			// The clip data is empty; the dragged view travels as the local state so onDrag can
			// get it back with getLocalState.
			ClipData data = ClipData.newPlainText("", "");
			View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
			// The view is hidden only when the drag really starts, leaving a gap where it sat;
			// ACTION_DRAG_ENDED makes it visible again.
			if( v.startDrag(data, shadowBuilder, v, 0) )
				v.setVisibility(View.INVISIBLE);
			return true; 
		}
		else
			return false; 
	}


	@Override
	public boolean onDrag(View v, DragEvent evt) {
		
		final View view = (View)evt.getLocalState();
		
		switch (evt.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				break;
			
			case DragEvent.ACTION_DRAG_ENTERED:
				break;
				
			case DragEvent.ACTION_DRAG_EXITED:
				break;
			
			case DragEvent.ACTION_DROP:
				LinearLayout container = (LinearLayout)v;
				if(view == null) {
					DebugMessage.println("view is null",DebugMessage.ERROR);
					return false;
				}
				int index = 0;
				ViewGroup owner = null;
				owner = (ViewGroup)view.getParent();
				// find the drop position among the children of the same container
				if(container == owner) {
					// Takes the last child whose top (vertical) or left edge (horizontal) is not
					// past the drop point. Tops 0, 50, 100 and y 70 give index 1: child 2 starts
					// past 70, so i - 1 is kept.
					for(int i = 0;i<container.getChildCount();i++) {
						if(getOrientationLayout() == LinearLayout.VERTICAL) {
							if(container.getChildCount() > 0) {
								if(container.getChildAt(i).getTop()>evt.getY()) {
									index = i - 1;
									break;
								}
								else 
									index = i;
								
							}
						}
						else {
							if(container.getChildCount() > 0) {
								if(container.getChildAt(i).getLeft()>evt.getX()) {
									index = i - 1;
									break;
								}
								else 
									index = i;
							}
						}
					}
				}
				
				// A view owned by any other layout is not moved; it is shown again and the drop
				// refused.
				if(owner != backPlane) {
					view.setVisibility(View.VISIBLE);
					return false;
				}
				
				owner.removeView(view);
				container.addView(view,index);
				view.setVisibility(View.VISIBLE);
				
				answered = true;
				setChanged();
				// Latency is recorded for the answer just moved before onAfter runs.
				setLatency(null, ansForCmp(view));
				onAfter();
				break;
			
			case DragEvent.ACTION_DRAG_ENDED:
				// Runs at the end of every drag, dropped or not, so a view hidden in onTouch comes
				// back, with a 50 ms shake.
				if(view != null) {
					TranslateAnimation animation = new TranslateAnimation(-10, 10, 0, 10);
					animation.setDuration(50);
					animation.setAnimationListener( new Animation.AnimationListener() {
						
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
	protected void set(MDSubQuest sub,MDAnswer ans) {
		super.set(sub, ans);
		setAction(sub, ans);
	}
	
	protected void setAction(MDSubQuest sub,MDAnswer ans) {
		if(sub == null) {
			DebugMessage.print("Incorrect script call: 'set' for drag&drop " + getCtrlId(),DebugMessage.ERROR);
			return;
		}
		
		// While isInit() is true the answer is written straight to the store under the
		// sub-question's key; otherwise the view is moved and then stored through storeAns.
		if( isInit() ) {
			final MDSetAnswer tmp = new MDSetAnswer();
			tmp.code = ans.getCode();
			tmp.response = String.valueOf(ans.getCode());
			tmp.time = SystemClock.currentTimeMillis();
			tmp.latency = getLatency(null, ans);
			final MDStoreKey key = getStoreKey(sub);
			setStore(key,new MDSetAnswer[] { tmp } );
		}
		else {
			final View v = cmpForAns(ans);
			if(v != null) {
				// An answer whose view is not in backPlane leaves the order unchanged.
				if(backPlane.indexOfChild(v) == -1)
					return;
				int newIdx = backPlane.indexOfChild(v); 
				int idx = sub.getSequence();
				idx = idx-1;
				backPlane.removeView(v);
				// Sequence 5 with three remaining children appends the view at the end.
				if(idx >= backPlane.getChildCount())
					backPlane.addView(v);
				else
					backPlane.addView(v,idx);
				
				answered = true;
				setChanged();
				storeAns();
				repaint();
			}
		}
	}

	@Override
	public void clear() {
		// All three are emptied together so the parallel lists stay in step with the shown views.
		backPlane.removeAllViews();
		cmp.clear();
		answers.clear();
	}

	@Override
	public void close() {
		// After this, getAnswersSet and ansForCmp return null because cmp and backPlane are null.
		if(answers != null) {
			answers.clear();
			answers = null;
		}
		if(cmp != null) {
			for(View v: cmp) {
				v.setOnTouchListener(null);
				v.setOnDragListener(null);
			}
			cmp.clear();
			cmp = null;
		}
		if(backPlane != null) {
			backPlane.setOnDragListener(null);
			backPlane =null;
		}
		
	}
}
