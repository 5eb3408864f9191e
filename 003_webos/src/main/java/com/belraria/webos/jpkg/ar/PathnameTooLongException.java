/*
 * Subtype of ArchiveException that carries only a reason message, for a pathname that is too long.
 */
package com.belraria.webos.jpkg.ar;

public class PathnameTooLongException extends ArchiveException {
    private static final long serialVersionUID = -6101030989657628089L;

    public PathnameTooLongException(String reason) {
        super(reason);
    }
}
