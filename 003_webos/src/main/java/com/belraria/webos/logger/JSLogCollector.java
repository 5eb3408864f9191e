package com.belraria.webos.logger;

/**
 * Interface for a class that accepts log records.
 */
public interface JSLogCollector {
	/**
	 * Accept a newly received log record.
	 * @param entry the log entry
	 */
	void accept(JSLogEntry entry);
}
