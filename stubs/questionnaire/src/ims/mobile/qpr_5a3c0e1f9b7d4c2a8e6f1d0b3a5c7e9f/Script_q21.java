/* Sample questionnaire (hand-written stand-in for designer output): script of q21. Before: the fruit list from data/items.csv becomes answers (loadAns). */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

public class Script_q21 extends ScriptJavaCall {

	public Script_q21(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		loadAns("data/items.csv", "SELECT A AS CODE, B AS TEXT WHERE C = 'fruit'", null);
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}
}
