/* Sample questionnaire (hand-written stand-in for designer output): screen q47, GPSQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.GPSQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce47 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce47(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Record the location of the interview");
		label1.setCtrlId("q47");
		label1.setBorderColor(null);
		append(label1);

		GPSQuest ctrl1 = new GPSQuest(this, findQuest("0123456789abcdef0123456789abcd47"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("results", "cords");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
