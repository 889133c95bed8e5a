/* Sample questionnaire (hand-written stand-in for designer output): screen q29, ImgSingleQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.ImgSingleQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce29 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce29(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Which colour do you like best?");
		label1.setCtrlId("q29");
		label1.setBorderColor(null);
		append(label1);

		ImgSingleQuest ctrl1 = new ImgSingleQuest(this, findQuest("0123456789abcdef0123456789abcd29"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("buttonWidth", "33%");
		ctrl1.setProperty("buttonHeight", "100%");
		ctrl1.setProperty("textalign", "bottom");
		ctrl1.setProperty("checkImg", "img/check.png");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
