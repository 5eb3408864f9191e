package com.belraria.webos.tools.internal.logger;

import com.belraria.webos.tools.logger.AppLogEntry;
import com.belraria.webos.tools.logger.LogEntry;

/**
 * Represents an entry in a log generated from messages logged to PmLog in C++ by a webOS 
 * application.
 */
public class PdkLogEntryImpl extends LogEntryImpl implements AppLogEntry {
    /**
     * Shadows the base level and message. The base fields keep the raw PmLog values, which the
     * base equals() and toString() use.
     */
    private String appId;
    private String level;
    private String message;

    
    /**
     * Constructs an instance of the <code>PdkLogEntryImpl</code> class.
     * 
     * @param entry The <code>LogEntry</code> upon which to base this <code>PdkLogEntryImpl</code>.
     * @param appId The id of the application which logged the message.
     * @param level The level of the message: "info", "warning", and "error".
     * @param message The message that was logged.
     */
    public PdkLogEntryImpl(LogEntry entry, String appId, String level, String message) {
        // Levels are reduced to "info", "warning" or "error" by PdkLogParser before construction.
        super(entry);
        this.appId = appId;
        this.level = level;
        this.message = message;
    }
    
    public String getAppId() {
        return appId;
    }

    /**
     * Returns the log level, which is one of the following: info, error, warning.
     */
    @Override
    public String getLevel() {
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
     * Returns the source file of the log statement. Always null, since PDK log messages
     * don't specify the source file.
     */
    public String getFile() {
        return null;
    }

    /**
     * Returns the line within the source file of the log statement. Always 0, since PDK log
     * messages don't specify the line.
     */
    public int getLine() {
        return 0;
    }
    
    // Object ---------------------------------------------------------------------------------
    
    /**
     * Indicates whether some other object is equal to this one.
     */
    @Override
    public boolean equals(Object obj) {
        // Comparing against a plain LogEntryImpl, or a JSLogEntryImpl, uses only the base PmLog
        // fields. Two Pdk entries must also match app id, level and message.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PdkLogEntryImpl)) {
            if (obj instanceof LogEntryImpl) {
                return super.equals(obj);
            }
            return false;
        }

        PdkLogEntryImpl other = (PdkLogEntryImpl)obj;
        if (!super.equals(obj)) {
            return false;
        }
        if (!nullEquals(appId, other.appId)) {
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
