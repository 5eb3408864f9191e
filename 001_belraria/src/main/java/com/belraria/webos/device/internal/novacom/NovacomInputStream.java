/*
 * Presents a Novacom stream as a buffered InputStream. ISAdapter turns the stream's single-byte
 * reads into an InputStream with end-of-stream and closed flags, and a BufferedInputStream around
 * it serves every public call. Closing runs the adapter's shutdown: SIGINT when interactive, then
 * a wait for the return code, then closing the Novacom stream. Each step logs its failure instead
 * of throwing.
 */
package com.belraria.webos.device.internal.novacom;

import com.belraria.novacom.INovacomStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Buffered input stream reading from a Novacom stream.
 * 
 */
public class NovacomInputStream extends InputStream {

    /**
     * Non-static so it can use the enclosing logger.
     */
    private class ISAdapter extends InputStream {

        private final INovacomStream stream;
        private final boolean interactive;
        /**
         * Latched at the first -1 so the Novacom stream is not read again after it ends.
         */
        private boolean eof;
        private boolean closed;

        public ISAdapter(INovacomStream novacomStream, boolean interactive) {
            this.stream = novacomStream;
            this.interactive = interactive;
        }

        @Override
        public int available() throws IOException {
            if (closed) {
                throw new IOException("stream closed");
            }
            // Always 0 while open, so the outer available() reports only bytes already held in the
            // buffer.
            return 0;
        }

        @Override
        public int read() throws IOException {
            if (eof || closed) {
                return -1;
            }

            // The default bulk read in InputStream loops over this method, so every byte the
            // buffer fills passes through here one at a time.
            int ch = stream.read();
            if (ch == -1) {
                eof = true;
            }
            return ch;
        }

        @Override
        public void close() throws IOException {
            // Repeated closes do nothing.
            if (!closed) {
                closed = true;

                if (interactive) {
                    try {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest("sending SIGINT");
                        }

                        // Sent before the wait so that waitForReturnCode follows the interrupt.
                        stream.sendSignal(2);
                    }
                    catch (IOException e) {
                        logger.warning("signal failed: " + e);
                    }
                }
                
                try {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("waiting for stream to return");
                    }

                    // The return code is only logged; no caller receives it.
                    int result = stream.waitForReturnCode();

                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("returned " + Integer.toString(result));
                    }
                }
                catch (IOException e) {
                    logger.warning("stream didn't return: " + e);
                }

                try {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("closing stream");
                    }

                    stream.close();
                }
                catch (IOException e) {
                    logger.warning("close failed: " + e);
                }
            }
        }
    };

    private final InputStream stream;
    private final Logger logger = Logger.getLogger("com.belraria.webos.device");

    /**
     * Constructor.
     * @param stream the Novacom stream to wrap.
     */
    public NovacomInputStream(INovacomStream stream, boolean interactive) {
        // The logger field is initialised before this body runs, so the adapter can log from its
        // first call.
        this.stream = new BufferedInputStream(new ISAdapter(stream, interactive));
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }

    @Override
    public int read(byte[] b) throws IOException {
        return stream.read(b);
    }

    @Override
    public long skip(long n) throws IOException {
        return stream.skip(n);
    }

    /**
     * BufferedInputStream supports mark and reset, so they work through this wrapper.
     */
    @Override
    public synchronized void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
    }

    @Override
    public void close() throws IOException {
        // Closing the buffer closes the adapter, which triggers its shutdown sequence.
        stream.close();
    }
}
