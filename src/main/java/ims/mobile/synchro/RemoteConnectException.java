/*
 * Exception carrying a message about a failed server exchange.
 */
package ims.mobile.synchro;

public class RemoteConnectException extends Exception {

	public RemoteConnectException(String message) {
		super(message);
	}
}
