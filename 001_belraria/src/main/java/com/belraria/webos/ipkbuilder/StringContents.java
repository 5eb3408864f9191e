/*
 * Serves an in-memory string as file contents, encoding it to bytes on each call with the named
 * charset or, when that is null, the platform default.
 */
package com.belraria.webos.ipkbuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringContents implements Contents
{
    private String string;
    private String charset;
    private long modTime;
    
    public StringContents( String string, long modTime )
    {
        this( string, null, modTime );
    }
    
    public StringContents( String string, String charset, long modTime )
    {
        this.string = string;
        this.charset = charset;
        this.modTime = modTime;
    }

    public boolean isFile()
    {
        return true;
    }

    public InputStream getInputStream() throws IOException
    {
        byte[] bytes = ( this.charset != null )? string.getBytes( charset ) : string.getBytes();
        return new ByteArrayInputStream( bytes );
    }

    /**
     * Encodes again to count bytes, matching what getInputStream yields for the same charset; an
     * unknown charset name throws UnsupportedEncodingException, an IOException.
     */
    public long getSize() throws IOException
    {
        byte[] bytes = ( this.charset != null )? string.getBytes( charset ) : string.getBytes();
        return bytes.length;
    }
    
    public long getModTime() throws IOException
    {
        return this.modTime;
    }
    
    /**
     * No file on disk backs this content, so there is no source location.
     */
    public String getSourceLocation()
    { 
        return null;
    }
}
