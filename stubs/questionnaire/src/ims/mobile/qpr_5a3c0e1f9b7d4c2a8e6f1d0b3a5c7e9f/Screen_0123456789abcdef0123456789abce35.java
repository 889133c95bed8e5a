/* Sample questionnaire (hand-written stand-in for designer output): screen q35, ProgressQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ProgressQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce35 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce35(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "How likely are you to recommend %brand%? (0-10)");
		label1.setCtrlId("q35");
		label1.setBorderColor(null);
		append(label1);

		ProgressQuest ctrl1 = new ProgressQuest(this, findQuest("0123456789abcdef0123456789abcd35"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("min", "0");
		ctrl1.setProperty("max", "10");
		ctrl1.setProperty("dis", "2");
		ctrl1.setProperty("step", "1");
		ctrl1.setProperty("header", "yes");
		ctrl1.setProperty("label", "yes");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
