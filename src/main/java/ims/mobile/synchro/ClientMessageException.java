/*
 * Exception carrying a message meant to be shown to the user.
 */
package ims.mobile.synchro;

public class ClientMessageException extends Exception {

	public ClientMessageException(String message) {
		super(message);
	}
}
