/* Sample questionnaire (hand-written stand-in for designer output): screen q15, GridQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.GridQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce15 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce15(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Which media do you use at these times?");
		label1.setCtrlId("q15");
		label1.setBorderColor(null);
		append(label1);

		GridQuest ctrl1 = new GridQuest(this, findQuest("0123456789abcdef0123456789abcd15"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("subwidth", "30%");
		ctrl1.setProperty("responsive", "no");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
