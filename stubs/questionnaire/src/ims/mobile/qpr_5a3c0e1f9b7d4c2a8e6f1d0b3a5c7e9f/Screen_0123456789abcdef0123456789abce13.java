/* Sample questionnaire (hand-written stand-in for designer output): screen q13, TableQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TableQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce13 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce13(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "How do you rate the buses?");
		label1.setCtrlId("q13");
		label1.setBorderColor(null);
		append(label1);

		TableQuest ctrl1 = new TableQuest(this, findQuest("0123456789abcdef0123456789abcd13"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("subwidth", "40%");
		ctrl1.setProperty("style.vTextAlign", "center");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
