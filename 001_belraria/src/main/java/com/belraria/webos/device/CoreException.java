/*
 * Checked exception built from either a message or a wrapped cause; TransportFactoryException
 * extends it.
 */
package com.belraria.webos.device;

public class CoreException extends Exception {

    private static final long serialVersionUID = 3771835580751280167L;

    public CoreException(String message) {
        super(message);
    }

    public CoreException(Throwable t) {
        super(t);
    }
}
