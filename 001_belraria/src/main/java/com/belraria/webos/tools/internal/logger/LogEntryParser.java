package com.belraria.webos.tools.internal.logger;

import com.belraria.webos.tools.logger.LogEntry;

/**
 * LogEntryParsers parse PmLog messages and return <code>LogEntry</code> instances.  The 
 * <code>LogParser</code> class manages a list of registered parsers. 
 */
public interface LogEntryParser {
    
    /**
     * Returns a <code>LogEntry</code> object if the entry is applicable, or null if the
     * entry does not represent this kind of log entry.
     */
    public LogEntry parse(LogEntry parsedLine) throws LogParserException;

}
