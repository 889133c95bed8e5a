/* Sample questionnaire (hand-written stand-in for designer output): screen q33, DragNDropSortQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.DragNDropSortQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce33 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce33(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Drag the features into order of importance");
		label1.setCtrlId("q33");
		label1.setBorderColor(null);
		append(label1);

		DragNDropSortQuest ctrl1 = new DragNDropSortQuest(this, findQuest("0123456789abcdef0123456789abcd33"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("orientation", "vertical");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
