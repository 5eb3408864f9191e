package com.belraria.webos.logger;

import com.belraria.webos.tools.logger.Timestamp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses log entries.
 */
public class LogParser {
	// timestamp [pid] machine type.level process: message
	private static final String LOG_REGEX = "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{6}Z)\\s+\\[(\\d+)\\]\\s+(\\S+)\\s+(\\S+)\\.(\\S+)\\s+(\\S+):\\s+(.*)";
	/**
	 * Groups: timestamp, pid, machine, type, level, process name, message; for example
	 * "…T12:34:56.123456Z [12] host user.info proc: text".
	 */
	private static final Pattern LOG_PATTERN = Pattern.compile(LOG_REGEX);
	private static final TimeZone LOG_TIMEZONE = TimeZone.getTimeZone("GMT");

	/**
	 * The format and matcher are per instance and hold state, so one LogParser must not be shared
	 * across threads.
	 */
	private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Matcher matcher = LOG_PATTERN.matcher("");
	
	private HashMap<String, LogEntryParser> parsers;
	
	public LogParser() {
		parsers = new HashMap<String, LogEntryParser>();
		
		// Timestamps end in Z, so they are read as GMT.
		timestampFormat.setTimeZone(LOG_TIMEZONE);
	}
	
	/**
	 * Add a parser.
	 * @param component the component name
	 * @param parser the log entry parser for the component
	 */
	public void addParser(String component, LogEntryParser parser) {
		// One parser per component; adding another for the same name replaces it.
		parsers.put(component, parser);
	}
	
	/**
	 * Parse one line of text.
	 * @param line the line of text to parse
	 * @return a log entry, or null if the line does not match
	 * @throws LogParserException
	 */
	public LogEntry parseLine(String line) throws LogParserException {
		try {
			Timestamp ts;
			long processId;
			String machine;
			String type;
			String level;
			String processName;
			String message;
	
			matcher.reset(line);
			// A line that does not match returns null rather than throwing.
			if (!matcher.find() || matcher.groupCount() != 7)
				return null;
			
			ts = parseTimestamp(matcher.group(1));
			processId = Long.valueOf(matcher.group(2));
			machine = matcher.group(3);
			type = matcher.group(4);
			level = matcher.group(5);
			processName = matcher.group(6);
			message = matcher.group(7);
			
			LogEntry  entry = new LogEntry(ts, machine, processId, processName, type, level, message);
			
			// The process name selects the component parser.
			return parseComponents(processName, entry);
		} catch (Exception e) {
			// Any failure is wrapped, including a LogParserException from a component parser,
			// which gets wrapped again.
			throw new LogParserException(e);
		}
	}

	/**
	 * Characters 0–18 with T replaced by a space give the date, and characters 20–25 give the six
	 * fractional digits, for example "123456".
	 */
	private Timestamp parseTimestamp(String timestamp) throws ParseException {
		// yyyy-MM-ddTHH:mm:ss.ffffffZ
		String date = timestamp.substring(0, 19).replace('T', ' ');
		String microSec = timestamp.substring(20, 26);
		
		return new Timestamp(timestampFormat.parse(date), Long.valueOf(microSec));
	}

	private LogEntry parseComponents(String component, LogEntry entry) throws LogParserException {
		LogEntryParser parser = parsers.get(component);
		// Falls back to the raw entry when no parser is registered or it returns null.
		if (parser != null) {
			LogEntry result = parser.parse(entry);
			if (result != null)
				return result;
		}
		
		return entry;
	}

}
