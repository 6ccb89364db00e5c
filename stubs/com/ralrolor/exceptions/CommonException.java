/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.exceptions;

/**
 * Built from a cause, the message is the cause's toString() (e.g. "java.net.ConnectException: ...").
 */
public class CommonException extends Exception {
	public CommonException(String message) {
		super(message);
	}

	public CommonException(Throwable cause) {
		super(cause);
	}
}
