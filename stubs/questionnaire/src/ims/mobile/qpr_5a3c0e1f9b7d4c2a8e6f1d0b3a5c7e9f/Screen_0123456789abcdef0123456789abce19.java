/* Sample questionnaire (hand-written stand-in for designer output): screen q19, MaxDiffQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MaxDiffQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce19 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce19(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Which feature matters most and which least?");
		label1.setCtrlId("q19");
		label1.setBorderColor(null);
		append(label1);

		MaxDiffQuest ctrl1 = new MaxDiffQuest(this, findQuest("0123456789abcdef0123456789abcd19"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
