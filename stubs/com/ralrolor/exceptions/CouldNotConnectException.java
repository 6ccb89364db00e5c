/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.exceptions;

public class CouldNotConnectException extends CommonException {
	public CouldNotConnectException(Throwable cause) {
		super(cause);
	}
}
