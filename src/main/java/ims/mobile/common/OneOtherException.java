package ims.mobile.common;

import ims.mobile.ctrls.AbstractQuest;

/**
 * The control allows only one "other" answer. The message is the question's inner id.
 */
public class OneOtherException extends OtherException {

	public OneOtherException(AbstractQuest quest) {
		super(quest);
	}
}
