/* Sample questionnaire (hand-written stand-in for designer output): screen q31, HotmapQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.HotmapQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce31 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce31(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Tap the part of the map where you live");
		label1.setCtrlId("q31");
		label1.setBorderColor(null);
		append(label1);

		HotmapQuest ctrl1 = new HotmapQuest(this, findQuest("0123456789abcdef0123456789abcd31"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("img", "img/map.png");
		ctrl1.setProperty("checkImg", "img/check.png");
		ctrl1.setProperty("oneclick", "yes");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
