package com.belraria.webos.tools.logger;

import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.RemoteProcess;
import com.belraria.webos.tools.fileio.JSONInputStream;
import com.belraria.webos.tools.internal.logger.AppLogStreamImpl;
import com.belraria.webos.tools.servicemanager.ServiceManager;
import com.belraria.webos.util.ServiceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager to allow access to logs from the device and setting of the system
 * log level.
 */
public class LogManager {

	/**
	 * Logging level for log entries that should be written only for the most
	 * critical of events.
	 * 
	 * @see #setSystemLogLevel(String, int)
	 */
	public static final int LOG_LEVEL_ERROR = 0;

	/**
	 * Logging level for log entries that should be written as a warning about
	 * a potential problem that needs attention while the service continues to
	 * run.
	 * 
	 * @see #setSystemLogLevel(String, int)
	 */
	public static final int LOG_LEVEL_WARNING = 1;

	/**
	 * Logging level for log entries that should be written for information
	 * purposes that are not necessarily of interest for detailing the execution
	 * of the workflow.
	 * 
	 * @see #setSystemLogLevel(String, int)
	 */
	public static final int LOG_LEVEL_INFO = 2;

	/**
	 * Log control context keyword for the LunaSysMgrJS log.
	 * 
	 * @see #setSystemLogLevel(String, int)
	 */
	public static final String LOG_CONTEXT_LUNASYSMGRJS = "LunaSysMgrJS";

	/** Connection to the device against which to manage. */
	protected DeviceConnection connection;

	/**
	 * Create a <code>LogManager</code> using the given
	 * <code>DeviceConnection</code> for accessing the logs on the target
	 * device.
	 * 
	 * @param connection
	 * 			The connection to access logs on the device.
	 */
	public LogManager(DeviceConnection connection) {
		this.connection = connection;
	}

	/**
	 * Access the connection to the device.
	 * 
	 * @return
	 * 			The connection to the device.
	 */
	protected DeviceConnection getConnection() {
		return this.connection;
	}

	/**
	 * Set the logging level for the system.
	 * 
	 * @param context
	 * 			The context for the log level.
	 * @param level
	 * 			The log level to set.
	 * 
	 * @throws IOException
	 * 			If there was any problem setting the logging level for the
	 * 			system.
	 */
	public void setSystemLogLevel(String context, int level) throws IOException {
		int tries = 3; // try three times
		IOException ex = null;

		// The pre-decrement runs the body with tries at 2, 1 and 0, which makes three attempts. A
		// two-second pause follows every failure, including the last, so a total failure takes
		// about six seconds.
		while(--tries >= 0) {
			try {
				setSysLogLevel(context, level);
				return;
			} catch(IOException e) {
				ex = e;

				// when get an error, wait a few moments before trying again
				try {
					// An interrupt only cuts this pause short; the retries go on.
					Thread.sleep(2000);
				} catch(InterruptedException ignored) { }
			}
		}

		// ex is always set when the loop ends without returning. Only the last failure is
		// rethrown, and earlier ones are dropped.
		if(ex != null) {
			// highly improbable -- but just in case
			throw ex;
		}
	}

	/**
	 * Set the system log level for a specific logging context.
	 * 
	 * @param context
	 * 			The logging context for which to set the logging level.
	 * @param level
	 * 			The level to set for the logging context.
	 * 
	 * @throws IOException
	 * 			If unable to set the logging level for the context for any
	 * 			reason.
	 */
	private void setSysLogLevel(String context, int level) throws IOException {
		String logLevel = getLogCtldLevel(level);
		// An unknown level constant fails here. Because it is an IOException, setSystemLogLevel
		// still tries it three times with pauses.
		if(logLevel == null) throw new IOException("invalid log level");

		JSONObject params = new JSONObject();
		try {
			params.put("context", context);
			params.put("level", logLevel);
		} catch(JSONException e) {
			// shouldn't happen
			throw new IOException("JSON error: " + e);
		}

		// Only the first reply is read. The stream is closed in the finally block whether or not
		// the success check passes.
		JSONInputStream lsStream = new ServiceManager(getConnection())
			.lunaSend(new String[] { "-n", "1" }, "com.belraria.logctld", "setloglevel", params);

		try {
			JSONObject response = lsStream.readJSONObject();
			ServiceUtil.checkResponseSuccess(response);
		} catch(JSONException e) {
			throw new IOException("JSON error: " + e);
		} finally {
			lsStream.close();
		}
	}

	/**
	 * Get the <code>logctld</code> level for the generic <code>LOG_LEVEL_...
	 * </code> constant.
	 * 
	 * @param level
	 * 			The log level constant for which to return the level from
	 * 			<code>logctld</code>.
	 * 
	 * @return
	 * 			The log level used by <code>logctld</code> to represent the
	 * 			log level constant.
	 */
	private String getLogCtldLevel(int level) {
		// Only the three LOG_LEVEL constants map to logctld names. Any other int gives null.
		switch(level) {
			case LOG_LEVEL_ERROR:
				return "err";

			case LOG_LEVEL_WARNING:
				return "warning";

			case LOG_LEVEL_INFO:
				return "info";

			default:
				return null;
		}
	}

	/**
	 * Get a stream of log entries for the Luna application with the given id.
	 * 
	 * @param appId
	 * 			The id of the Luna application for which to retrieve log entries.
	 * @param tailing
	 * 			If <code>true</code>, the application log stream will tail the
	 * 			log, which means that the stream will not return end-of-file if
	 * 			there is not currently a new entry in the log.  If <code>false</code>,
	 * 			then the stream will end when there are no more entries in the
	 * 			log.
	 * 
	 * @return
	 * 			The <code>AppLogStream</code> for reading log entries for the
	 * 			Luna application.
	 * 
	 * @throws IOException
	 * 			If there was any issue creating the stream for the application
	 * 			log entries.
	 */
	public AppLogStream getLogs(String appId, boolean tailing) throws IOException {
		// determine a way to get the logs
		List<String> command = new ArrayList<String>();

		// When tailing, the whole of /var/log/messages is followed as it grows, with no filtering
		// by appId in the command.
		if(tailing) {
			// run a constantly tailing blocking read on the log file
			command.add("/usr/bin/tail");
			command.add("-f");
			command.add("/var/log/messages");
		} else {
			// only need the log messages for the appId
			command.add("/bin/grep");
			// appId is a grep pattern, so any line containing a match is returned, and dots in the
			// id match any character.
			command.add(appId);
			command.add("/var/log/messages");
		}

		RemoteProcess process = getConnection().runCommand(tailing, command.toArray(
			new String[command.size()]));

		return new AppLogStreamImpl(process.getInputStream(), appId);
	}
}
