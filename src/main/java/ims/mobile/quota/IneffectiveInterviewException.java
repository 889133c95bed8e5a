package ims.mobile.quota;

/**
 * A quota cell the answers fall into is blocked, so the interview cannot be effective.
 */
public class IneffectiveInterviewException extends Exception {

	public IneffectiveInterviewException() {
		super("quota blocked");
	}
}
