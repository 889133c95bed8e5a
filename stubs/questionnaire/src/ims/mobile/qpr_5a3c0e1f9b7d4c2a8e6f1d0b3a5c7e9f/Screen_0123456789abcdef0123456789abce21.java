/* Sample questionnaire (hand-written stand-in for designer output): screen q21, SingleComboQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleComboQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce21 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce21(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Which fruit do you like best? (list loaded from data/items.csv)");
		label1.setCtrlId("q21");
		label1.setBorderColor(null);
		append(label1);

		SingleComboQuest ctrl1 = new SingleComboQuest(this, findQuest("0123456789abcdef0123456789abcd21")) {
			{
				setScript(new Script_q21(Screen_0123456789abcdef0123456789abce21.this, this));
			}
		};
		ctrl1.setAnswerRequired('Y');
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
