/*
 * Runs commands and moves files on a device by starting the local ssh and scp programs as child
 * processes, always logging in as root at the stored host and port. runCommand and readFile both
 * build their argument list through getSshCommandLine, merge stderr into stdout and wrap the
 * started process; readFile simply runs cat on the remote path. writeFile buffers the bytes in a
 * local temp file and copies it over with scp only when the stream is closed, so the remote file
 * changes only after close. disconnect does nothing because each call starts and owns its own
 * process.
 */
package com.belraria.webos.device.internal.ssh;

import com.belraria.webos.device.RemotePort;
import com.belraria.webos.device.RemoteProcess;
import com.belraria.webos.device.internal.AbstractDeviceConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SshConnection extends AbstractDeviceConnection
{
    private static final String SSH_COMMAND = "/usr/bin/ssh";
    private static final String SCP_COMMAND = "/usr/bin/scp";

    private final String host;
    private final int port;
    private final Logger logger;

	public SshConnection(String host, int port) {
		this.logger = Logger.getLogger("com.belraria.webos.device");
		this.host = host;
		this.port = port;
	}

	@Override
	public void disconnect() throws IOException {
	}

	@Override
    public RemotePort openPort(int port) throws IOException
    {
	    // Port forwarding is not supported over ssh.
	    return null;
    }

	@Override
    public RemoteProcess runCommand(boolean interactive, String... command)
            throws IOException
    {
        // Without a command word ssh would open a login session instead of running a command.
        if (command.length == 0)
            throw new IOException("empty command");

        String[] sshCmd = getSshCommandLine(command);

        // The joined command line is built only when FINEST logging is enabled, so normal runs
        // skip the string work.
        if (logger.isLoggable(Level.FINEST)) {
            StringBuilder buf = new StringBuilder();
            for (String arg : sshCmd) {
                buf.append(arg).append(' ');
            }

            logger.finest(buf.toString());
        }

		ProcessBuilder processBuilder = new ProcessBuilder(sshCmd);
		// With stderr merged, the single output stream of the returned process also carries ssh's
		// own error text.
		processBuilder.redirectErrorStream(true);

        final Process process = processBuilder.start();
        return new SshRemoteProcess(process, interactive);
    }

	@Override
    public InputStream readFile(String path) throws IOException
    {
        String[] sshCmd = getSshCommandLine("/bin/cat", path);

        if (logger.isLoggable(Level.FINEST)) {
            StringBuilder buf = new StringBuilder();
            for (String arg : sshCmd) {
                buf.append(arg).append(' ');
            }

            logger.finest(buf.toString());
        }

        ProcessBuilder processBuilder = new ProcessBuilder(sshCmd);
        // Because stderr is merged here too, an ssh failure or cat's error message arrives inside
        // the returned stream mixed with, or instead of, the file contents.
        processBuilder.redirectErrorStream(true);

        final Process process = processBuilder.start();
        return new SshInputStream(process, process.getInputStream());
    }

	@Override
    public OutputStream writeFile(final String path) throws IOException
    {
        // deleteOnExit removes the buffer file even if the caller never closes the stream.
        final File tmpFile = File.createTempFile("scp", null);
        tmpFile.deleteOnExit();

        return new FileOutputStream(tmpFile) {
            @Override
            public void close() throws IOException {
                try {
                    // A failure to close the local file is ignored so the copy to the device is
                    // still attempted.
                    super.close();
                } catch (IOException e) {
                }

                try {
                    // copyToDevice blocks until scp exits; any nonzero exit status becomes an
                    // IOException, and the temp file is deleted in either case.
                    int result = copyToDevice(tmpFile, path);
                    if (result != 0) {
                        throw new IOException("write failed:" + result);
                    }
                } finally {
                    tmpFile.delete();
                }
            }
        };
    };

    /**
     * Runs scp and waits for it, returning its exit status, where 0 means success; the port flag
     * is an upper-case -P for scp, unlike the lower-case -p used for ssh.
     */
    private int copyToDevice(final File src, final String destPath)
            throws IOException
    {
        ArrayList<String> cmdLine = new ArrayList<String>();
        cmdLine.add(SCP_COMMAND);
        // The SFTP protocol takes the destination path as it is, with no remote shell to read it.
        cmdLine.add("-s");
        cmdLine.add("-P");
        cmdLine.add(String.valueOf(port));

        // Construct the last part of scp command. Each path is one argument, so neither is quoted.
        cmdLine.add(src.getAbsolutePath());
        cmdLine.add("root@" + host + ":" + destPath);

        if (logger.isLoggable(Level.FINEST)) {
            StringBuilder buf = new StringBuilder();
            for (String arg : cmdLine) {
                buf.append(arg).append(' ');
            }

            logger.finest(buf.toString());
        }

        ProcessBuilder processBuilder = new ProcessBuilder(cmdLine);
        processBuilder.redirectErrorStream(true);

        final Process process = processBuilder.start();

        try {
            return process.waitFor();
        }
        catch (InterruptedException e) {
            // Only the interruption's message is carried over into the IOException.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Builds "ssh -p port root@host" followed by the command words. Each word is quoted because
     * the remote shell re-splits the joined words.
     */
    private String[] getSshCommandLine(String ... commands)
    {
        ArrayList<String> cmdLine = new ArrayList<String>();
        cmdLine.add(SSH_COMMAND);

        cmdLine.add("-p");
        cmdLine.add(String.valueOf(port));
        cmdLine.add("root@" + host);

        for (String arg : commands) {
            // Single quotes keep every character as it is; each ' becomes '\''. For example, it's
            // becomes 'it'\''s'.
            arg = "'" + arg.replace("'", "'\\''") + "'";
            cmdLine.add(arg);
        }

        // Example: with host h and port 22, the call getSshCommandLine("/bin/cat", "/tmp/a b")
        // gives ssh -p 22 root@h '/bin/cat' '/tmp/a b', so the space stays inside one remote
        // argument.
        return cmdLine.toArray(new String[cmdLine.size()]);
    }
}
