/*
 * Checked failure of a generator operation, carrying either a message or the underlying cause.
 */
package com.belraria.webos.generator.internal;

public class OperationException extends Exception {
    private static final long serialVersionUID = -561451842931616434L;

    public OperationException(String message) {
        super(message);
    }

    public OperationException(Throwable t) {
        super(t);
    }
}
