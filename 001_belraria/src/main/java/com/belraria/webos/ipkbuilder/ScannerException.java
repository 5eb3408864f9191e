/*
 * Checked exception the scanner raises when a folder cannot be listed; cancellation uses a
 * subclass.
 */
package com.belraria.webos.ipkbuilder;

public class ScannerException extends Exception
{
    private static final long serialVersionUID = 4777958759026815170L;

    public ScannerException()
    {
        super( "scanner exception" );
    }
    
    public ScannerException( String message )
    {
        super( message );
    }
}
