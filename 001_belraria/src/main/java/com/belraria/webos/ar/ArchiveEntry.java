/*
 * Describes one archive member: its path, size, owner and group ids, mode, modification time and
 * content.
 */
package com.belraria.webos.ar;

import java.io.IOException;
import java.io.InputStream;

public interface ArchiveEntry {
    String getPath();

    long getSize();

    int getUserId();

    int getGroupId();

    int getMode();

    long getModTime();

    InputStream getInputStream() throws IOException;
}
