/* Sample questionnaire (hand-written stand-in for designer output): screen q3, TextQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.TextQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce03 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce03(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Which city do you live in? (known: %cities%)");
		label1.setCtrlId("q3");
		label1.setBorderColor(null);
		append(label1);

		TextQuest ctrl1 = new TextQuest(this, findQuest("0123456789abcdef0123456789abcd03")) {
			{
				setScript(new Script_q3(Screen_0123456789abcdef0123456789abce03.this, this));
			}
		};
		ctrl1.setAnswerRequired('Y');
		ctrl1.setAddressFieldName("city");
		ctrl1.setProperty("func", "return /^..+$/.test(value);");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
