/* Sample questionnaire (hand-written stand-in for designer output): script of q3. Before: the city names from data/items.csv (loadDb) go to the screen variable "cities". */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.script.ScriptBreakException;
import ims.mobile.script.ScriptGoException;
import ims.mobile.script.ScriptJavaCall;
import ims.mobile.script.ScriptRunException;

public class Script_q3 extends ScriptJavaCall {

	public Script_q3(ScreenForm screen, AbstractQuest quest) {
		super(screen, quest);
	}

	@Override
	protected void executeUncond() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}

	@Override
	protected void executeBefore() throws ScriptBreakException, ScriptRunException, ScriptGoException {
		String[][] rows = loadDb("data/items.csv", "SELECT B WHERE C = 'city'");
		String names = "";
		for (int i = 0; i < rows.length; i++) {
			names += (i == 0 ? "" : ", ") + rows[i][0];
		}
		expvar("cities", names);
	}

	@Override
	protected void executeAfter() throws ScriptBreakException, ScriptRunException, ScriptGoException {
	}
}
