/* Sample questionnaire (hand-written stand-in for designer output): script of q2. Before: answers 1-4 in random order. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

public class Script_q2 extends ScriptJavaCall {

	public Script_q2(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		rand("1-4", null);
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}
}
