/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.exceptions;

public class TransportException extends CommonException {
	public TransportException(String message) {
		super(message);
	}

	public TransportException(Throwable cause) {
		super(cause);
	}
}
