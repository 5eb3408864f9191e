package com.belraria.webos.tools.logger;

/**
 * Log entry for PDK applications.
 */
public interface PdkAppLogEntry extends LogEntry {

	/**
	 * Retrieve the id of the application that generated the log entry.
	 * 
	 * @return
	 * 			The id of the application that generated the log entry.
	 */
	String getAppId();

	/**
	 * Retrieve the message type for this log entry, if the log is JavaScript.
	 * 
	 * @return
	 * 			The message type for the log entry; or null if not a PDK
	 * 			JavaScript application log.
	 */
	String getJSMessageType();

	/**
	 * Retrieve the JavaScript log entry message.
	 * 
	 * @return
	 * 			The JavaScript log entry message.
	 */
	String getJSMessage();

	/**
	 * Retrieve the file name/URL associated with the log entry, if the log
	 * entry is for a PDK JavaScript application.
	 * 
	 * @return
	 * 			The file name/URL associated with the log entry; or
	 * 			<code>null</code> if not for a PDK JavaScript application.
	 */
	String getJSFile();

	/**
	 * Retrieve the line number associated with the log entry, if the log
	 * entry is for a PDK JavaScript application.
	 * 
	 * @return
	 * 			The line number associated with the log entry; or -1 if
	 * 			unavailable or not for a PDK JavaScript application.
	 */
	int getJSLine();
}
