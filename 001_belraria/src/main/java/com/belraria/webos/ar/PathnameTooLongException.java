/*
 * Another message-only ArchiveException subtype, told apart from its siblings by the type in a
 * catch clause.
 */
package com.belraria.webos.ar;

public class PathnameTooLongException extends ArchiveException {

    private static final long serialVersionUID = -6101030989657628089L;

    public PathnameTooLongException(String reason) {
        super(reason);
    }
}
