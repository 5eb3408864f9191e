package com.belraria.webos.tools.logger;

/**
 * Abstraction of a log entry from an entry in a system log, which should
 * describe all entry details.
 */
public interface LogEntry {

	/**
	 * Retrieve the time indicator for the log entry.
	 * 
	 * @return
	 * 			The time indicator for the log entry.
	 */
	Timestamp getTimestamp();

	/**
	 * Retrieve the hostname of the target machine from which the log entry
	 * was created.
	 * 
	 * @return
	 * 			The hostname or the target machine from which the log entry
	 * 			was created.
	 */
	String getMachine();

	/**
	 * Retrieve the process id for the process that generated the log entry.
	 * 
	 * @return
	 * 			The process id for the process that generated the log entry.
	 */
	long getProcessId();

	/**
	 * Retrieve the name of the process that generated the log entry.
	 * 
	 * @return
	 * 			The name of the process that generated the log entry.
	 */
	String getProcessName();

	/**
	 * Retrieve the type of log that generated the log entry.
	 * 
	 * @return
	 * 			The type of log that generated the log entry.
	 */
	String getType();

	/**
	 * Retrieve the level for this log entry.
	 * 
	 * @return
	 * 			The level for this log entry; or null if unable to determine.
	 */
	String getLevel();

	/**
	 * Retrieve the message for the log entry.
	 * 
	 * @return
	 * 			The message for the log entry.
	 */
	String getMessage();
}
