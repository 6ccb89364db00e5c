/*
 * Checked exception whose three constructors hand a message, a cause, or both straight to
 * Exception.
 */
package com.ralrolor.common.utils;

public class UriParseException extends Exception {

	public UriParseException(String detailMessage) {
		super(detailMessage);
	}

	public UriParseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UriParseException(Throwable throwable) {
		super(throwable);
	}

}
