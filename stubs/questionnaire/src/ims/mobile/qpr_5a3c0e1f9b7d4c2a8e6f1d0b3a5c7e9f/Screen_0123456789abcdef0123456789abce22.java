/* Sample questionnaire (hand-written stand-in for designer output): screen q22, SingleSearchQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleSearchQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce22 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce22(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Which animal do you like best? (sorted by name)");
		label1.setCtrlId("q22");
		label1.setBorderColor(null);
		append(label1);

		SingleSearchQuest ctrl1 = new SingleSearchQuest(this, findQuest("0123456789abcdef0123456789abcd22")) {
			{
				setScript(new Script_q22(Screen_0123456789abcdef0123456789abce22.this, this));
			}
		};
		ctrl1.setAnswerRequired('Y');
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
