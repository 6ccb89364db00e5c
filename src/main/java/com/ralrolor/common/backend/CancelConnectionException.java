/*
 * Exception signalling that a connection attempt was cancelled, carrying only a message.
 */
package com.ralrolor.common.backend;

import com.ralrolor.exceptions.CommonException;

public class CancelConnectionException extends CommonException {
    public CancelConnectionException(String message) {
        super(message);
    }
}
