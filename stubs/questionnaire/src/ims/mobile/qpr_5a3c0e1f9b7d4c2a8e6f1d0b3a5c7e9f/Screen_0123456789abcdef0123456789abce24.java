/* Sample questionnaire (hand-written stand-in for designer output): screen q24, MultiButtonNewQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MultiButtonNewQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce24 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce24(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Which devices do you own? (fixed order 3, 1, 2)");
		label1.setCtrlId("q24");
		label1.setBorderColor(null);
		append(label1);

		MultiButtonNewQuest ctrl1 = new MultiButtonNewQuest(this, findQuest("0123456789abcdef0123456789abcd24")) {
			{
				setScript(new Script_q24(Screen_0123456789abcdef0123456789abce24.this, this));
			}
		};
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("buttonWidth", "33%");
		ctrl1.setProperty("buttonHeight", "48");
		ctrl1.setProperty("checkImg", "img/check.png");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
