/*
 * Backs a package entry with a file on disk, reading its type, data, size and path from the file
 * each time they are asked for.
 */
package com.belraria.webos.ipkbuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileContents implements Contents
{
    protected File file;
    /**
     * Zero or below means unset, which is how the one-argument constructor leaves it.
     */
    protected long modTime;
    
    public FileContents(File file)
    {
        this.file = file;
    }

    public FileContents(File file, long modTime)
    {
        this.file = file;
        this.modTime = modTime;
    }

    public File getFile()
    {
        return file;
    }

    public boolean isFile()
    {
        return file.isFile();
    }
    
    /**
     * Opens a new stream on each call, which the caller must close; a directory or a missing file
     * gives null.
     */
    public InputStream getInputStream() throws IOException
    {
        if(isFile())
            return new FileInputStream(file);
        else
            return null;
    }
    
    public long getSize() throws IOException
    {
        if(isFile())
            return file.length();
        else
            return 0;
    }
    
    public long getModTime() throws IOException
    {
        // An explicitly given mod time wins over the file's own.
        return modTime > 0 ? modTime : file.lastModified();
    }

    public String getSourceLocation()
    {
        return file.getAbsolutePath();
    }
}
