/*
 * Shows each answer of a multiple-choice question as a button and keeps the choice in the
 * inherited selected list. The pressed look is inverted: a button that is not chosen is drawn
 * pressed, and a chosen one is drawn released. onClick reads that state, toggles the answer
 * through setSelected or setUnselected, then puts the button back in place and syncs its look.
 * clear and checkCanGo follow the same convention.
 */
package ims.mobile.ctrls;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;

import ims.mobile.common.Html;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDQuestion;

public class MultiButtonQuestPressed extends MultiQuest {

	/**
	 * Вопрос с множественным выбором кнопками
	 */
	public MultiButtonQuestPressed(ScreenForm parent, MDQuestion abstractQuest) {
		super(parent, abstractQuest);
	}


	/**
	 * Создает кнопки для вопроса
	 */
	@Override
	protected View createCmpForAns(MDAnswer mdAnswer) {
		Button view = new AppCompatButton(getProjectActivity());

		// New buttons start pressed, which here means not chosen.
		view.setPressed(true);
		view.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(mdAnswer.getTxt(getProjectActivity().getProjectLocale()))));

		view.setTextColor(getForegroundColor().getRGB());
		view.setTypeface(getFont().getTypeface());
		view.setTextSize(getFont().getTextSize());
		view.getPaint().setUnderlineText(getFont().isUnderline());
		return view;

	}

	/**
	 * Переключается в выбранную или невыбранную кнопку, устанавливает ее как нажатую или отжатую
	 */
	@Override
    public void onClick(View view) {
		if (view instanceof Button) {
			Button cmp = (Button) view;
			MDAnswer ans = ansForCmp(cmp);
			if (cmp.isPressed()) setSelected(ans);
			else setUnselected(ans);
			// The layout index is the answer code minus one, so the button for code 3 is re-added
			// at index 2.
			int i = ans.getCode() - 1;
			removeView(cmp);
			addView(cmp, i);
			// The pressed state is set to the inverse of the selection, so a chosen answer ends up
			// released.
			cmp.setPressed(!isSelected(ans));
			setChanged();
			onAfter();
		}
	}


	@Override
	public void setSelected(MDAnswer mdAnswer) {
		// Choosing an exclusive answer, or any answer while an exclusive one is chosen, first
		// empties the selection and sets every button back to pressed.
		if (isExclSelected() || mdAnswer instanceof MDExclAnswer) clear();
		View view = cmpForAns(mdAnswer);

		// Если надо, то выбираем
		if (!isSelected(mdAnswer)) {
			selected.add(mdAnswer);
			((Button) view).setPressed(false);
		} else {
			selected.remove(mdAnswer);
			((Button) view).setPressed(true);
		}
		setLatency(null, mdAnswer);
	}


	/**
	 * Сбрасывает все кнопки
	 */
	@Override
	public void clear() {
		super.clear();
		for (int i = 0; i < cmp.size(); i++) {
			View view = cmp.get(i);
			if (view instanceof Button) {
				((Button) view).setPressed(true);
			}
		}
	}

	/**
	 * Если ответ обязателен, проверяет, что выбрана хотя бы одна кнопка
	 */
	@Override
	public boolean checkCanGo() {
		// Returns false only when an answer is required and the selection is empty; otherwise the
		// respondent may go on.
		if (isAnswerRequired() && selected.size() == 0) {
			// Подсвечиваем все, что нужно для ответа
			for (int i = 0; this.answers.size() > i; i++) {
				cmpForAns(this.answers.get(i)).setBackgroundColor(Color.BLACK);
			}
			return false;
		}
		return true;
	}
}
