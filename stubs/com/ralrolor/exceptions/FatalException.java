/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.exceptions;

public class FatalException extends CommonException {
	public FatalException(String message) {
		super(message);
	}

	public FatalException(Throwable cause) {
		super(cause);
	}
}
