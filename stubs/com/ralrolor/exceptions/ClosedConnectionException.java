/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.exceptions;

public class ClosedConnectionException extends TransportException {
	public ClosedConnectionException(String message) {
		super(message);
	}

	public ClosedConnectionException(Throwable cause) {
		super(cause);
	}
}
