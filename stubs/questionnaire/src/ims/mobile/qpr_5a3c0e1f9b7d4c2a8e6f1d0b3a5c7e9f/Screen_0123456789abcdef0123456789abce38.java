/* Sample questionnaire (hand-written stand-in for designer output): screen q38, ImgCtrl and SingleQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.ImgCtrl;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.SingleQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce38 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce38(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "A picture from the project files:");
		label1.setBorderColor(null);
		append(label1);

		ImgCtrl ctrl1 = new ImgCtrl(this);
		ctrl1.setSrc("img/logo.png");
		ctrl1.setProperty("style.width", "100%");
		ctrl1.setBorderColor(null);
		append(ctrl1);

		Label label2 = new Label(this, "Can you see the picture?");
		label2.setCtrlId("q38");
		label2.setBorderColor(null);
		append(label2);

		SingleQuest ctrl2 = new SingleQuest(this, findQuest("0123456789abcdef0123456789abcd38"));
		ctrl2.setAnswerRequired('O');
		ctrl2.setBorderColor(null);
		append(ctrl2);
	}
}
