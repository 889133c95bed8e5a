/* Sample questionnaire (hand-written stand-in for designer output): screen q39, AudioCtrl. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.AudioCtrl;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce39 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce39(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "A sound from the project files:");
		label1.setBorderColor(null);
		append(label1);

		AudioCtrl ctrl1 = new AudioCtrl(this);
		ctrl1.setProperty("file", "media/silence.wav");
		ctrl1.setProperty("volume", "80");
		ctrl1.setProperty("autostart", "");
		ctrl1.setProperty("repeat", "");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
