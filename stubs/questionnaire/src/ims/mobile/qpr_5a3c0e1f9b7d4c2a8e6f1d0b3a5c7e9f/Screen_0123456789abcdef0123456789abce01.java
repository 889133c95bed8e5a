/* Sample questionnaire (hand-written stand-in for designer output): screen q1, SingleQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce01 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce01(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Which group do you belong to?");
		label1.setCtrlId("q1");
		label1.setBorderColor(null);
		append(label1);

		SingleQuest ctrl1 = new SingleQuest(this, findQuest("0123456789abcdef0123456789abcd01")) {
			{
				setScript(new Script_q1(Screen_0123456789abcdef0123456789abce01.this, this));
			}
		};
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("goNext", "true");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
