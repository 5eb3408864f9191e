package com.belraria.webos.ipkbuilder;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface abstracts over various kinds of data, contained in files,
 * directories, etc.
 */
public interface Contents
{

    boolean isFile();

    /**
     * Shown implementations return null here when isFile() is false.
     */
    InputStream getInputStream() throws IOException;

    long getSize() throws IOException;

    long getModTime() throws IOException;

    String getSourceLocation();
}
