package com.ralrolor.common.backend;

import com.ralrolor.exceptions.CommonException;

/**
 * Signals that a connection could not be made or failed.
 */
public class ConnectionErrorException extends CommonException {
    public ConnectionErrorException(String message) {
        super(message);
    }
}
