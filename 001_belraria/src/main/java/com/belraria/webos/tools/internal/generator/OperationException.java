/*
 * Checked exception thrown by an operation's run, carrying either a message or a wrapped cause.
 */
package com.belraria.webos.tools.internal.generator;

/**
 * Exception generated while running an Operation.
 */
public class OperationException extends Exception
{
    private static final long serialVersionUID = -561451842931616434L;

    public OperationException(String message)
    {
        super(message);
    }

    public OperationException(Throwable cause)
    {
        super(cause);
    }
}
