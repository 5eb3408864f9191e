package com.belraria.webos.device.internal.ssh;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream reading the output of a local ssh process. Closing it before the end of the
 * output ends the process; either way the process is waited for.
 * 
 */
public class SshInputStream extends FilterInputStream {

    private final Process process;
    private boolean eof;
    private boolean closed;

    /**
     * Constructor.
     * @param process the local ssh process.
     * @param stream the output of the process.
     */
    public SshInputStream(Process process, InputStream stream) {
        super(stream);
        this.process = process;
    }

    @Override
    public int read() throws IOException {
        int ch = super.read();
        if (ch == -1) {
            eof = true;
        }
        return ch;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = super.read(b, off, len);
        if (count == -1) {
            eof = true;
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            if (!eof) {
                process.destroy();
            }
            super.close();
            try {
                process.waitFor();
            }
            catch (InterruptedException e) {
                throw new IOException(e.getMessage());
            }
        }
    }
}
