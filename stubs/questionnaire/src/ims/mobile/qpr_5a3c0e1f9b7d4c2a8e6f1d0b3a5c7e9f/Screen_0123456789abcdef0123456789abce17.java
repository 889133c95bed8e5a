/* Sample questionnaire (hand-written stand-in for designer output): screen q17, TrafficTableQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TrafficTableQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce17 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce17(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Count the vehicles passing by (tap to add one, hold to clear)");
		label1.setCtrlId("q17");
		label1.setBorderColor(null);
		append(label1);

		TrafficTableQuest ctrl1 = new TrafficTableQuest(this, findQuest("0123456789abcdef0123456789abcd17"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("digits", "3");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
