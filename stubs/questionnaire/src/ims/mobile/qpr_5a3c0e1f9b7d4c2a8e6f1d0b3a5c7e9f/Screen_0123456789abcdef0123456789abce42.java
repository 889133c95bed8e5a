/* Sample questionnaire (hand-written stand-in for designer output): screen q42, MovieRatingQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.MovieRatingQuest;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce42 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce42(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Watch the clip; the camera records your reaction");
		label1.setCtrlId("q42");
		label1.setBorderColor(null);
		append(label1);

		MovieRatingQuest ctrl1 = new MovieRatingQuest(this, findQuest("0123456789abcdef0123456789abcd42"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setProperty("file", "media/clip.mp4");
		ctrl1.setProperty("maskPicture", "img/mask.png");
		ctrl1.setProperty("volume", "80");
		ctrl1.setProperty("maxDuration", "30");
		ctrl1.setProperty("maxFilesize", "10");
		ctrl1.setProperty("quality", "1");
		ctrl1.setProperty("chooseCamera", "1");
		ctrl1.setProperty("changeLocation", "true");
		ctrl1.setProperty("previewLocation", "0");
		ctrl1.setProperty("previewSize", "20");
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
