/* Sample questionnaire (hand-written stand-in for designer output): screen q34, DragNDropSortQuestDuo. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.DragNDropSortQuestDuo;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce34 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce34(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Drag the features you care about to the right, most important first");
		label1.setCtrlId("q34");
		label1.setBorderColor(null);
		append(label1);

		DragNDropSortQuestDuo ctrl1 = new DragNDropSortQuestDuo(this, findQuest("0123456789abcdef0123456789abcd34"));
		ctrl1.setAnswerRequired('O');
		ctrl1.setProperty("orientation", "vertical");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
