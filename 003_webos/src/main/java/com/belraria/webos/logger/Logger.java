/*
 * Command-line tool that works with an application's JavaScript log entries on a device reached
 * over novacom. It can print those entries once by running grep over the device syslog, or follow
 * them live with tail -f. It can also list installed apps, marking the running ones, or set the
 * system JS log level through luna-send. main parses options, rejects conflicting combinations,
 * connects, runs exactly one action and exits the JVM. Following shares the static loggingStream
 * with stopFollowing, which runs both in followLogs' finally block and from a shutdown hook, so
 * ending the tool also tears down the remote tail.
 */
package com.belraria.webos.logger;

import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovacomException;
import com.belraria.webos.tools.logger.Timestamp;
import com.belraria.webos.tools.VersionInfo;
import com.belraria.webos.util.AppManagerUtil;
import com.belraria.webos.util.AppManagerUtil.AppManagerException;
import com.belraria.webos.util.CmdLineUtil;
import com.belraria.webos.util.Logging;
import com.belraria.webos.util.LunaSendCommand;
import com.belraria.webos.util.LunaSendCommand.LunaSendException;
import com.belraria.webos.util.LunaSendCommand.LunaSendResponseHandler;
import com.belraria.webos.util.NovacomHelper;
import com.belraria.webos.util.NovacomHelper.NovacomHelperException;
import com.belraria.webos.util.NovacomHelper.NovacomOptions;
import com.belraria.webos.util.novacom.NovacomCommand;
import com.belraria.webos.util.novacom.NovacomCommand.NovacomCommandException;
import com.belraria.webos.util.novacom.NovacomCommand.NovacomStreamMonitor;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.IllegalOptionValueException;
import jargs.gnu.CmdLineParser.Option;
import jargs.gnu.CmdLineParser.OptionException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static: the class is an entry point plus helpers that share static state.
 */
public class Logger {

	/**
	 * Wraps app manager, novacom, luna-send and JSON failures so each action method throws a
	 * single type, which main logs, prints and turns into exit status 1.
	 */
	public static class LoggerException extends Exception {
		private static final long serialVersionUID = -6397812731338441924L;

		public LoggerException(String message) {
			super(message);
		}

		public LoggerException(Throwable t) {
			super(t);
		}
	}

	/**
	 * Prefix used for usage, error and message output; a palm.command system property replaces the
	 * default "logger".
	 */
	private final static String COMMAND = System.getProperty("palm.command", "logger");

	private static void usage() {
		CmdLineUtil.printUsage(COMMAND, Logger.class.getResourceAsStream("/com/belraria/webos/logger/Usage.txt"));
	}

	private static void error(String message, boolean showUsage) {
		CmdLineUtil.printError(COMMAND, message, showUsage);
	}

	private static void error(Throwable t, boolean showUsage) {
		CmdLineUtil.printError(COMMAND, t, showUsage);
	}

	private static void message(String message) {
		CmdLineUtil.printMessage(COMMAND, message);
	}

	/**
	 * Prints nothing when the build has no version string, yet main still exits 0 afterwards.
	 */
	private static void version() {
		String version = VersionInfo.BUILD_INFO.getVersionString();
		if (version != null)
			CmdLineUtil.printMessage(COMMAND, version);
	}

	private static NovacomHelper novacomHelper = new NovacomHelper();

	/**
	 * Created lazily by getDefaultDateFormat and reused for every printed entry; it has second
	 * resolution, and printLogEntry appends the microseconds itself.
	 */
	private static SimpleDateFormat dateFormat;

