package ims.mobile.ctrls;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDOtherAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSepAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Multiple choice with checkboxes. Exclusive answers clear the rest, and there are up to maxOther
 * "Other" answers, each paired with its own text field.
 */
public class MultiQuest extends SingleQuest {

	private int maxOther = 3; ///< Максимальное количество ответов типа "другое"

	public MultiQuest(ScreenForm parent, MDQuestion abstractQuestion) {
		super(parent, abstractQuestion);
		setGoNext(false); // Без автоматического перехода к следующему вопросу
	}

	@Override
	public boolean checkCanGo() {
		return super.checkCanGo();
	}

	/**
	 * Очищает списки полей "Другое" и заново строит интерфейс
	 */
	public void initGUI() {
		// The lists are emptied first so that fields from an earlier build are not kept alongside
		// the new ones.
		this.listOther.clear();
		this.listMDOther.clear();
		super.initGUI();
	}

	@Override
	protected View createCmpForAns(MDAnswer mdAnswer) {
		// Исключительная альтернатива создается как обычная
		if (mdAnswer instanceof MDExclAnswer) {
			// Exclusive answers keep the parent's component instead of a checkbox.
			return super.createCmpForAns(mdAnswer);
		}

		// В остальных случаях создаем чекбоксы
		CheckBox view = new AppCompatCheckBox(getProjectActivity());
		view.setLayoutParams(
			new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

		view.setText(Html.fromHtml(getProjectActivity(), getScreen().replaceVars(getAnswerText(mdAnswer))));

		view.setTextColor(getForegroundColor().getRGB());
		view.setTypeface(getFont().getTypeface());
		view.setTextSize(getFont().getTextSize());
		view.getPaint().setUnderlineText(getFont().isUnderline());
		view.setFocusable(true);
		return view;
	}


	/**
	 * Возвращает максимальное количество "Другое" которые мы можем встретить в вопросе. По умолчанию 3
	 */
	public int getMaxOther() {
		return maxOther;
	}

    public void setMaxOther(int max) {
        maxOther = max;
	}
	/**
	 * Обрабатывает нажатие на чекбокс ответа
	 */
	@Override
	public void onClick(View view) {
		if (view instanceof CheckBox) {
			CheckBox cmp = (CheckBox) view;
			MDAnswer ans = ansForCmp(cmp);
			if (cmp.isChecked()) setSelected(ans);
			else setUnselected(ans);

			boolean isOther = ans instanceof MDOtherAnswer;
			if (isOther) {
				// Checking an "Other" answer moves focus to its text field and opens the keyboard.
				// Unchecking it closes the keyboard.
				EditText cmpOther = getOtherCtrl((MDOtherAnswer)ans);
				if (cmp.isChecked()) {
					cmpOther.requestFocus();
					if (!getProjectActivity().isKeyboardVisible()) {
						getProjectActivity().showKeyboard(cmpOther);
					}
				} else {
					if (getProjectActivity().isKeyboardVisible()) {
						getProjectActivity().hideKeyboard(cmpOther);
					}
				}
			} else {
				if (!isOther && getProjectActivity().isKeyboardVisible())
					getProjectActivity().hideKeyboard(null);
			}

			setChanged();
			onAfter();
		} else super.onClick(view);
	}

	public void setUnselected(MDAnswer answer) {
		selected.remove(answer);
		setLatency(null, answer);
		if (answer instanceof MDOtherAnswer) {
			MDOtherAnswer otherAnswer = (MDOtherAnswer)answer;
			EditText ctrl = getOtherCtrl(otherAnswer);
			// Clearing the text means that selecting this "Other" again starts empty.
			ctrl.setText("");
		}
	}
	/**
	 * Проверяем все возможности
	 */
	@Override
	public void setSelected(MDAnswer mdAnswer) {
		// An answer that is already selected is left alone, so unlike the button variants this
		// never deselects. The answer is added only if it has a view, but latency is set either
		// way.
		if (!isSelected(mdAnswer)) {
			// Если надо, то сбрасываем и выбираем
			// Если у нас уже выбрана исключительная альтернатива, то при выборе любой другой все очищаем
			// Если выбираем исключительную альтернативу, то все другое отключаем
			if (isExclSelected() || mdAnswer instanceof MDExclAnswer) clear();
			View view = cmpForAns(mdAnswer);
			if (view != null) {
				if (view instanceof CompoundButton) ((CompoundButton) view).setChecked(true);
				selected.add(mdAnswer);
			}
			setLatency(null, mdAnswer);
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Only "Other" text fields register this listener in addAnswer, so the cast holds. Done
		// and Next are consumed, and other actions return false.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
			final EditText other = (EditText) view;
			setLatency(null, getOtherAns(other));
			setChanged();
			onAfter();
			getProjectActivity().hideKeyboard(other);
			view.clearFocus();
			return true;
		}
		return false;
	}

	/**
	 * Сбрасывает все флажки
	 */
	@Override
	public void clear() {
		super.clear();
		for (int i = 0; i < cmp.size(); i++) {
			View view = cmp.get(i);
			if (view instanceof CheckBox) {
				((CheckBox) view).setChecked(false);
			}
		}
	}

	/**
	 * Если исключительная альтернатива есть в списке отмеченных
	 */
	public boolean isExclSelected() {
		for (int i = 0; i < selected.size(); i++) {
			if (selected.get(i) instanceof MDExclAnswer)
				return true;
		}
		return false;
	}

	/**
	 * Возвращает массив ответов
	 *
	 * @param subQuest - проверяемый вопрос
	 * @return - массив ответов на вопрос или null ничего не выбрано
	 */
	public MDSetAnswer[] getAnswersSet(MDSubQuest subQuest) {
		// Если ничего не выбрано, то возвращаем null
		if (this.selected.size() == 0) {
			// This returns null, not an empty array, when nothing is selected.
			return null;
		}

		int size = this.selected.size();
		MDSetAnswer[] ans = new MDSetAnswer[size];

		// This is the fallback code for dynamic answers. It advances once per dynamic answer
		// whether or not it is used, so if it starts at 90, two dynamic answers get fallbacks 90
		// and 91.
		int code = getOtherCode(getQuestion().getAnswers());

		for (int i = 0; i < size; i++) {
			MDAnswer a = this.selected.get(i);

			ans[i] = new MDSetAnswer();
			ans[i].code = a.getCode();
			ans[i].response = a instanceof MDOtherAnswer ? getOtherCtrl((MDOtherAnswer)a).getText().toString() : String.valueOf(a.getCode());
			// A dynamic answer stores its own text as the response and takes its code from that
			// text.
			if (a instanceof MDDynaAnswer) {
				ans[i].isDyna = true;
				ans[i].response = a.getTxt(getProjectActivity().getProjectLocale());
				ans[i].code = Utils.StrToInt(ans[i].response, code);
				code++;
			}
			ans[i].time = SystemClock.currentTimeMillis();
			ans[i].latency = getLatency(null, a);
		}
		return ans;
	}


	/**
	 * Устанавливает входящий текстовый ответ для вопроса в поле "Другое"
	 *
	 * @param subQuest - вопрос, который надо отметить
	 * @param response - текст ответа для "Другое"; пустая строка сбрасывает ответ
	 */
	@Override
	protected void set(MDSubQuest subQuest, String response) {
		// Установка работает только для ответов "Другое"
		if (isInit()) {
			// During init an empty text wipes all stored answers. A non-empty text is stored under
			// the code of every "Other" answer.
			if (response.equals("")) setStore(getStoreKey(), null);
			else {
				for (int j = 0; j < getQuestion().getAnswersCount(); j++) {
					MDAnswer ans = getQuestion().getAnswers()[j];
					if (ans instanceof MDOtherAnswer) {
						MDSetAnswer setAnswer = new MDSetAnswer();
						setAnswer.code = ans.getCode();
						setAnswer.response = response;
						setAnswer.time = SystemClock.currentTimeMillis();
						setAnswer.latency = getLatency(null, ans);
						setStore(getStoreKey(), set(getStore(getStoreKey(), false), setAnswer));
					}
				}
			}
		} else {
			// Outside init an empty text clears the whole selection, not only the "Other" answers.
			if (response.equals("")) {
				setChanged();
				clear();
			} else {
				// Найдем свободное "Другое", куда можно вставить текст
				MDOtherAnswer other = getFreeOther();
				// If there is no free "Other", the text is dropped, yet the current selection is
				// still stored.
				if (other != null) {
					setSelected(other);
					EditText ctrl = getOtherCtrl(other);
					ctrl.setText(response);
					setChanged();
				}
			}
			storeAns();
			repaint();
		}
	}

	@Override
	protected void set(MDSubQuest subQuest, MDAnswer answer) {
		// Unlike the button variant, this does not toggle: setting an answer that is already
		// selected keeps it selected.
		if (isInit()) {
			MDSetAnswer setAnswer = new MDSetAnswer();
			setAnswer.code = answer.getCode();
			setAnswer.response = String.valueOf(answer.getCode());
			setAnswer.time = SystemClock.currentTimeMillis();
			setAnswer.latency = getLatency(null, answer);
			// An exclusive answer replaces the stored answers instead of joining them.
			setStore(getStoreKey(), set(answer instanceof MDExclAnswer ? null : getStore(getStoreKey(), false), setAnswer));
		} else {
			setSelected(answer);
			setChanged();
			storeAns();
			repaint();
		}
	}

	/**
	 * Добавляет ответ в массив ответов или заменяет в нем ответ с тем же кодом
	 *
	 * @param code - имеющийся массив ответов (может быть null)
	 * @param newAnswer - ответ, который добавляем или вставляем вместо
	 * @return - массив с уже добавленным или замененным ответом
	 */
	private MDSetAnswer[] set(MDSetAnswer[] code, MDSetAnswer newAnswer) {
		// Вдруг в массиве есть такой же ответ, тогда мы просто заменим его
		if (code != null) {
			// A matching code replaces the entry in place. Otherwise a copy one element longer is
			// returned.
			for (int i = 0; i < code.length; i++) {
				if (code[i].code.equals(newAnswer.code)) {
					code[i] = newAnswer;
					newAnswer = null; // Затираем, показывая, что приняли
					break;
				}
			}
		}

		// Если ничего не совпало, добавляем ответ
		if (newAnswer != null) {
			ArrayList<MDSetAnswer> answers;
			if (code == null) answers = new ArrayList<>();
			else answers = new ArrayList<>(Arrays.asList(code));
			answers.add(newAnswer);
			code = answers.toArray(new MDSetAnswer[0]);
		}
		return code;
	}

	@Override
	protected void addAnswer(MDAnswer answer) {
		answers.add(answer);
		View view = createCmpForAns(answer);
		view.setOnClickListener(this);

		// The click listener stays on the answer's own component. For a separator, the replacement
		// view is the one that is laid out and kept in cmp.
		if (answer instanceof MDSepAnswer) view = switchToSeparator(view);
		setAir(view);
		addView(view);

		if (answer instanceof MDOtherAnswer) {
			// Нельзя добавить больше maxOther полей "Другое"
			if (listOther.size() == maxOther) {
				throw new IllegalArgumentException();
			}

			EditText editText = new AppCompatEditText(getProjectActivity());
			editText.setOnEditorActionListener(this);
			editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
			editText.setOnTouchListener(this);
			editText.setOnFocusChangeListener(this);

			// Each text field sits right after its answer's view, and listOther and listMDOther
			// stay index-aligned.
			addView(editText);

			listOther.add(editText);
			// Связываем поле ввода с ответом "Другое"
			listMDOther.add((MDOtherAnswer) answer);
		}
		// cmp gets one entry per answer, so its indices follow answers. They do not follow the
		// layout children, which also include the text fields.
		cmp.add(view);
	}

}
