package com.belraria.webos.tools.internal.logger;

import com.belraria.webos.tools.logger.LogEntry;
import com.belraria.webos.tools.logger.Timestamp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The LogParser class parses PmLog messages from webOS devices.
 */
public class LogParser {
	/**
	 * Groups: a timestamp like "YYYY-MM-DDThh:mm:ss.ffffffZ" with six fractional digits, the pid
	 * in brackets, machine, type.level, process name followed by a colon, and the message.
	 */
	private static final Pattern LOG_PATTERN = 
	        Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{6}Z)\\s+\\[(\\d+)\\]\\s+(\\S+)\\s+(\\S+)\\.(\\S+)\\s+(\\S+):\\s+(.*)");
	/**
	 * The trailing Z marks UTC, so the date part is parsed as GMT.
	 */
	private static final TimeZone LOG_TIMEZONE = TimeZone.getTimeZone("GMT");
    
	/**
	 * SimpleDateFormat is not thread-safe, and this instance is shared by every parseLine call on
	 * this LogParser.
	 */
	private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
    private List<LogEntryParser> parsers;

    /**
     * Constructs an instance of the <code>LogParser</code> class.
     */
    public LogParser() {
        this.parsers = new ArrayList<LogEntryParser>();
        
        timestampFormat.setTimeZone(LOG_TIMEZONE);
    }

    /**
     * Adds a <code>LogEntryParser</code> to this parser.  Each parser registered with
     * this log parser will be used to parse given log entries.  The order in which
     * parsers are registered is the order in which parsers are called.
     * 
     * @param parser The parser to add.
     */
    public void addParser(LogEntryParser parser) {
        // A parser equal to one already registered is ignored. Otherwise call order is preserved.
        if (!parsers.contains(parser)) {
            parsers.add(parser);
        }
    }
    
    /**
     * Returns a <code>LogEntry</code> object that represents the line, or null if the
     * line does not represent a valid PmLog log message. The line representing the entry
     * may then be further parsed and transformed by the registered <code>LogEntryParser</code>
     * instances.  The returned <code>LogEntry</code> may actually be a more specific LogEntry
     * subtype.
     */
    public LogEntry parseLine(String line) throws LogParserException {
        try {
        	Matcher matcher = LOG_PATTERN.matcher(line);
        	if (matcher.find() && matcher.groupCount() == 7) {
        		Timestamp ts = parseTimestamp(matcher.group(1));
        		long processId = Long.valueOf(matcher.group(2));
        		String machine = matcher.group(3);
        		String type = matcher.group(4);
        		String level = matcher.group(5);
        		String processName = matcher.group(6);
        		String message = matcher.group(7);
        		LogEntryImpl entry = new LogEntryImpl(ts, machine, processId, processName, type, level, message);
        		return parseComponents(entry);
        		
        	} else {
        		return null;
        	}
        	
        } catch (Exception e) {
            // Any failure, such as an unparseable date or a pid too large for a long, is reported
            // as LogParserException.
            throw new LogParserException(e);
        }
    }
    
    // Private methods --------------------------------------------------------------------

    private Timestamp parseTimestamp(String timestamp) throws ParseException {
    	// Characters 0 to 19 are the date and time with 'T' replaced by a space. Characters 20 to
    	// 26 are the six digits after the dot, so ".123456" gives 123456.
    	String dateStr = timestamp.substring(0, 19).replace('T', ' ');
    	String microSecStr = timestamp.substring(20, 26);
    	
    	return new Timestamp(timestampFormat.parse(dateStr), Long.valueOf(microSecStr));
    }
    
    private LogEntry parseComponents(LogEntryImpl entry) throws LogParserException {
        // The first registered parser to return non-null wins. If none matches, the plain entry is
        // returned unchanged.
        for (LogEntryParser parser : parsers) {
            LogEntry result = parser.parse(entry);
            if (result != null) {
                return result;
            }
        }
        return entry;
    }
}
