/*
 * Checked exception that carries only a reason message and never a cause.
 */
package com.belraria.webos.jpkg;

public class DuplicatePermissionsException extends Exception
{
    private static final long serialVersionUID = 3469567513993823118L;

    public DuplicatePermissionsException(String reason)
    {
        super(reason);
    }
}
