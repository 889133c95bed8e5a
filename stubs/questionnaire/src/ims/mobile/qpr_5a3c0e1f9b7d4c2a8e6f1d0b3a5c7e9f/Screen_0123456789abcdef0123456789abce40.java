/* Sample questionnaire (hand-written stand-in for designer output): screen q40, VideoViewButton. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.AbstractItem;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.ctrls.VideoViewButton;
import ims.mobile.main.ProjectActivity;
import java.io.File;

public class Screen_0123456789abcdef0123456789abce40 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce40(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "A video from the project files:");
		label1.setBorderColor(null);
		append(label1);

		AbstractItem ctrl1 = new AbstractItem(this) {
			private VideoViewButton video;

			@Override
			public void initGUI() {
				super.initGUI();
				video = new VideoViewButton(getProjectActivity());
				video.setSrc(new File(getProjectActivity().getProjectDir(), "media/clip.mp4"));
				video.setVolumeInput(80);
				video.setRepeat(false);
				addView(video);
			}

			@Override
			public void close() {
				if (video != null) {
					video.close();
				}
				video = null;
			}
		};
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
