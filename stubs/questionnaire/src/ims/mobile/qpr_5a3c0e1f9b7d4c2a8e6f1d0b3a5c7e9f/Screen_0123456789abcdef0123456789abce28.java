/* Sample questionnaire (hand-written stand-in for designer output): screen q28, ButtonCheckQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.ButtonCheckQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce28 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce28(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Please confirm");
		label1.setCtrlId("q28");
		label1.setBorderColor(null);
		append(label1);

		ButtonCheckQuest ctrl1 = new ButtonCheckQuest(this, findQuest("0123456789abcdef0123456789abcd28"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("goNext", "false");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
