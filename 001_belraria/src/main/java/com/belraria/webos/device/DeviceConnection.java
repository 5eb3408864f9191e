package com.belraria.webos.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>A connection to a device. A handle to any specified device is obtained through
 * a call to <code>Device.connect()</code>.</p>
 */
public interface DeviceConnection
{
     public abstract void disconnect() throws IOException;
     public abstract OSVersion getOSVersion() throws IOException;
     public abstract InputStream readFile(String filename) throws IOException;
     public abstract OutputStream writeFile(String filename) throws IOException;
     /**
      * Program and arguments are given as separate strings, not one command line, so none of them
      * is split again.
      */
     public abstract RemoteProcess runCommand(boolean inherit, String... cmd) throws IOException;
     public abstract RemotePort openPort(int localport) throws IOException;
}
