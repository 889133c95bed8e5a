/* Sample questionnaire (hand-written stand-in for designer output): screen q8, TimeQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TimeQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce08 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce08(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "When do you usually leave home?");
		label1.setCtrlId("q8");
		label1.setBorderColor(null);
		append(label1);

		TimeQuest ctrl1 = new TimeQuest(this, findQuest("0123456789abcdef0123456789abcd08"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("timeRange", "05:00,23:00");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
