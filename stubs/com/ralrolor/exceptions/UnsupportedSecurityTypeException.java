/* Stand-in for the RFB client library the app calls, written from its callers and RFC 6143. */
package com.ralrolor.exceptions;

public class UnsupportedSecurityTypeException extends CommonException {
	public UnsupportedSecurityTypeException(Throwable cause) {
		super(cause);
	}
}
