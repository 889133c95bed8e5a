package ims.mobile.ctrls;

import android.view.View;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Вопрос с множественным выбором кнопками
 */
public class MultiButtonNewQuest extends SingleButtonNewQuest {
	public MultiButtonNewQuest(ScreenForm parent, MDQuestion abstractQuestion) {
		super(parent, abstractQuestion);
	}

	/**
	 * Переключает выбор ответа, соответствующего нажатой кнопке
	 */
	@Override
	public void onClick(View v) {
		// The view id is used as an index into answers, so each button's id must equal its
		// answer's position in that list.
		MDAnswer ans = this.answers.get(v.getId());
		DebugMessage.println("id " + v.getId() + " " + ans, DebugMessage.MESSAGE);
		setSelected(ans);
		setChanged();
		onAfter();
	}

	@Override
	/**
	 * Переключает ответ: добавляет в выбранные или убирает из них
	 */
	public void setSelected(MDAnswer mdAnswer) {
		// Selection toggles, so calling this twice for one answer leaves it unselected. Latency is
		// updated either way.
		if (!isSelected(mdAnswer)) {
			selected.add(mdAnswer);
		} else {
			selected.remove(mdAnswer);
		}
		setLatency(null, mdAnswer);
		if (grid != null) grid.invalidateViews();
		else invalidateFlow();
	}

	@Override
	protected int getLatencyEx(MDAnswer mdAnswer) {
		return super.getLatency(null, mdAnswer);
	}

    public void setMaxOther(int max) {
    }

    @Override
	protected void set(MDSubQuest subQuest, MDAnswer answer) {
		// During init the answer goes straight into the store and the buttons are not touched.
		// Afterwards it toggles like a click, so an answer that is already selected gets
		// deselected.
		if (isInit()) {
			MDSetAnswer setAnswer = new MDSetAnswer();
			setAnswer.code = answer.getCode();
			setAnswer.response = String.valueOf(answer.getCode());
			setAnswer.time = SystemClock.currentTimeMillis();
			setAnswer.latency = getLatency(null, answer);
			setStore(getStoreKey(), set(getStore(getStoreKey(), false), setAnswer));
		} else {
			setChanged();
			setSelected(answer);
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
			// A matching code replaces the entry inside the passed array itself. Otherwise a new
			// array one longer is returned: codes [2, 5] plus code 7 give [2, 5, 7].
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

}
