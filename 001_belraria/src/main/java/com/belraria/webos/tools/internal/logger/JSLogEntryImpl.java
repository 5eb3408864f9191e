package com.belraria.webos.tools.internal.logger;

import com.belraria.webos.tools.logger.AppLogEntry;
import com.belraria.webos.tools.logger.LogEntry;

/**
 * Represents an entry in a log generated from messages logged to PmLog in javascript by a webOS 
 * application.
 */
public class JSLogEntryImpl extends LogEntryImpl implements AppLogEntry {
    /**
     * These fields shadow the private level and message of LogEntryImpl. Those base fields still
     * hold the raw PmLog values, which equals() in the base class and toString() use.
     */
    private String appId;
    private String level;
    private String message;
    private String file;
    private int line;

    /**
     * Constructs an instance of the <code>JSLogEntryImpl</code> class.
     * 
     * @param entry The <code>LogEntry</code> upon which to base this entry.
     * @param appId The id of the application which logged the message.
     * @param level The level of the message: "info", "debug", "warning", and "error".
     * @param message The message that was logged.
     * @param file The source file of the log statement; the file is not guaranteed to exist. Will be
     *        null if the log message doesn't specify the source file.
     * @param line The line within the source file of the log statement. Will be 0 if the log message
     *        doesn't specify the line.
     */
    public JSLogEntryImpl(LogEntry entry, String appId, String level, String message, String file, int line) {
        super(entry);
        this.appId = appId;
        this.level = level;
        this.message = message;
        this.file = file;
        this.line = line;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Returns the log level, which is one of the following: info, error, warning, debug.
     */
    @Override
    public String getLevel() {
        // Returns the normalized JS level rather than the raw PmLog level stored in the base
        // class.
        return level;
    }

    /**
     * Returns the message that was logged.
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Returns the source file of the log statement. This file is not guaranteed to exist. Will
     * be null if the log message doesn't specify the source file.
     */
    public String getFile() {
        return file;
    }

    /**
     * Returns the line within the source file of the log statement. Will be 0 if the log message
     * doesn't specify the line.
     */
    public int getLine() {
        // 0 means the message carried no line number, or the source was a palmInitFramework file.
        return line;
    }

    // Object ---------------------------------------------------------------------------------

    /**
     * Indicates whether some other object is equal to this one.
     */
    @Override
    public boolean equals(Object obj) {
        // Comparing against a plain LogEntryImpl, or a PdkLogEntryImpl, falls back to the base
        // comparison. A JS entry can therefore equal another entry type whose PmLog fields match.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof JSLogEntryImpl)) {
            if (obj instanceof LogEntryImpl) {
                return super.equals(obj);
            }
            return false;
        }

        JSLogEntryImpl other = (JSLogEntryImpl) obj;
        // The base fields are compared first, then the JS-specific ones.
        if (!super.equals(obj)) {
            return false;
        }
        if (!nullEquals(appId, other.appId)) {
            return false;
        }
        if (!nullEquals(file, other.file)) {
            return false;
        }
        if (line != other.line) {
            return false;
        }
        if (!nullEquals(level, other.level)) {
            return false;
        }
        if (!nullEquals(message, other.message)) {
            return false;
        }

        return true;
    }
}
