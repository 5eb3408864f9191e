/*
 * Adapts a Novacom stream to OutputStream. Writes and flushes pass straight through until close,
 * and after close they throw. close runs its shutdown once, in order: flush and close the output
 * side, send signal 2 for interactive sessions, wait for the remote return code, then close the
 * stream. Each step's IOException is logged as a warning instead of thrown, so a failing step
 * never stops the later ones and close itself does not throw from them.
 */
package com.belraria.webos.device.internal.novacom;

import com.belraria.novacom.INovacomStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Output stream writing to a Novacom stream.
 * 
 */
public class NovacomOutputStream extends OutputStream {

    private final INovacomStream stream;
    /**
     * When true, close sends signal 2 after closing output and before waiting for the return code.
     */
    private final boolean interactive;
    /**
     * Set at the start of close; it makes later writes and flushes throw and a second close do
     * nothing.
     */
    private boolean closed;
    private final Logger logger = Logger.getLogger("com.belraria.webos.device");

    /**
     * Constructor.
     * @param stream the Novacom stream to wrap.
     */
    public NovacomOutputStream(INovacomStream stream, boolean interactive) {
        this.stream = stream;
        this.interactive = interactive;
    }

    @Override
    public void write(int b) throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
        stream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
        stream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        if (closed) {
            throw new IOException("stream closed");
        }
        stream.flush();
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            // Set before any step runs, so a close that fails part-way is never repeated.
            closed = true;

            // The data ends before the return code is awaited. Each step is tried on its own and
            // failures are only logged, so the stream is always closed.
            try {
                stream.flush();
                stream.closeOutput();
            }
            catch (IOException e) {
                logger.warning("close output failed: " + e);
            }

            if (interactive) {
                try {
                    stream.sendSignal(2);
                }
                catch (IOException e) {
                    logger.warning("signal failed: " + e);
                }
            }

            try {
                // The return code is only logged, at FINEST; it is not returned to callers.
                int result = stream.waitForReturnCode();

                // Skips building the message when FINEST logging is off.
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("returned " + Integer.toString(result));
                }
            }
            catch (IOException e) {
                logger.warning("stream didn't return: " + e);
            }

            try {
                stream.close();
            }
            catch (IOException e) {
                logger.warning("close failed: " + e);
            }
        }
    }
}
