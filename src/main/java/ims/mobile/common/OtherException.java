package ims.mobile.common;

import ims.mobile.ctrls.AbstractQuest;

/**
 * The control cannot show an "other" answer. The message is the question's inner id.
 */
public class OtherException extends RuntimeException {

	public OtherException(AbstractQuest quest) {
		super(quest.getCtrlId());
	}
}
