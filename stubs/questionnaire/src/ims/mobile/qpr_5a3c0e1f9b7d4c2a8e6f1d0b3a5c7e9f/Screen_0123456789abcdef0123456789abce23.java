/* Sample questionnaire (hand-written stand-in for designer output): screen q23, MultiSearchQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MultiSearchQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce23 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce23(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Which languages do you speak?");
		label1.setCtrlId("q23");
		label1.setBorderColor(null);
		append(label1);

		MultiSearchQuest ctrl1 = new MultiSearchQuest(this, findQuest("0123456789abcdef0123456789abcd23"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
