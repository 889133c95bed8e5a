/* Sample questionnaire (hand-written stand-in for designer output): screen q5, NumberSpinnQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.NumberSpinnQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce05 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce05(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "How many people live in your household?");
		label1.setCtrlId("q5");
		label1.setBorderColor(null);
		append(label1);

		NumberSpinnQuest ctrl1 = new NumberSpinnQuest(this, findQuest("0123456789abcdef0123456789abcd05"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("min", "1");
		ctrl1.setProperty("max", "10");
		ctrl1.setProperty("digits", "2");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
