package com.belraria.webos.tools.internal.logger;

import com.belraria.webos.tools.logger.LogEntry;

/**
 * The PdkLogParser parses messages from C++ stdout/stderr from a webOS device.
 */
public class PdkLogParser implements LogEntryParser {
    private String appId;

    /**
     * Constructs an instance of the <code>PdkLogParser</code> class.
     */
    public PdkLogParser() {
    }
    
    /**
     * Constructs an instance of the <code>PdkLogParser</code> class.
     * The appId argument is used to restrict log messages to those whose appId matches it.  If appId is null,
     * then messages from any app will be returned.
     * 
     * @param appId The id of the application whose messages will be returned.  If appId is null, then
     *        messages from all apps will be returned.
     */
    public PdkLogParser(String appId) {
        this.appId = appId;
    }

    /**
     * Returns a <code>PdkLogEntryImpl</code> object that represents the line, or null if the line does not represent
     * a PDK log entry.
     */
    public LogEntry parse(LogEntry entry) throws LogParserException {
        // Accepts any "user" entry not claimed by a parser registered earlier. The process name is
        // used as the app id.
        if (entry.getType().equals("user")) {
            // If the caller expects messages only from a certain app-id, then only
            // match the message if the process name matches the appId.
            if (appId != null) {
                // With a filter, only entries whose process name equals appId are accepted.
                if (!entry.getProcessName().equals(appId)) {
                    return null;
                }
                try {
                    return parsePdkLogMessage(entry, entry.getProcessName(), entry.getMessage());
                    
                } catch (LogParserException e) {
                    throw e;
                    
                } catch (Exception e) {
                    throw new LogParserException(e);
                }
                
            } else {
                try {
                    return parsePdkLogMessage(entry, entry.getProcessName(), entry.getMessage());
                    
                } catch (LogParserException e) {
                    throw e;
                    
                } catch (Exception e) {
                    throw new LogParserException(e);
                }
            }
        }
        return null;
    }

    private LogEntry parsePdkLogMessage(LogEntry entry, String appId, String appMessage) throws LogParserException {
        // Determine the level of message
        String level = entry.getLevel();
        // notice, info and debug map to "info"; warning stays "warning"; every other level,
        // including unknown ones, becomes "error".
        if (level.equals("notice") || level.equals("info") || level.equals("debug")) {
            level = "info";
        } else if (level.equals("warning")) {
            level = "warning";
        } else {
            level = "error";
        }
        
        // The message is passed through unchanged, with no prefix, file or line parsing.
        return new PdkLogEntryImpl(entry, appId, level, appMessage);
    }
}
