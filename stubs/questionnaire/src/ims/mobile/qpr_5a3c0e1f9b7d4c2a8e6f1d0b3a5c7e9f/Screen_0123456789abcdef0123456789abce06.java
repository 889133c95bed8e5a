/* Sample questionnaire (hand-written stand-in for designer output): screen q6, ProgressSpinnQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ProgressSpinnQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce06 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce06(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "How many minutes does your trip to work take?");
		label1.setCtrlId("q6");
		label1.setBorderColor(null);
		append(label1);

		ProgressSpinnQuest ctrl1 = new ProgressSpinnQuest(this, findQuest("0123456789abcdef0123456789abcd06"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("min", "0");
		ctrl1.setProperty("max", "120");
		ctrl1.setProperty("digits", "3");
		ctrl1.setProperty("step", "5");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
