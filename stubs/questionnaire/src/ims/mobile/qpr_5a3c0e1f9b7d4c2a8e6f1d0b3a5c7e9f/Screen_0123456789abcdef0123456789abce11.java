/* Sample questionnaire (hand-written stand-in for designer output): screen q11, NumberTableQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.NumberTableQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce11 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce11(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "How many hours per week do you spend ...");
		label1.setCtrlId("q11");
		label1.setBorderColor(null);
		append(label1);

		NumberTableQuest ctrl1 = new NumberTableQuest(this, findQuest("0123456789abcdef0123456789abcd11"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("min", "0");
		ctrl1.setProperty("max", "168");
		ctrl1.setProperty("digits", "3");
		ctrl1.setProperty("round", "0");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
