package com.belraria.webos.jpkg.ipk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fulfills {@link MaintainerScript} by using a {@link File} to provide type,
 * size and access to the underlying maintainer script data.
 * 
 */
public class FileMaintainerScript implements MaintainerScript {
    private final Type _type;

    private final File _file;

    /**
     * Take a {@link File} and create a MaintainerScript from it.
     * 
     * @param type
     *            The<code>Type</code> of maintainer script
     * @param file
     *            The <code>File</code> containing the maintainer script
     */
    public FileMaintainerScript(Type type, File file) {
        // Neither argument is checked, so both are stored exactly as given.
        _type = type;
        _file = file;
    }

    /**
     * @see com.belraria.webos.jpkg.ipk.MaintainerScript#getType()
     */
    public Type getType() {
        return _type;
    }

    /**
     * @see com.belraria.webos.jpkg.ipk.MaintainerScript#getStream()
     */
    public InputStream getStream() throws IOException {
        // Each call opens a new stream, and the caller must close it.
        return new FileInputStream(_file);
    }

    /**
     * @see com.belraria.webos.jpkg.ipk.MaintainerScript#getSize()
     */
    public long getSize() {
        // File.length returns 0 for a missing file, while getStream then throws
        // FileNotFoundException.
        return _file.length();
    }
}
