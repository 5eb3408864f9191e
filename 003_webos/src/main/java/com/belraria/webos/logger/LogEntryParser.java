package com.belraria.webos.logger;

/**
 * Interface implemented by classes that parse log entries.
 */
public interface LogEntryParser {
	/**
	 * Parse a log entry.
	 * @param entry the entry
	 * @return log entry
	 * @throws LogParserException if there is a parsing error
	 */
	LogEntry parse(LogEntry entry) throws LogParserException;
}
