/*
 * Unchecked exception with a message and optional cause, used here to wrap PAC evaluation
 * failures.
 */
package com.renrilin.exception;

public class DebugRuntimeException extends RuntimeException {

    public DebugRuntimeException(String message) {
        super(message);
    }

    public DebugRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