	public static SimpleDateFormat getDefaultDateFormat() {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getDefault());
		}
		return dateFormat;
	}

	/**
	 * Exit status is 0 for usage, help, version, device listing and success. It is 2 for option
	 * parsing errors, and 1 for conflicting arguments, bad app ids, connection failures and failed
	 * actions.
	 */
	public static void main(String[] args) {

		if (args.length == 0) {
			usage();
			System.exit(0);
		}

		//
		// Parse command line options
		//
		CmdLineParser parser = new CmdLineParser();
		Option helpOption = parser.addBooleanOption("help");
		Option versionOption = parser.addBooleanOption("version");
		Option listOption = parser.addBooleanOption('l', "list");
		Option followOption = parser.addBooleanOption('f', "follow");
		Option logLevelOption = parser.addStringOption("system-log-level");
		// Novacom and logging options are registered on the same parser, so one parse call handles
		// tool, device and logging flags together.
		novacomHelper.addNovacomOptions(parser);
		Logging.resetLogging();
		Option[] loggingOptions = Logging.addLoggingOptions(parser);
		try {
			parser.parse(args);
			Logging.parseLoggingOptions(parser, loggingOptions);
		} catch (OptionException e) {
			Logging.getLogger().log(Level.SEVERE, "error parsing command line options", e);
			error(e, true);
			System.exit(2);
		}

		if (Logging.getLogger().isLoggable(Level.CONFIG))
			Logging.getLogger().log(Level.CONFIG, VersionInfo.BUILD_INFO.getVersionString());

		boolean help = (Boolean) parser.getOptionValue(helpOption, Boolean.FALSE);
		if (help) {
			usage();
			System.exit(0);
		}

		boolean showVersion = (Boolean) parser.getOptionValue(versionOption, Boolean.FALSE);
		if (showVersion) {
			version();
			System.exit(0);
		}

		NovacomOptions options = null;
		try {
			options = novacomHelper.getNovacomOptions(parser);
			// Device listing is handled before any other option is examined, so it takes
			// precedence over app ids, --list and --follow.
			if (options.isListDevices()) {
				String[] devices = novacomHelper.listDevices(options);
				for (String d : devices)
					message(d);
				System.exit(0);
			}
		} catch (NovacomHelperException e) {
			Logging.getLogger().log(Level.SEVERE, "novacom exception", e);
			error(e, true);
			System.exit(2);
		}

		boolean listApps = (Boolean) parser.getOptionValue(listOption, Boolean.FALSE);
		boolean follow = (Boolean) parser.getOptionValue(followOption, Boolean.FALSE);
		// -1 means no level was requested; parseLogLevel also returns -1 for an unknown name,
		// which is reported as an illegal option value and exits 2.
		int systemLogLevel = -1;
		@SuppressWarnings("unchecked")
		Vector<String> logLevelValue = parser.getOptionValues(logLevelOption);
		if (logLevelValue.size() > 0) {
			// The option may appear only once; giving it twice exits 2 even if both values are
			// valid.
			if (logLevelValue.size() > 1) {
				Logging.getLogger().log(Level.SEVERE, "illegal arguments for " + logLevelOption.longForm());
				error("illegal arguments", true);
				System.exit(2);
			}
			String level = logLevelValue.get(0);
			systemLogLevel = parseLogLevel(level);
			if (systemLogLevel == -1) {
				Exception e = new IllegalOptionValueException(logLevelOption, level);
				Logging.getLogger().log(Level.SEVERE, "error parsing command line options", e);
				error(e, true);
				System.exit(2);
			}
		}

		// Remaining arguments are app ids with duplicates dropped in first-seen order, e.g. "a b
		// a" yields [a, b].
		ArrayList<String> appIds = new ArrayList<String>();
		String[] apps = parser.getRemainingArgs();
		for (String app : apps) {
			if (!appIds.contains(app))
				appIds.add(app);
		}

		// --list excludes app ids, and setting the system log level excludes --list, --follow and
		// app ids; either conflict exits 1 before connecting.
		if (listApps && (appIds.size() > 0)) {
			error("illegal arguments", true);
			System.exit(1);
		}
		if (systemLogLevel != -1 && (listApps || follow || appIds.size() > 0)) {
			error("illegal arguments", true);
			System.exit(1);
		}

		for (String appId : appIds) {
			// Package file names are rejected. The suggestion keeps the text before the file
			// name's first underscore, e.g. "com.example.app_1.0.0_all.ipk" suggests
			// "com.example.app".
			if (appId.toLowerCase().endsWith(".ipk")) {
				// The search for '_' starts after the last path separator, so a directory part is
				// kept in the suggestion, e.g. "pkgs/com.example.app_1.0.0_all.ipk" suggests
				// "pkgs/com.example.app" when '/' is the separator.
				int sep = appId.indexOf('_', appId.lastIndexOf(File.separatorChar) + 1);
				if (sep != -1) {
					String corrected = appId.substring(0, sep);
					error(appId + " is not a valid application id -- did you mean " + corrected + "?", false);
				} else
					error(appId + " is not a valid application id", false);
				System.exit(1);
			}
		}

		//
		// Make connection to device
		//
		INovacomDevice device = null;
		try {
			String deviceName = novacomHelper.getDeviceName(options);
			message("connecting to device " + deviceName);
			device = novacomHelper.connectDevice(options);
		} catch (NovacomHelperException e) {
			Logging.getLogger().log(Level.SEVERE, "novacom exception", e);
			error(e, false);
			System.exit(1);
		}

		// Setting the level happens right after connecting and always exits, so this path never
		// installs the shutdown hook.
		if (systemLogLevel != -1) {
			try {
				message("setting log level to " + getUserLogLevel(systemLogLevel));
				setSystemLogLevel(systemLogLevel, device);
				System.exit(0);
			} catch (LoggerException e) {
				Logging.getLogger().log(Level.SEVERE, "Logger exception", e);
				error(e, false);
				System.exit(1);
			}
			System.exit(0);
		}

		// Installed before getting, following or listing; stopFollowing returns at once while
		// loggingStream is null, so the hook does nothing for the non-follow actions.
		installShutdownHook();

		// Ids are handled in order, and the first failure exits 1 and skips the rest; with
		// --follow, the next id starts only after the previous tail ends.
		if (!appIds.isEmpty()) {
			for (String appId : appIds) {
				try {
					if (follow) {
						message("following logs for application " + appId);
						followLogs(device, appId);
					} else {
						message("retrieving logs for application " + appId);
						getLogs(device, appId);
					}
				} catch (LoggerException e) {
					Logging.getLogger().log(Level.SEVERE, "Logger exception", e);
					error(e, false);
					System.exit(1);
				}
			}
			System.exit(0);
		}

		// Reached only with no app ids; if --list is also absent (e.g. only -f was given), usage
		// is printed and the tool exits 0.
		if (listApps) {
			try {
				message("listing applications");
				listApps(device);
				System.exit(0);
			} catch (LoggerException e) {
				Logging.getLogger().log(Level.SEVERE, "Logger exception", e);
				error(e, false);
				System.exit(1);
			}
		}

		usage();
		System.exit(0);
	}

	/**
	 * Runs on JVM shutdown, including every System.exit in main, so a live tail is stopped however
	 * the tool ends.
	 */
	private static Thread shutdownThread = new Thread() {
		@Override
		public void run() {
			stopFollowing();
		}
	};

	/**
	 * Holds the running tail stream while followLogs reads it, and is null otherwise;
	 * stopFollowing resets it to null after closing.
	 */
	private static INovacomStream loggingStream = null;

	/**
	 * Passed to LunaSendCommand.run for each setloglevel attempt, including the single retry.
	 */
	private static final int LOGLEVEL_TIMEOUT = 30;

	/**
	 * Internal level codes: parseLogLevel maps user names to them, and getUserLogLevel and
	 * getLogCtldLevel map them back, differing only for the error level.
	 */
	private static final int LOG_LEVEL_ERROR = 0;
	private static final int LOG_LEVEL_WARNING = 1;
	private static final int LOG_LEVEL_INFO = 2;
	private static final int LOG_LEVEL_DEBUG = 3;

	private static void installShutdownHook() {
		Runtime.getRuntime().addShutdownHook(shutdownThread);
	}

	/**
	 * findApp is checked first, so an unknown id fails with "not found" instead of silently
	 * printing no entries.
	 */
	private static void getLogs(INovacomDevice device, String appId) throws LoggerException {
		try {
			JSONObject obj = AppManagerUtil.findApp(device, appId);
			if (obj == null)
				throw new LoggerException("application " + appId + " not found");
		} catch (AppManagerException e) {
			throw new LoggerException(e);
		}
		getLogs(device, appId, new JSLogCollector() {
			public void accept(JSLogEntry entry) {
				printLogEntry(entry);
			}
		});
	}

	/**
	 * Reads the whole syslog through grep on the device. Only LunaSysMgr lines are parsed into JS
	 * entries. Malformed lines are logged and skipped. A grep exit status above 1 becomes a
	 * LoggerException.
	 */
	private static void getLogs(INovacomDevice device, String appId, JSLogCollector collector) throws LoggerException {
		String cmd = "/bin/grep";
		ArrayList<String> args = new ArrayList<String>();
		// The id is given to grep as a pattern, so grep's own regex matching applies (e.g. '.'
		// matches any character); the exact-equality check in processLine discards the extra
		// matches.
		args.add(appId);
		args.add("/var/log/messages");
		final LogParser parser = new LogParser();
		parser.addParser("LunaSysMgr", new JSLogParser());
		// run feeds each output line of the device command to processLine and returns the
		// command's exit status.
		NovacomCommand command = new NovacomCommand(device, cmd, args.toArray(new String[args.size()]));
		try {
			int result = command.run(new NovacomStreamMonitor() {
				public void processLine(String line) {
					try {
						LogEntry entry = parser.parseLine(line);
						if (entry instanceof JSLogEntry) {
							JSLogEntry jsEntry = (JSLogEntry) entry;
							// grep matches the id anywhere in a line, so other apps' entries are
							// dropped here.
							if (jsEntry.getAppId().equals(appId)) {
								collector.accept(jsEntry);
							}
						}
					} catch (LogParserException e) {
						if (Logging.getLogger().isLoggable(Level.WARNING))
							Logging.getLogger().log(Level.WARNING, "malformed log entry: " + line, e);
					}
				}
			});
			// grep exits with 1 when no line matches, which is an empty log.
			if (result != 0 && result != 1)
				throw new LoggerException("error " + result);
		} catch (NovacomCommandException e) {
			throw new LoggerException(e);
		}
	}

	/**
	 * Checks the id by an exact match against every entry of listApps, instead of using findApp as
	 * getLogs does.
	 */
	private static void followLogs(INovacomDevice device, String appId) throws LoggerException {
		try {
			JSONArray apps = AppManagerUtil.listApps(device);
			boolean foundApp = false;
			for (int i = 0; i < apps.length(); i++) {
				JSONObject obj = (JSONObject) apps.get(i);
				String id = obj.getString("id");
				if (appId.equals(id)) {
					foundApp = true;
					break;
				}
			}
			if (!foundApp)
				throw new LoggerException("application " + appId + " not found");
		} catch (AppManagerException e) {
			throw new LoggerException(e);
		} catch (JSONException e) {
			throw new LoggerException(e);
		}

		followLogs(device, appId, new JSLogCollector() {
			public void accept(JSLogEntry entry) {
				printLogEntry(entry);
			}
		});
	}

	private static void followLogs(INovacomDevice device, String appId, JSLogCollector collector)
			throws LoggerException {

		ArrayList<String> args = new ArrayList<String>();
		// tail gets no pattern, so every syslog line is parsed locally and kept only when its app
		// id equals the requested one.
		String cmd = "/usr/bin/tail";
		args.add("-f");
		args.add("/var/log/messages");
		final LogParser parser = new LogParser();
		parser.addParser("LunaSysMgr", new JSLogParser());

		// The remote command line is built and logged only when FINEST is enabled.
		if (Logging.getLogger().isLoggable(Level.FINEST)) {
			StringBuilder buf = new StringBuilder();
			buf.append(cmd);
			for (String arg : args) {
				buf.append(' ');
				buf.append(arg);
			}
			Logging.getLogger().finest(buf.toString());
		}

		// Cleared first so that a shutdown hook firing while runProgram is still starting finds
		// nothing to stop.
		loggingStream = null;

		try {

			loggingStream = device.runProgram(cmd, args.toArray(new String[args.size()]));

			loggingStream.flush();

			String line;
			// Follows until readLine yields an empty string or the stream fails. A read failure is
			// absorbed, a failure to start tail is thrown, and the stream is stopped in finally.
			while ((line = loggingStream.readLine()).length() > 0) {
				try {
					LogEntry entry = parser.parseLine(line);
					if (entry instanceof JSLogEntry) {
						JSLogEntry jsEntry = (JSLogEntry) entry;
						if (jsEntry.getAppId().equals(appId)) {
							collector.accept(jsEntry);
						}
					}
				} catch (LogParserException e) {
					if (Logging.getLogger().isLoggable(Level.WARNING))
						Logging.getLogger().log(Level.WARNING, "malformed log entry: " + line, e);
				}
			}

		} catch (IOException e) {
			/* NOP */
		} catch (NovacomException e) {
			throw new LoggerException(e);
		} finally {

			stopFollowing();

		}
	}

	/**
	 * Output looks like "[stamp] type: message, file:line" when the line is positive and the file
	 * non-empty, otherwise without the location. MessageFormat formats the int with locale
	 * grouping, e.g. 1234 prints as "1,234" in an English locale.
	 */
	private static void printLogEntry(JSLogEntry entry) {
		Timestamp timestamp = entry.getTimestamp();
		// The fraction is zero-padded to six digits, e.g. getMicroSec() of 42 prints ".000042".
		String stamp = getDefaultDateFormat().format(timestamp.getTime()) + '.' + String.format("%06d", timestamp
				.getMicroSec());
		String file = entry.getJSFile();
		int line = entry.getJSLine();
		String type = entry.getJSMessageType();
		String message = entry.getJSMessage();
		String output;
		if (line > 0 && file != null && file.length() > 0) {
			output = MessageFormat.format("[{0}] {1}: {2}, {3}:{4}", stamp, type, message, file, line);
		} else {
			output = MessageFormat.format("[{0}] {1}: {2}", stamp, type, message);
		}
		System.out.println(output);
		// Flushed per entry so followed output appears as each line arrives.
		System.out.flush();
	}

	/**
	 * Can run twice, from followLogs' finally block and from the shutdown hook; the null check
	 * makes the second call a no-op.
	 */
	private static void stopFollowing() {

		Logging.getLogger().finest("stop following");

		if (loggingStream == null)
			return;

		try {
			// Each teardown step (signal 2, close input, close output, signal 9, close) has its
			// own catch, so one failing step never skips the later ones.
			loggingStream.sendSignal(2);
		} catch (Exception e) {
			/* NOP */
		}
		try {
			loggingStream.closeInput();
		} catch (Exception e) {
			/* NOP */
		}
		try {
			loggingStream.closeOutput();
		} catch (Exception e) {
			/* NOP */
		}
		try {
			loggingStream.sendSignal(9);
		} catch (Exception e) {
			/* NOP */
		}
		try {
			loggingStream.close();
		} catch (Exception e) {
			/* NOP */
		}

		loggingStream = null;
	}

	/**
	 * Prints one line per installed app as id, version and quoted title, prefixed "* " when the
	 * same id appears in the running list. Each app is checked against the whole running list.
	 */
	private static void listApps(INovacomDevice device) throws LoggerException {
		try {
			JSONArray apps = AppManagerUtil.listApps(device);
			JSONArray running = AppManagerUtil.listRunningApps(device);
			for (int i = 0; i < apps.length(); i++) {
				JSONObject obj = (JSONObject) apps.get(i);
				String title = obj.getString("title");
				String id = obj.getString("id");
				// A missing version is shown as "?" so every line keeps the same number of fields.
				String version = obj.optString("version", null);
				if (version == null)
					version = "?";
				boolean isRunning = false;
				for (int j = 0; j < running.length(); j++) {
					JSONObject runningApp = (JSONObject) running.get(j);
					String runningId = runningApp.getString("id");
					if (id.equals(runningId)) {
						isRunning = true;
						break;
					}
				}
				String prefix = "";
				if (isRunning)
					prefix = "* ";
				message(prefix + id + " " + version + " \"" + title + "\"");
			}
		} catch (AppManagerException e) {
			throw new LoggerException(e);
		} catch (JSONException e) {
			throw new LoggerException(e);
		}
	}

	/**
	 * Sets the LunaSysMgrJS context level through com.belraria.logctld. Success needs a run result of
	 * STATUS_SUCCESS, the value gotJSON returns, and then a reply whose returnValue is true.
	 */
	private static void setSystemLogLevel(int level, INovacomDevice device) throws LoggerException {
		// A one-element array lets the anonymous handler store the reply where the method can read
		// it after run returns.
		final JSONObject[] response = { null };
		LunaSendResponseHandler handler = new LunaSendResponseHandler() {
			@Override
			public int gotJSON(JSONObject data) throws JSONException {
				response[0] = data;
				setMessage("SUCCESS");
				return LunaSendResponseHandler.STATUS_SUCCESS;
			}
		};
		// The level is validated before any device command runs, so an unmapped code fails with
		// "invalid log level".
		String logLevel = getLogCtldLevel(level);
		if (logLevel == null)
			throw new LoggerException("invalid log level");
		JSONObject params = new JSONObject();
		try {
			params.put("context", "LunaSysMgrJS");
			params.put("level", logLevel);
		} catch (JSONException e) {
			throw new LoggerException(e);
		}
		LunaSendCommand command = new LunaSendCommand(device, new String[] { "-i" }, "com.belraria.logctld", "setloglevel",
				params);
		int result;
		try {
			result = command.run(handler, LOGLEVEL_TIMEOUT);
		} catch (LunaSendException e) {
			throw new LoggerException(e);
		}
		// The failure message comes from the handler when it has one, otherwise a generic
		// "luna-send failed".
		if (result != LunaSendResponseHandler.STATUS_SUCCESS) {
			String reason = handler.getMessage();
			if (reason != null)
				throw new LoggerException(reason);
			else
				throw new LoggerException("luna-send failed");
		}

		boolean returnValue = false;
		if (response[0] != null) {
			try {
				returnValue = response[0].getBoolean("returnValue");
			} catch (JSONException e) {
				throw new LoggerException(e);
			}
			if (!returnValue) {
				String errorText = response[0].optString("errorText");
				// When the reply says the service is not running (compared case-insensitively),
				// the method waits one second, clears the stored reply and runs the same command
				// once more. The retry's reply is not checked for this text again.
				if (errorText != null && errorText.equalsIgnoreCase("com.belraria.logctld is not running.")) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						/* NOP */
					}
					response[0] = null;
					try {
						result = command.run(handler, LOGLEVEL_TIMEOUT);
					} catch (LunaSendException e) {
						throw new LoggerException(e);
					}
					if (result != LunaSendResponseHandler.STATUS_SUCCESS) {
						String reason = handler.getMessage();
						if (reason != null)
							throw new LoggerException(reason);
						else
							throw new LoggerException("luna-send failed");
					}
					returnValue = false;
					if (response[0] != null) {
						try {
							returnValue = response[0].getBoolean("returnValue");
						} catch (JSONException e) {
							throw new LoggerException(e);
						}
					}
				}
			}
		}
		// A failure message is built as "errorCode: errorText" only when the reply carries both
		// fields; a missing reply or field gives "luna-send failed".
		if (!returnValue) {
			if (response[0] != null) {
				String errorCode = response[0].optString("errorCode", null);
				String errorText = response[0].optString("errorText", null);
				if (errorCode != null && errorText != null)
					throw new LoggerException(errorCode + ": " + errorText);
				else
					throw new LoggerException("luna-send failed");
			} else
				throw new LoggerException("luna-send failed");
		}
	}

	/**
	 * Case-insensitive and accepts the aliases "err" and "warn", e.g. "WARN" gives 1 and "fatal"
	 * gives -1.
	 */
	private static int parseLogLevel(String level) {
		level = level.toLowerCase();
		if (level.equals("error") || level.equals("err"))
			return LOG_LEVEL_ERROR;
		else if (level.equals("warning") || level.equals("warn"))
			return LOG_LEVEL_WARNING;
		else if (level.equals("info"))
			return LOG_LEVEL_INFO;
		else if (level.equals("debug"))
			return LOG_LEVEL_DEBUG;
		return -1;
	}

	/**
	 * Gives the name shown in the "setting log level to" message, or null for a code outside 0 to
	 * 3.
	 */
	private static String getUserLogLevel(int level) {
		switch (level) {
		case LOG_LEVEL_ERROR:
			return "error";
		case LOG_LEVEL_WARNING:
			return "warning";
		case LOG_LEVEL_INFO:
			return "info";
		case LOG_LEVEL_DEBUG:
			return "debug";
		}
		return null;
	}

	/**
	 * Gives the level string sent in the setloglevel parameters; the error level is sent as "err"
	 * while users see "error".
	 */
	private static String getLogCtldLevel(int level) {
		switch (level) {
		case LOG_LEVEL_ERROR:
			return "err";
		case LOG_LEVEL_WARNING:
			return "warning";
		case LOG_LEVEL_INFO:
			return "info";
		case LOG_LEVEL_DEBUG:
			return "debug";
		}
		return null;
	}

}
