package ims.mobile.common;

import ims.mobile.ctrls.AbstractQuest;

/**
 * The control cannot show an exclusive answer. The message is the question's inner id.
 */
public class ExcludeException extends RuntimeException {

	public ExcludeException(AbstractQuest quest) {
		super(quest.getCtrlId());
	}
}
