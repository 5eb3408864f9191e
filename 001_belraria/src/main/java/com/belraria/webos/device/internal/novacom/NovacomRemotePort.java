/*
 * Exposes a Novacom stream connected to a device port as a RemotePort. All input and output
 * streams handed out share the single Novacom stream and the port's flags. Closing either stream,
 * or reading to the end of the input, calls waitFor, which waits for the return code once, records
 * it and closes the Novacom stream. close() on the port skips the wait, records -1 and closes the
 * stream, and later waits return the recorded value.
 */
package com.belraria.webos.device.internal.novacom;

import com.belraria.novacom.INovacomStream;
import com.belraria.webos.device.RemotePort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NovacomRemotePort implements RemotePort {

    /**
     * Its flags are fields of the port, so every input stream from getInputStream shares one EOF
     * and closed state.
     */
    private class ISAdapter extends InputStream {

        public ISAdapter() {
        }

        @Override
        public int available() throws IOException {
            if (inputClosed) {
                throw new IOException("stream closed");
            }
            // Always 0 while open.
            return 0;
        }

        @Override
        public int read() throws IOException {
            if (inputEOF || inputClosed) {
                return -1;
            }

            int ch = stream.read();
            if (ch == -1) {
                inputEOF = true;
                // The wait and close run before -1 reaches the caller, so the caller sees end of
                // stream only after the port has finished.
                waitFor();
            }
            return ch;
        }

        @Override
        public void close() throws IOException {
            // Only sets the flag; the subclass built in getInputStream adds the wait.
            if (!inputClosed) {
                inputClosed = true;
            }
        }
    };

    private class OSAdapter extends OutputStream {

        public OSAdapter() {
        }

        @Override
        public void write(int b) throws IOException {
            if (outputClosed) {
                throw new IOException("stream closed");
            }

            stream.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (outputClosed) {
                throw new IOException("stream closed");
            }

            stream.write(b, off, len);
        }

        @Override
        public void write(byte[] b) throws IOException {
            if (outputClosed) {
                throw new IOException("stream closed");
            }

            stream.write(b);
        }

        @Override
        public void flush() throws IOException {
            if (outputClosed) {
                throw new IOException("stream closed");
            }

            stream.flush();
        }

        @Override
        public void close() throws IOException {
            if (!outputClosed) {
                outputClosed = true;

                // Only flushes; the Novacom stream is closed later by waitFor from the subclass
                // built in getOutputStream.
                try {
                    // Allow any pending flush to occur.
                    stream.flush();
                }
                catch (IOException e) {
                    logger.warning("stream flush error: " + e);
                }
            }
        }
    };

    private final INovacomStream stream;

    private boolean inputEOF;
    private boolean inputClosed;
    private boolean outputClosed;
    private boolean hasExited;
    private int exitValue;

    private final Logger logger = Logger.getLogger("com.belraria.webos.device");

    /**
     * Constructor.
     * @param stream the Novacom stream.
     */
    public NovacomRemotePort(INovacomStream stream) {
        this.stream = stream;
    }

    @Override
    public InputStream getInputStream() {
        // Each call builds a new adapter, but all of them share the port's state.
        return new ISAdapter() {
            @Override
            public void close() throws IOException {
                super.close();
                waitFor();
            }
        };
    }

    @Override
    public OutputStream getOutputStream() {
        return new OSAdapter() {
            @Override
            public void close() throws IOException {
                super.close();
                // Closing the output blocks until the return code arrives or the wait fails.
                waitFor();
            }
        };
    }

    /**
     * A failed wait records -1, and hasExited is still set, so later calls return -1 without
     * waiting again.
     */
    private int waitFor() throws IOException {
        if (hasExited) {
            return exitValue;
        }

        int result = -1;

        try {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("waiting for stream to return");
            }

            result = stream.waitForReturnCode();

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("returned " + Integer.toString(result));
            }
        }
        catch (IOException e) {
            logger.warning("stream didn't return: " + e);
        }

        exitValue = result;
        // Set before closing, so a failed close is only logged and the recorded value stands.
        hasExited = true;

        try {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("closing stream");
            }

            stream.close();
        }
        catch (IOException e) {
            logger.warning("close failed: " + e);
        }

        return exitValue;
    }

    @Override
    public void close() throws IOException {
        // Does nothing once waitFor has run; otherwise -1 is recorded without waiting.
        if (!hasExited) {
            hasExited = true;
            exitValue = -1;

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
}
