package com.belraria.webos.jpkg.ar;

import java.io.IOException;
import java.io.InputStream;

/**
 * Generic class representing an entry in an IPK archive.
 *
 * @see com.belraria.webos.jpkg.ipk.ControlFile
 * @see com.belraria.webos.jpkg.PackageTarFile
 */
public interface ArchiveEntry {
    /**
     * Get an input stream for the entry.
     *
     * @return The input stream
     *
     * @throws IOException if an error occurs while creating the input stream
     */
    InputStream getInputStream() throws IOException;

    /**
     * Get the entry size in bytes.
     *
     * @return The size, in bytes
     */
    long getSize();

    /**
     * Get the path to the entry, i.e. "control.tar.gz".
     *
     * @return The path
     */
    String getPath();

    /**
     * Get the user id for the entry.
     *
     * @return the uid of the owning user for the entry
     */
    int getUserId();

    /**
     * Get the group id for the entry.
     *
     * @return the gid of the owning group for the entry
     */
    int getGroupId();

    /**
     * Get the mode to save the entry with.
     *
     * @return The <code>int</code> mode, i.e. 420 for -rw-r--r--
     */
    int getMode();
}
