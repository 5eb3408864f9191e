/*
 * Checked exception for install, remove and list failures, built from a message or a wrapped
 * cause.
 */
package com.belraria.webos.installer;

public class InstallerException extends Exception {

    private static final long serialVersionUID = -2713064687187806474L;

    public InstallerException(String message) {
        super(message);
    }

    public InstallerException(Throwable t) {
        super(t);
    }
}
