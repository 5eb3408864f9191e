/*
 * Turns a raw log entry from the JavaScript system manager into a JSLogEntry. parse matches the
 * "{LunaSysMgrJS}" prefix to get the app id and the rest of the text, then parseJSMessage tries
 * three message shapes, maps the syslog level to a message type and trims the file path. A
 * non-matching line yields null, so LogParser.parseComponents keeps the original entry. Each
 * instance reuses its own matchers, resetting them on every call.
 */
package com.belraria.webos.logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parser for JavaScript log lines.
 */
public class JSLogParser implements LogEntryParser {
	
	// It is safe to share these
	private static final String LUNASYSMGRJS_REGEX0 = "^\\{LunaSysMgrJS\\}:{0,1}\\s*(\\S+):\\s+(.*)";
	private static final String LUNASYSMGRJS_REGEX1 = "^(Warning|Info|Error|Debug):\\s+(.*)\\s*,\\s+file://(.*):(\\d+)";
	private static final String LUNASYSMGRJS_REGEX2 = "^(.*)\\s*,\\s+file://(.*):(\\d+)";
	/**
	 * Covers messages with a line number but no file, e.g. "oops, :7" gives message "oops" and
	 * line "7".
	 */
	private static final String LUNASYSMGRJS_REGEX3 = "^(.*)\\s*,\\s+:(\\d+)";

	// It is safe to share these
	private static final Pattern LUNASYSMGRJS_PATTERN0 = Pattern.compile(LUNASYSMGRJS_REGEX0);
	private static final Pattern LUNASYSMGRJS_PATTERN1 = Pattern.compile(LUNASYSMGRJS_REGEX1);
	private static final Pattern LUNASYSMGRJS_PATTERN2 = Pattern.compile(LUNASYSMGRJS_REGEX2);
	private static final Pattern LUNASYSMGRJS_PATTERN3 = Pattern.compile(LUNASYSMGRJS_REGEX3);

	private final Matcher jsMatcher0 = LUNASYSMGRJS_PATTERN0.matcher("");
	private final Matcher jsMatcher1 = LUNASYSMGRJS_PATTERN1.matcher("");
	private final Matcher jsMatcher2 = LUNASYSMGRJS_PATTERN2.matcher("");
	private final Matcher jsMatcher3 = LUNASYSMGRJS_PATTERN3.matcher("");

	// Installation root directories, stripped from file paths
	private static final String[] INSTALL_ROOTS = {
		"/media/cryptofs/apps/usr/palm/applications", "/var/usr/palm/applications", "/usr/palm/applications"
	};
	
	public JSLogParser() {
	}
	
	@Override
	public LogEntry parse(LogEntry entry) throws LogParserException {
		String appId = null;
		String message = null;
		
		try {
			jsMatcher0.reset(entry.getMessage());
			if (jsMatcher0.find() && jsMatcher0.groupCount() == 2) {
				appId = jsMatcher0.group(1);
				message = jsMatcher0.group(2);
				return parseJSMessage(entry, appId, message);
			}
		} catch (LogParserException e) {
			// just rethrow these
			throw e;
		} catch (Exception e) {
			throw new LogParserException(e);
		}

		// Null means the line is not a JavaScript log line.
		return null;
	}
	
	private LogEntry parseJSMessage(LogEntry entry, String appId, String jsMessage) throws LogParserException {
		String messagePrefix = null;
		String message = jsMessage;
		String file = null;
		String line = null;
		
		// The most specific shape is tried first; if none matches, the whole text stays the
		// message and file and line stay null.
		jsMatcher1.reset(jsMessage);
		if (jsMatcher1.find() && jsMatcher1.groupCount() == 4) {
			messagePrefix = jsMatcher1.group(1);
			message = jsMatcher1.group(2);
			file = jsMatcher1.group(3);
			line = jsMatcher1.group(4);
		} else {
			jsMatcher2.reset(jsMessage);
			if (jsMatcher2.find() && jsMatcher2.groupCount() == 3) {
				message = jsMatcher2.group(1);
				file = jsMatcher2.group(2);
				line = jsMatcher2.group(3);
			} else {
				jsMatcher3.reset(jsMessage);
				if (jsMatcher3.find() && jsMatcher3.groupCount() == 2) {
					message = jsMatcher3.group(1);
					line = jsMatcher3.group(2);
				}
			}
		}
		
		// Any level other than "warning", "notice", "info" or "debug", such as "err", becomes
		// "error". A prefix that disagrees with the type is kept: "Warning" at level "err" gives
		// "Warning: ..." with type "error".
		String type = "error";
		String level = entry.getLevel();
		if (level.equals("warning"))
			type = "warning";
		else if (level.equals("notice") || level.equals("info"))
			type = "info";
		else if (level.equals("debug"))
			type = "debug";

		// append prefix to message if it doesn't match type
		if (messagePrefix != null)
			if (!(messagePrefix.equals("Error") && type.equals("error")) &&
				!(messagePrefix.equals("Warning") && type.equals("warning")) &&
				!(messagePrefix.equals("Info") && type.equals("info")) &&
				!(messagePrefix.equals("Debug") && type.equals("debug")))
				message = messagePrefix + ": " + message;
		
		// Only the first matching root is stripped, and only under this app's own directory, so
		// "/usr/palm/applications/com.a/app.js" for app "com.a" becomes "app.js".
		if (file != null)
			for (String root : INSTALL_ROOTS) {
				String location = root + "/" + appId + "/";
				if (file.startsWith(location)) {
					file = file.substring(location.length());
					break;
				}
			}
		// Zero is left when no line number was found.
		int lineNum = 0;

		// The regex admits only digits, but a value too large for an int still throws
		// NumberFormatException, which is rethrown as LogParserException.
		if (line != null) {
			try {
				lineNum = Integer.valueOf(line);
			} catch (NumberFormatException e) {
				throw new LogParserException(e);
			}
		}

		return new JSLogEntry(entry, appId, type, message, file, lineNum);
	}
}
