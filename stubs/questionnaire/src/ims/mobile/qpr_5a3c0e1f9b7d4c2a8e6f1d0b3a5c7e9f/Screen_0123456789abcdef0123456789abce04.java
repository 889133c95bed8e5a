/* Sample questionnaire (hand-written stand-in for designer output): screen q4, NumberQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.NumberQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce04 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce04(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "How old are you?");
		label1.setCtrlId("q4");
		label1.setBorderColor(null);
		append(label1);

		NumberQuest ctrl1 = new NumberQuest(this, findQuest("0123456789abcdef0123456789abcd04"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("min", "0");
		ctrl1.setProperty("max", "120");
		ctrl1.setProperty("digits", "3");
		ctrl1.setProperty("round", "0");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
