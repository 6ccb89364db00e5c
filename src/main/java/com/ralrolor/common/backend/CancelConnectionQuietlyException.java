/*
 * Subtype of the cancel exception, so handlers of the parent also catch it.
 */
package com.ralrolor.common.backend;

public class CancelConnectionQuietlyException extends CancelConnectionException {
    public CancelConnectionQuietlyException(String message) {
        super(message);
    }
}
