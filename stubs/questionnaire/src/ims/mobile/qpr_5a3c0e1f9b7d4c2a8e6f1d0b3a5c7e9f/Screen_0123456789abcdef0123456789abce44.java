/* Sample questionnaire (hand-written stand-in for designer output): screen q44, SignatureQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SignatureQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce44 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce44(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Please sign here");
		label1.setCtrlId("q44");
		label1.setBorderColor(null);
		append(label1);

		SignatureQuest ctrl1 = new SignatureQuest(this, findQuest("0123456789abcdef0123456789abcd44"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
