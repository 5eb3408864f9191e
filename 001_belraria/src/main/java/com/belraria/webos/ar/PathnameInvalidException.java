/*
 * A stateless ArchiveException subtype; any handler for ArchiveException also receives it.
 */
package com.belraria.webos.ar;

public class PathnameInvalidException extends ArchiveException {

    private static final long serialVersionUID = 5316080335195723804L;

    public PathnameInvalidException(String reason) {
        super(reason);
    }
}
