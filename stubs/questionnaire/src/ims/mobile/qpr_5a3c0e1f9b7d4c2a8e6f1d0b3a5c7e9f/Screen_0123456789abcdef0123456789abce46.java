/* Sample questionnaire (hand-written stand-in for designer output): screen q46, BarcodeQuest. */
package ims.mobile.qpr_5a3c0e1f9b7d4c2a8e6f1d0b3a5c7e9f;

import ims.mobile.ctrls.BarcodeQuest;
import ims.mobile.ctrls.Label;
import ims.mobile.ctrls.ScreenForm;
import ims.mobile.main.ProjectActivity;

public class Screen_0123456789abcdef0123456789abce46 extends ScreenForm {

	public Screen_0123456789abcdef0123456789abce46(ProjectActivity pa) {
		super(pa);
	}

	@Override
	public void initCMP() {
		super.initCMP();
		Label label1 = new Label(this, "Scan the barcode on the ticket");
		label1.setCtrlId("q46");
		label1.setBorderColor(null);
		append(label1);

		BarcodeQuest ctrl1 = new BarcodeQuest(this, findQuest("0123456789abcdef0123456789abcd46"));
		ctrl1.setAnswerRequired('Y');
		ctrl1.setBorderColor(null);
		append(ctrl1);
	}
}
