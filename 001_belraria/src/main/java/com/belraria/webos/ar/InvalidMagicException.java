/*
 * An ArchiveException subtype that carries only a reason; catching the parent handles it too.
 */
package com.belraria.webos.ar;

public class InvalidMagicException extends ArchiveException {

    private static final long serialVersionUID = 2431139459487632057L;

    public InvalidMagicException(String reason) {
        super(reason);
    }
}
