package com.belraria.webos.ipkbuilder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stands in for a directory entry, which has no data of its own but keeps
 * a modification time.
 */
public class DirectoryContents implements Contents
{

    private long modTime;

    /**
     * Holds only a time; Manifest shares one instance across all the parent directories it creates
     * in one add.
     */
    public DirectoryContents(long modTime)
    {
        this.modTime = modTime;
    }

    public boolean isFile()
    {
        return false;
    }

    public InputStream getInputStream() throws IOException
    {
        // A null stream and a zero size mark an entry with no data.
        return null;
    }

    public long getSize() throws IOException
    {
        return 0;
    }

    public long getModTime() throws IOException
    {
        return modTime;
    }

    public String getSourceLocation()
    {
        return null;
    }
}
