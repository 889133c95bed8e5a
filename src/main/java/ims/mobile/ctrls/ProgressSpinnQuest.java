/*
 * A number spinner question that also accepts a "step" property; any other property goes to
 * NumberSpinnQuest. When the step is above 1, initGUI sets it on the picker and turns off
 * wrapping, so the step must be set before initGUI.
 */
package ims.mobile.ctrls;

import ims.mobile.common.Utils;
import ims.mobile.quest.MDQuestion;

public class ProgressSpinnQuest extends NumberSpinnQuest {

	private int step = 1;

	public ProgressSpinnQuest(ScreenForm form, MDQuestion q) {
		super(form, q);
	}

	@Override
	public void initGUI() {
		super.initGUI();

		if(this.step > 1)
		{
			pickerMain.setStep(this.step);
			pickerMain.setWrapSelectorWheel(false);
		}

	}

	@Override
	public void setProperty(String property, String val)
	{
		if(property.equals("step"))
			setStep(Utils.StrToInt(val));
		else
			super.setProperty(property, val);
	}

	private void setStep(int step)
	{
		this.step = step;
	}

}
