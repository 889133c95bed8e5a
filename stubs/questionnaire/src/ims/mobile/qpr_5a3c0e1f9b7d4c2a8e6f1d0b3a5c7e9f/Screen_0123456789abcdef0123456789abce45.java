/* Sample questionnaire (hand-written stand-in for designer output): screen q45, UploadQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.UploadQuest;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce45 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce45(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Attach a picture of your ticket");
		label1.setCtrlId("q45");
		label1.setBorderColor(null);
		append(label1);

		UploadQuest ctrl1 = new UploadQuest(this, findQuest("0123456789abcdef0123456789abcd45"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("fileType", "image");
		ctrl1.setProperty("maxFileSize", "5");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
