package com.belraria.webos.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A command running on the device: its streams, a blocking wait for the exit value, a direct
 * exit-value query, and destroy.
 */
public interface RemoteProcess
{
    /**
     * Returns an input stream for this remote process.
     * 
     * @return an input stream for this remote process
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * Returns an output stream for this remote process.
     * 
     * @return an output stream for this remote process
     */
    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * Waits for this remote process to terminate.
     * 
     * @return the exit value of the remote process.
     */
    public abstract int waitFor() throws IOException;

    /**
     * Returns the exit value for this remote process.
     * 
     * @return the exit value of the remote process.
     */
    public abstract int exitValue() throws IOException;

    /**
     * Kills this remote process.
     */
    public abstract void destroy();
}
