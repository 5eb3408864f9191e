package com.belraria.webos.tools.internal.logger;

import com.belraria.webos.tools.logger.AppLogEntry;
import com.belraria.webos.tools.logger.AppLogStream;
import com.belraria.webos.tools.logger.LogEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the <code>AppLogStream</code> class to read lines from an InputStream which 
 * is assumed to be a log from a webOS device or emulator.
 */
public class AppLogStreamImpl implements AppLogStream {
    // Instance variables --------------------------------------------------------------------
    
    protected InputStream input;
    /**
     * A null appId disables filtering, so entries from every app are returned.
     */
    protected String appId;
    protected LogParser parser;
    /**
     * eof is set once the input reports end of stream; closed is set only by close(). Either one
     * makes readLogEntry return null.
     */
    protected boolean eof;
    protected boolean closed;
    
    private final Logger logger = Logger.getLogger("com.belraria.webos.tools");

    // Public methods --------------------------------------------------------------------

    /**
     * Constructs an instance of <code>AppLogStreamImpl</code> which uses the specified input 
     * stream.  This constructor will register the <code>JSLogParser</code> and 
     * <code>PdkLogParser</code> parsers with the internal <code>LogParser</code> to 
     * parse messages for the specified appId.  If appId is null, then messages from any 
     * application will be returned.
     * 
     * @param input  The stream to read.
     * @param appId The id of the app whose log messages will be returned.  If null, then 
     *        all log messages will be returned.
     * @throws IOException If an I/O exception occurs.
     */
    public AppLogStreamImpl(InputStream input, String appId) throws IOException {
        this.input = input;
        this.appId = appId;

        // Instantiate the LogParser, registering the basic parsers
        this.parser = new LogParser();
        // Registration order matters because the first parser to return non-null wins. With no
        // appId, PdkLogParser accepts any "user" line, so it must come after JSLogParser or it
        // would take LunaSysMgr JS lines too.
        parser.addParser(new JSLogParser(appId));
        parser.addParser(new PdkLogParser(appId));
    }
    
    // LogStream methods -------------------------------------------------------------------
    
    /**
     * Returns the next <code>LogEntry</code> read from the underlying stream.  This method
     * will wait for a line to become available from the stream, parse the line into a log
     * entry and return it.
     * 
     * @return The next <code>LogEntry</code> read from the underlying stream. Will return 
     *         null if the end of the stream has been reached.
     * @throws IOException If an I/O exception occurs.
     */
    public AppLogEntry readLogEntry() throws IOException {
        if (eof || closed) {
            return null;
        }
            
        // The bytes of each line are decoded as UTF-8.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int ch;
        for (;;) {
            // Blocks until a byte, end of stream or an I/O error arrives.
            ch = input.read();
            if (ch == '\n') {
                String line = buf.toString(StandardCharsets.UTF_8);
                buf.reset();
                AppLogEntry entry = processLine(line);

                if (entry != null) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, line);
                    }
                    return entry;

                } else {
                    // Lines that are blank, unparsed or from another app are skipped, so one call
                    // may consume many lines before returning.
                    continue;
                }

            } else if (ch != -1) {
                buf.write(ch);

            } else {
                break;  // EOF
            }
        }

        // From here on, every call returns null without reading.
        eof = true;

        // A final line with no trailing newline is still parsed. If it yields nothing, null is
        // returned even though data was read.
        if (buf.size() > 0) {
            String line = buf.toString(StandardCharsets.UTF_8);
            buf.reset();
            AppLogEntry entry = processLine(line);

            if (entry != null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, line);
                }
                return entry;

            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Releases the resources used by this <code>LogStream</code>. Calling this method
     * immediately forces new requests to <code>readLogEntry</code> to return null.
     */
    public void close() {
        // Repeated calls close the stream only once. An IOException from closing is ignored.
        if (!closed) {
            closed = true;

            try {
                input.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }
    
    // Protected methods --------------------------------------------------------------------
    
    protected AppLogEntry processLine(String line) throws IOException {
        // Trim surrounding whitespace, including a trailing '\r'
        String newLine = line.trim();
        // After trimming, whitespace-only lines produce no entry.
        if (newLine.length() == 0) {
            return null;
        }
        
        LogEntry entry;
        try {
            entry = parser.parseLine(newLine);
        } catch (LogParserException e) {
            // Only the parser exception's text is kept in the IOException message; it is not
            // attached as the cause.
            throw new IOException("log parser error: " + e);
        }
        if (entry != null) {
            return processEntry(entry);
        } else {
            return null;
        }
    }
    
    /**
     * Keeps only app entries matching appId. A plain LogEntryImpl, which the parser returns when
     * no registered parser matched, is always dropped.
     */
    protected AppLogEntry processEntry(LogEntry entry) {
        if (entry instanceof AppLogEntry) {
            AppLogEntry appEntry = (AppLogEntry)entry;
            
            if (appId == null || appEntry.getAppId().equals(appId)) {
                return appEntry;
            }
        }
        return null;
    }
}
