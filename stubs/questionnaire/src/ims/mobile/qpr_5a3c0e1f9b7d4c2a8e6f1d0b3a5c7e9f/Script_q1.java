/* Sample questionnaire (hand-written stand-in for designer output): script of q1. After: group B skips q2 (skip/ask), the group goes to the global "group", and the questionnaire menu (blocks) is shown. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

public class Script_q1 extends ScriptJavaCall {

	public Script_q1(ScreenForm screen, AbstractQuest quest) {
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
		if (isAns("2", "q1")) {
			skip(new String[0], "q2");
		} else {
			ask(new String[0], "q2");
		}
		global("group", isAns("1", "q1") ? "A" : "B");
		showBtn("menu");
	}
}
