/* Sample questionnaire (hand-written stand-in for designer output): screen q2, MultiQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MultiQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce02 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce02(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Which of these do you use? (shown in random order)");
		label1.setCtrlId("q2");
		label1.setBorderColor(null);
		append(label1);

		MultiQuest ctrl1 = new MultiQuest(this, findQuest("0123456789abcdef0123456789abcd02")) {
			{
				setScript(new Script_q2(Screen_0123456789abcdef0123456789abce02.this, this));
			}
		};
		ctrl1.setAnswerRequired('Y');
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
