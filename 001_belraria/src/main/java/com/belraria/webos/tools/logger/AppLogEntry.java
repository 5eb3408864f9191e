package com.belraria.webos.tools.logger;

/**
 * General log entry for Luna applications.
 */
public interface AppLogEntry {

	/**
	 * Retrieve the time indicator for the log entry.
	 * 
	 * @return
	 * 			The time indicator for the log entry.
	 */
	Timestamp getTimestamp();

	/**
	 * Retrieve the id of the application that generated the log entry if it
	 * could be determined.
	 * 
	 * @return
	 * 			The id of the application that generated the log entry, or
	 * 			null if unable to determine.
	 */
	String getAppId();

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

	/**
	 * Retrieve the file/URL associated with the log entry if it could be
	 * determined -- mostly used by a PDK JavaScript log.
	 * 
	 * @return
	 * 			The file associated with the log entry; or null if not
	 * 			available or not a PDK JavaScript log.
	 */
	String getFile();

	/**
	 * Retrieve the line number associated with the log entry, if the log
	 * entry is for a PDK JavaScript application.
	 * 
	 * @return
	 * 			The line number associated with the log entry; or -1 if
	 * 			unavailable or not for a PDK JavaScript application.
	 */
	int getLine();
}
