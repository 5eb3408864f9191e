/*
 * Subtype of ArchiveException that carries only a reason message, for an invalid magic value.
 */
package com.belraria.webos.jpkg.ar;

public class InvalidMagicException extends ArchiveException {
    private static final long serialVersionUID = 2431139459487632057L;

    public InvalidMagicException(String reason) {
        super(reason);
    }
}
