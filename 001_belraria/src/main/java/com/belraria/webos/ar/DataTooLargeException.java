/*
 * A distinct ArchiveException subtype with only a reason message, so it can be caught on its own.
 */
package com.belraria.webos.ar;

public class DataTooLargeException extends ArchiveException {

    private static final long serialVersionUID = -5994568237269578950L;

    public DataTooLargeException(String reason) {
        super(reason);
    }
}
