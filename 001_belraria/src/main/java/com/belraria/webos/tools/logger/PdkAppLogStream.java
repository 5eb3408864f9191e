package com.belraria.webos.tools.logger;

import java.io.IOException;

/**
 * Stream of PDK application debug log entries.
 */
public interface PdkAppLogStream {

	/**
	 * Read the next log entry from the stream.  This method will block until
	 * a log entry is returned, the end-of-stream is reached, or an exception
	 * is thrown.
	 * 
	 * @return
	 * 			The next log entry read from the stream, or null if there are
	 * 			no more entries in the stream (i.e., end-of-stream).
	 * 
	 * @throws IOException
	 * 			If an unrecoverable problem occurred while reading from the
	 * 			stream or processing the input from the stream; after this
	 * 			exception, the stream may be unopened.
	 */
	AppLogEntry readLogEntry() throws IOException;

	/**
	 * Close the app log stream, which will release any underlying resources.
	 * 
	 * <p>It is allowed to call this method more than once.
	 */
	void close();
}
