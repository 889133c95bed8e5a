/* Sample questionnaire (hand-written stand-in for designer output): screen q37, SingleButtonNewQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleButtonNewQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce37 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce37(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Do you want to answer the media and device questions (camera, recording, location)?");
		label1.setCtrlId("q37");
		label1.setBorderColor(null);
		append(label1);

		SingleButtonNewQuest ctrl1 = new SingleButtonNewQuest(this, findQuest("0123456789abcdef0123456789abcd37")) {
			{
				setScript(new Script_q37(Screen_0123456789abcdef0123456789abce37.this, this));
			}
		};
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("buttonWidth", "120");
		ctrl1.setProperty("buttonHeight", "48");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
