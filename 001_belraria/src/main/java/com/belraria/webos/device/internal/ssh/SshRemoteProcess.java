package com.belraria.webos.device.internal.ssh;

import com.belraria.webos.device.RemoteProcess;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper for a process on a remote device, run by a local ssh process.
 * 
 */
public class SshRemoteProcess implements RemoteProcess {

    private final Process process;
    private final boolean interactive;
    private boolean hasExited;
    private int exitValue;

    /**
     * Constructor.
     * @param process the local ssh process.
     */
    public SshRemoteProcess(Process process, boolean interactive) {
        this.process = process;
        this.interactive = interactive;
    }

    @Override
    public InputStream getInputStream() {
        return new FilterInputStream(process.getInputStream()) {
            @Override
            public void close() throws IOException {
                // Closing the output of an interactive process ends it; otherwise the process is
                // waited for.
                if (interactive) {
                    destroy();
                }
                super.close();
                waitFor();
            }
        };
    }

    @Override
    public OutputStream getOutputStream() {
        return new FilterOutputStream(process.getOutputStream()) {
            @Override
            public void close() throws IOException {
                super.close();
                if (interactive) {
                    destroy();
                }
                waitFor();
            }
        };
    }

    /**
     * Runs at most once. Returns -1 if the wait was interrupted or the process was destroyed.
     */
    @Override
    public int waitFor() throws IOException {
        if (!hasExited) {
            try {
                exitValue = process.waitFor();
            }
            catch (InterruptedException e) {
                exitValue = -1;
            }
            hasExited = true;
        }
        return exitValue;
    }

    @Override
    public void destroy() {
        if (!hasExited) {
            hasExited = true;
            exitValue = -1;
            process.destroy();
        }
    }

    @Override
    public int exitValue() throws IOException {
        if (hasExited) {
            return exitValue;
        }

        throw new IOException("process still running");
    }
}
