/*
 * Subtype of ArchiveException that carries only a reason message, for a pathname that is not
 * valid.
 */
package com.belraria.webos.jpkg.ar;

public class PathnameInvalidException extends ArchiveException {
    private static final long serialVersionUID = 5316080335195723804L;

    public PathnameInvalidException(String reason) {
        super(reason);
    }
}
