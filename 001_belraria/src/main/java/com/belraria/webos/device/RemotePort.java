package com.belraria.webos.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte streams to and from a port on the device; close releases the port.
 */
public interface RemotePort
{
    /**
    * Returns an input stream for this remote port.
    * 
    * @return an input stream for this remote port
    */
    public abstract InputStream getInputStream() throws IOException;
    
    /**
    * Returns an output stream for this remote port.
    * 
    * @return an output stream for this remote port
    */
    public abstract OutputStream getOutputStream() throws IOException;
    
    /**
    * Closes the remote port
    * 
    */
    public abstract void close() throws IOException;
}
