/* Sample questionnaire (hand-written stand-in for designer output): screen q14, MultiTableQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MultiTableQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce14 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce14(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Which of these brands have you seen or bought?");
		label1.setCtrlId("q14");
		label1.setBorderColor(null);
		append(label1);

		MultiTableQuest ctrl1 = new MultiTableQuest(this, findQuest("0123456789abcdef0123456789abcd14"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("subwidth", "40%");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
