package com.belraria.webos.tools.internal.logger;

import com.belraria.webos.tools.logger.LogEntry;
import com.belraria.webos.util.DeviceUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JSLogParser parser parses JS debug log messages from webOS devices.
 */
public class JSLogParser implements LogEntryParser {
    /**
     * Matches "{LunaSysMgrJS}" with an optional colon, then the app id, then ": " and the rest.
     * For example, "{LunaSysMgrJS}: my.app: Info: hi" gives id "my.app" and message "Info: hi".
     */
    private static final Pattern APPID_PATTERN = Pattern.compile("^\\{LunaSysMgrJS\\}:{0,1}\\s*(\\S+):\\s+(.*)");
    /**
     * Only these four capitalized prefixes are recognized; any other text stays part of the
     * message.
     */
    private static final Pattern TYPE_PATTERN = Pattern.compile("^(Warning|Info|Error|Debug):\\s+(.*)");
    private static final Pattern FILELINE_PATTERN = Pattern.compile("^(.*)\\s*,\\s+(.+):(\\d+)");
    /**
     * The same split with no file, so "hi, :12" gives message "hi" and line "12" while file stays
     * null.
     */
    private static final Pattern MSGLINE_PATTERN = Pattern.compile("^(.*)\\s*,\\s+:(\\d+)");
    private String appId;
    
    /**
     * Constructs an instance of the <code>JSLogParser</code> class.
     */
    public JSLogParser() {
    }

    /**
     * Constructs an instance of the <code>JSLogParser</code> class.
     * The appId argument is used to restrict log messages to those whose appId matches it.
     * If appId is null, then messages from any app will be returned.
     * 
     * @param appId The id of the application whose messages will be returned.
     *        If appId is null, then messages from all apps will be returned.
     */
    public JSLogParser(String appId) {
        this.appId = appId;
    }

    /**
     * Returns a <code>LogEntry</code> object that represents the message as a JS log entry, 
     * or null if the line does not represent a JS debug log message.
     */
    public LogEntry parse(LogEntry entry) throws LogParserException {
        // Only "user" entries from the LunaSysMgr process can be JS app messages; all other
        // entries return null so other parsers can try them.
        if (entry.getType().equals("user") && entry.getProcessName().equals("LunaSysMgr")) {
            try {
                // If the caller expects messages only from a certain app-id, then only
                // match the message if the appId matches
                Matcher appIdMatcher = APPID_PATTERN.matcher(entry.getMessage());
                // groupCount() is fixed by the pattern, so find() alone decides whether the line
                // matched.
                if (!appIdMatcher.find() || appIdMatcher.groupCount() != 2) {
                    return null;
                }

                if (appId != null) {
                    String id = appIdMatcher.group(1);
                    if (id.equals(appId)) {
                        String message = appIdMatcher.group(2);
                        return parseJSMessage(entry, id, message);
                    } else {
                        return null;
                    }
                    
                } else {
                    String id = appIdMatcher.group(1);
                    String message = appIdMatcher.group(2);
                    return parseJSMessage(entry, id, message);
                }
                
            } catch (LogParserException e) {
                // Parser exceptions pass through unchanged. Any other runtime failure is wrapped
                // so that callers see only LogParserException.
                throw e;

            } catch (Exception e) {
                throw new LogParserException(e);
            }

        } else {
            return null;
        }
    }
    
    // Private methods --------------------------------------------------------------------
    
    private LogEntry parseJSMessage(LogEntry entry, String appId, String appMessage) throws LogParserException {
        // Match the prefix
        String prefix = null;
        String file = null;
        String line = null;
        String message = appMessage;
        Matcher typeMatcher = TYPE_PATTERN.matcher(message);
        if (typeMatcher.find() && typeMatcher.groupCount() == 2) {
            prefix = typeMatcher.group(1);
            message = typeMatcher.group(2);
        }
        
        // Match the file and line number
        Matcher msgFileLineMatcher = FILELINE_PATTERN.matcher(message);
        if (msgFileLineMatcher.find() && msgFileLineMatcher.groupCount() == 3) {
            message = msgFileLineMatcher.group(1);
            file = msgFileLineMatcher.group(2);
            line = msgFileLineMatcher.group(3);
        } else {
            Matcher msgLineMatcher = MSGLINE_PATTERN.matcher(message);
            if (msgLineMatcher.find() && msgLineMatcher.groupCount() == 2) {
                message = msgLineMatcher.group(1);
                line = msgLineMatcher.group(2);
            }
        }
        
        // Determine the type of message
        String type = null;
        if (prefix != null) {
            if (prefix.equals("Warning")) {
                type = "warning";
            } else if (prefix.equals("Error")) {
                type = "error";
            } else if (prefix.equals("Info")) {
                type = "info";
            } else if (prefix.equals("Debug")) {
                type = "debug";
            } 
        } 
        // If no known prefix was found, the level comes from the PmLog level: warning and debug
        // keep their names, notice and info become "info", and anything else becomes "error".
        if (type == null) {
            if (prefix != null) {
                message = prefix + ": " + message;
            }
            
            String level = entry.getLevel();
            if (level.equals("warning")) {
                type = "warning";
            } else if (level.equals("debug")) {
                type = "debug";
            } else if (level.equals("notice") || level.equals("info")){
                type = "info";
            } else {
                type = "error";
            }
        }

        // Clean up the file name
        if (file != null) {
            // Entries pointing into palmInitFramework lose both file and line, so they report a
            // null file and line 0.
            if (!file.startsWith("palmInitFramework")) {
                // Make file names inside the app's installation directory relative to it
                if (file.startsWith("file://")) {
                    file = file.substring(7);  // Remove url scheme for filename
                }
                String[] roots = DeviceUtil.getAppInstallLocations();
                for (String p : roots) {
                    // Strip off last "/" if at end of string.
                    if (p.length() > 0 && p.charAt(p.length() - 1) == '/') {
                    	p = p.substring(0, p.length() - 1);
					}
                    // Adding "/" to location will return a relative file path
                    String location = p + "/" + appId + "/";
                    // A file under an install root is made relative to the app directory, so
                    // "/apps/my.app/index.js" becomes "index.js". The first matching root wins;
                    // otherwise the path is kept.
                    if (file.startsWith(location)) {
                        file = file.substring(location.length());
                        break;
                    } 
                }
                
            } else {
                file = null;
                line = null;
            }
        }
        
        // Parse the line into an int
        int lineNum = 0;
        if (line != null) {
            try {
                // The pattern guarantees digits only, but a value above Integer.MAX_VALUE still
                // throws and is reported as a parser error.
                lineNum = Integer.valueOf(line);
            } catch (NumberFormatException e) {
                throw new LogParserException(e);
            }
        }

        // The normalized type is stored as the entry's level.
        return new JSLogEntryImpl(entry, appId, type, message, file, lineNum);
    }
}
