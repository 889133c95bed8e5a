/* Sample questionnaire (hand-written stand-in for designer output): script of q24. Before: answers in the fixed order 3, 1, 2. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

public class Script_q24 extends ScriptJavaCall {

	public Script_q24(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		order(new String[] {"3", "1", "2"}, "i");
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}
}
