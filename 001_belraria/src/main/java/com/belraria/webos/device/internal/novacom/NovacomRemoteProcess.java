/*
 * Runs a remote program over a Novacom stream and exposes it as a RemoteProcess. The input and
 * output adapters share the process's flags and the one Novacom stream. Closing either stream,
 * calling waitFor, or reaching the end of input when not interactive all end in waitFor, which
 * waits once for the return code, records it and closes the stream. In interactive mode, closing a
 * stream or calling destroy first sends signal 2, logged as SIGINT, at most once, as tracked by
 * sigIntSent. destroy records -1 without waiting, and exitValue throws until some path has
 * recorded a value.
 */
package com.belraria.webos.device.internal.novacom;

import com.belraria.novacom.INovacomStream;
import com.belraria.webos.device.RemoteProcess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper for a process on a remote device.
 * 
 */
public class NovacomRemoteProcess implements RemoteProcess {

    /**
     * Its flags live in the process object, so every stream from getInputStream shares them.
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
                // In interactive mode the end of input does not wait; the return code is only
                // collected when a stream is closed or waitFor is called.
                if (!interactive) {
                    waitFor();
                }
            }
            return ch;
        }

        @Override
        public void close() throws IOException {
            // Only sets the flag; the subclass built in getInputStream adds the signal and the
            // wait.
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

                // Only flushes; the subclass built in getOutputStream sends the signal and waits.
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
    /**
     * Decides both whether closing sends SIGINT and whether the end of input triggers the wait.
     */
    private final boolean interactive;

    /**
     * Shared by both streams and destroy, so the signal goes out at most once per process.
     */
    private boolean sigIntSent;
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
    public NovacomRemoteProcess(INovacomStream stream, boolean interactive) {
        this.stream = stream;
        this.interactive = interactive;
    }

    @Override
    public InputStream getInputStream() {
        return new ISAdapter() {
            @Override
            public void close() throws IOException {
                // The signal goes out before the wait; a failed send is logged and the wait still
                // runs.
                if (interactive && !sigIntSent) {
                    sigIntSent = true;

                    try {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest("sending SIGINT");
                        }

                        stream.sendSignal(2);
                    }
                    catch (IOException e) {
                        logger.warning("signal failed: " + e);
                    }
                }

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
                // In interactive mode, closing the output also interrupts the program instead of
                // only ending its input.
                if (interactive && !sigIntSent) {
                    sigIntSent = true;

                    try {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest("sending SIGINT");
                        }

                        stream.sendSignal(2);
                    }
                    catch (IOException e) {
                        logger.warning("signal failed: " + e);
                    }
                }

                super.close();
                waitFor();
            }
        };
    }

    @Override
    public int waitFor() throws IOException {
        if (hasExited) {
            return exitValue;
        }

        // Stays -1 if waitForReturnCode throws; that -1 is then recorded, so later calls return it
        // without waiting again.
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
        // Recorded before the close, so a failed close only logs and does not change the result.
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
    public void destroy() {
        // Does nothing once waitFor has recorded a code, so no signal is sent and no second close
        // happens.
        if (!hasExited) {
            hasExited = true;
            // Recorded without waiting, so after destroy both waitFor and exitValue return -1.
            exitValue = -1;

            if (interactive && !sigIntSent) {
                sigIntSent = true;

                try {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("sending SIGINT");
                    }

                    stream.sendSignal(2);
                }
                catch (IOException e) {
                    logger.warning("signal failed: " + e);
                }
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

    @Override
    public int exitValue() throws IOException {
        // Never blocks: it returns only a value already recorded by waitFor or destroy.
        if (hasExited) {
            return exitValue;
        }

        throw new IOException("process still running");
    }
}
