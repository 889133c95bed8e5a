/* Sample questionnaire (hand-written stand-in for designer output): screen q9, CalendarQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.CalendarQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce09 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce09(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "When did you move to your city?");
		label1.setCtrlId("q9");
		label1.setBorderColor(null);
		append(label1);

		CalendarQuest ctrl1 = new CalendarQuest(this, findQuest("0123456789abcdef0123456789abcd09")) {
			{
				setScript(new Script_q9(Screen_0123456789abcdef0123456789abce09.this, this));
			}
		};
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("dateFormat", "YYYY MM DD");
		ctrl1.setProperty("separator", "-");
		ctrl1.setProperty("range", "-36500,0");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
