/*
 * Base checked exception for archive errors; the subclasses below only add a more specific type.
 */
package com.belraria.webos.jpkg.ar;

public class ArchiveException extends Exception {
    private static final long serialVersionUID = -1410944153275176182L;

    public ArchiveException(String reason) {
        super(reason);
    }
}
