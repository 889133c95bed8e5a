/* Sample questionnaire (hand-written stand-in for designer output): screen q48, Label. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce48 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce48(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Thank you. Group %group%; moved in %days_since% days ago; next visit on %next_visit%.");
		label1.setProperty("style.textAlign", "center");
		label1.setBorderColor(null);
		append(label1);
	}
}
