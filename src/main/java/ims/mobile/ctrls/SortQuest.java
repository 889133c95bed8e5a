/*
 * Lets the respondent rank answers by ticking them in order, using the selected list inherited
 * from MultiQuest. Each change to the selection relabels every answer's button and prefixes each
 * chosen answer with its 1-based rank. Each sub-question stands for one rank: getAnswersSet
 * returns the answer at that rank, and readAns rebuilds the order by selecting the stored answer
 * of each sub-question in turn.
 */
package ims.mobile.ctrls;

import android.view.View;
import android.widget.CompoundButton;

import ims.mobile.common.Html;
import ims.mobile.common.SystemClock;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDExclAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.store.MDSetAnswer;

public class SortQuest extends MultiQuest {

	public SortQuest(ScreenForm screen, MDQuestion question) {
		super(screen, question);
	}

	@Override
	public boolean checkCanGo() {
		// 'N' needs nothing. 'Y' needs either the exclusive answer alone or every non-exclusive
		// answer ranked. 'O' needs at least one answer, and any other flag passes.
		if (getAnswerRequired() == 'N') {
			return true;
		}
		else if (getAnswerRequired() == 'Y') {
			if (isExclSelected()) {
				return selected.size() == 1;
			} else {
				return selected.size() == getAnsCountWithoutExcl();
			}
		} else if (getAnswerRequired() == 'O') {
			return (selected.size() > 0);
		} else {
			return true;
		}
	}

	@Override
	public boolean isExclSelected() {
		for (int i = 0; i < selected.size(); i++) {
			if (selected.get(i) instanceof MDExclAnswer) return true;
		}
		return false;
	}

	public int getAnsCountWithoutExcl() {
		int c = 0;
		for (int i = 0; i < answers.size(); i++) {
			if (!(answers.get(i) instanceof MDExclAnswer)) c++;
		}
		return c;
	}

	public int getSelectedIndex(MDAnswer ans) {
		return selected.indexOf(ans);
	}

	@Override
	public void setUnselected(MDAnswer ans) {
		// The unselected button gets the two-space unranked label before updateCheckIndex relabels
		// the rest.
		super.setUnselected(ans);
		View s = cmpForAns(ans);
		if (s instanceof CompoundButton) {
			((CompoundButton) s).setText(Html.fromHtml(getProjectActivity(), "  " + getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
		}
		updateCheckIndex(ans instanceof MDExclAnswer);
	}

	@Override
	public void setSelected(MDAnswer ans) {
		super.setSelected(ans);
		updateCheckIndex(ans instanceof MDExclAnswer);
	}

	/**
	 * Every button first gets a plain label, then each chosen one is given its rank; for example,
	 * the third pick reads "3 " followed by its text.
	 */
	private void updateCheckIndex(boolean isExcl) {
		for (MDAnswer a : getAnswers()) {
			View s = cmpForAns(a);
			if (s instanceof CompoundButton) {
				((CompoundButton) s).setText(Html.fromHtml(getProjectActivity(), " " + getScreen().replaceVars(a.getTxt(getProjectActivity().getProjectLocale()))));
			}
		}

		for (int i = 0; i < selected.size(); i++) {
			MDAnswer a = selected.get(i);
			View s = cmpForAns(a);
			if (s instanceof CompoundButton) {
				((CompoundButton) s).setText(Html.fromHtml(getProjectActivity(), String.valueOf(i + 1) + " " + getScreen().replaceVars(a.getTxt(getProjectActivity().getProjectLocale()))));
			}
		}
	}

	@Override
	protected View createCmpForAns(MDAnswer ans) {
		View v = super.createCmpForAns(ans);
		if (v instanceof CompoundButton) {
			((CompoundButton) v).setText(Html.fromHtml(getProjectActivity(), "  " + getScreen().replaceVars(ans.getTxt(getProjectActivity().getProjectLocale()))));
		}
		return v;
	}

	@Override
	public MDSetAnswer[] getAnswersSet(MDSubQuest sub) {
		// Sequences are 1-based: sequence 2 returns the second ranked answer, or null when fewer
		// than two answers are ranked.
		if (sub == null) return null;
		if (selected.size() >= sub.getSequence()) {
			MDAnswer ans = selected.get(sub.getSequence() - 1);
			MDSetAnswer s = new MDSetAnswer();
			s.code = ans.getCode();
			s.response = String.valueOf(ans.getCode());
			s.time = SystemClock.currentTimeMillis();
			s.latency = getLatency(null, ans);
			return new MDSetAnswer[]{s};
		}
		return null;
	}

	@Override
	protected void readAns() {
		for (int i = 0; i < getQuestion().getSubsCount(); i++) {
			MDSetAnswer[] stored = getStore(getStoreKey(getQuestion().getSubQuest(i)));
			if (stored != null) {
				// Only records holding exactly one answer are restored, and answers are matched by
				// code across the whole question.
				if (stored.length == 1) {
					MDAnswer answer = getQuestion().getAnswerForCode(stored[0].code);
					if (answer != null) {
						readLatency(null, answer, stored[0].latency);
						setSelected(answer);
					}
				}
			}
		}
	}
}
