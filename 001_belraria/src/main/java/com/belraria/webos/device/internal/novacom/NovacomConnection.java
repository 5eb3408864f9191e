/*
 * Adapts a connected Novacom device to the DeviceConnection operations. Each call becomes a device
 * request, and the returned Novacom stream is wrapped in the matching local type:
 * NovacomInputStream for reads, NovacomOutputStream for writes, NovacomRemoteProcess for commands
 * and NovacomRemotePort for ports. A NovacomException is rethrown as an IOException carrying its
 * text. Version lookup comes from the superclass, which reads its data through readFile.
 */
package com.belraria.webos.device.internal.novacom;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovacomException;
import com.belraria.webos.device.RemotePort;
import com.belraria.webos.device.RemoteProcess;
import com.belraria.webos.device.internal.AbstractDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Device connection implementation.
 * 
 */
public class NovacomConnection extends AbstractDeviceConnection {

    private final INovacomDevice device;
    /**
     * Uses the same logger name as the superclass field it hides, so both refer to one Logger.
     */
    private final Logger logger = Logger.getLogger("com.belraria.webos.device");

    /**
     * Constructor.
     * @param device the connected Novacom device.
     */
    NovacomConnection(INovacomDevice device) {
        this.device = device;
    }


    @Override
    public void disconnect() throws IOException {
        // The device is closed first, and a NovacomException from killConnection afterwards is
        // swallowed.
        device.close();

        try {
            device.killConnection();
        }
        catch (NovacomException e) {
            // ignored: the device has already been closed
        }
    }

    @Override
    public RemoteProcess runCommand(boolean interactive, String... command) throws IOException {
        // At least one element is needed because the first one becomes the program name.
        if (command.length == 0) {
            throw new IOException("empty command");
        }

        String[] novacomCmd = getNovacomCommandLine(command);

        if (logger.isLoggable(Level.FINEST)) {
            StringBuilder buf = new StringBuilder();
            buf.append("novacom run ");
            for (String arg : novacomCmd) {
                buf.append(' ');
                buf.append(arg);
            }
            logger.finest(buf.toString());
        }

        // The first escaped element is the program and the rest are its arguments; {"ls", "my
        // dir"} becomes program "ls" with argument "my\ dir".
        String cmd = novacomCmd[0];
        String[] args = new String[novacomCmd.length - 1];
        System.arraycopy(novacomCmd, 1, args, 0, novacomCmd.length - 1);

        try {
            // The interactive flag passes through and decides whether closing the process sends
            // SIGINT.
            return new NovacomRemoteProcess(device.runProgram(cmd, args), interactive);
        }
        catch (NovacomException e) {
            throw new IOException("novacom error: " + e);
        }
    }

    private String[] getNovacomCommandLine(String... commands) {
        ArrayList<String> cmdLine = new ArrayList<String>();
        for (String commandPart : commands) {
            // The replacement string puts a backslash before each space, so "a b" becomes "a\ b";
            // other whitespace is left as it is.
            cmdLine.add(commandPart.replaceAll(" ", "\\\\ "));
        }

        return cmdLine.toArray(new String[cmdLine.size()]);
    }


    @Override
    public RemotePort openPort(int port) throws IOException {
        try {
            return new NovacomRemotePort(device.connectDevicePort(port));
        }
        catch (NovacomException e) {
            throw new IOException("novacom error: " + e);
        }
    }

    @Override
    public InputStream readFile(String path) throws IOException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("novacom get " + path);
        }

        try {
            // Passed as non-interactive, so closing the file stream sends no signal and only waits
            // and closes.
            return new NovacomInputStream(device.getFile(path), false);
        }
        catch (NovacomException e) {
            throw new IOException("novacom error: " + e);
        }
    }


    @Override
    public OutputStream writeFile(String path) throws IOException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("novacom put " + path);
        }

        try {
            // Passed false, as with reads.
            return new NovacomOutputStream(device.putFile(path), false);
        }
        catch (NovacomException e) {
            throw new IOException("novacom error: " + e);
        }
    }
}
