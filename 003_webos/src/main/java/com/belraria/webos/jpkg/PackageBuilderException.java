/*
 * Checked exception for package-building failures, built from either a reason message or a wrapped
 * cause.
 */
package com.belraria.webos.jpkg;

public class PackageBuilderException extends Exception
{
    private static final long serialVersionUID = 4262446387842577661L;

    public PackageBuilderException(String reason)
    {
        super(reason);
    }

    public PackageBuilderException(Throwable reason)
    {
        super(reason);
    }
}
