/*
 * Exception the packager throws for invalid contents or failed builds, passing either a message or
 * a wrapped cause up to CoreException.
 */
package com.belraria.webos.tools.packager;

import com.belraria.webos.device.CoreException;

/**
 * Packaging exception
 *
 */
public class PackagerException extends CoreException {
    private static final long serialVersionUID = 8659336457756392199L;

    public PackagerException(String message) {
        super(message);
    }

    public PackagerException(Throwable t) {
        super(t);
    }
}
