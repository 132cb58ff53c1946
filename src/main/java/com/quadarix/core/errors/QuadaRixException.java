package com.quadarix.core.errors;

/**
 * Thrown when the SDK is used in a way it cannot serve, e.g. before it is initialized.
 */
public class QuadaRixException extends RuntimeException {

    /**
     * Unchecked, so callers do not have to declare or catch it.
     */
    public QuadaRixException(String message) {
        super(message);
    }
}
