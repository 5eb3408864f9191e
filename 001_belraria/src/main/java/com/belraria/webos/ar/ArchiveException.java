/*
 * Checked base exception for archive failures that carries only a reason message.
 */
package com.belraria.webos.ar;

public class ArchiveException extends Exception {

    private static final long serialVersionUID = -1410944153275176182L;

    public ArchiveException(String reason) {
        super(reason);
    }
}
