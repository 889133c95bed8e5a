/* Sample questionnaire (hand-written stand-in for designer output): screen q12, TextTableLinesQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TextTableLinesQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce12 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce12(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "List up to three hobbies");
		label1.setCtrlId("q12");
		label1.setBorderColor(null);
		append(label1);

		TextTableLinesQuest ctrl1 = new TextTableLinesQuest(this, findQuest("0123456789abcdef0123456789abcd12"));
		ctrl1.setAnswerRequired('O');
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
