/*
 * Subtype of ArchiveException that carries only a reason message, for data too large for the
 * archive.
 */
package com.belraria.webos.jpkg.ar;

public class DataTooLargeException extends ArchiveException {
    private static final long serialVersionUID = -5994568237269578950L;

    public DataTooLargeException(String reason) {
        super(reason);
    }
}
