/* Sample questionnaire (hand-written stand-in for designer output): script of q9. After: date arithmetic on the answer (days since then, a date one week ahead) into globals. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;
import ims.mobile.script.types.Date;
import ims.mobile.script.types.Interval;

public class Script_q9 extends ScriptJavaCall {

	public Script_q9(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		String[] moved = getQuestAns("q9.ans", false);
		if (moved.length > 0) {
			Interval since = new Date().diff(new Date(moved[0]));
			global("days_since", (int) (since.getTime() / (24 * 3600 * 1000L)));
			global("next_visit", new Date().add(7 * 24).toString());
		}
	}
}
