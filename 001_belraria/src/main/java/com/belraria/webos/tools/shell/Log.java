/*
 * Implements the log shell command: after parsing the command line it lists devices, prints one
 * application's log entries from a device (once or while following), sets the device's system log
 * level, or lists applications. parse drives everything. It builds a DeviceManager, swaps in a
 * custom transport when transport options were given, checks how the options combine, and hands
 * off to exactly one helper. While following, the read loop in getLogs and the shutdown hook share
 * activeLogStream and streamTerminated. A VM shutdown then closes the stream, and the loop
 * swallows the resulting IOException instead of reporting it.
 */
package com.belraria.webos.tools.shell;

import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.DeviceManager;
import com.belraria.webos.device.TransportFactory;
import com.belraria.webos.shell.MessageConsole;
import com.belraria.webos.shell.TransportOptions;
import com.belraria.webos.shell.TransportOptionsParser;
import com.belraria.webos.tools.appmanager.AppManager;
import com.belraria.webos.tools.logger.AppLogEntry;
import com.belraria.webos.tools.logger.AppLogStream;
import com.belraria.webos.tools.logger.LogManager;
import com.belraria.webos.tools.logger.Timestamp;
import com.belraria.webos.tools.packagemanager.AppInfo;
import com.belraria.webos.util.ResourceLoader;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log extends Command {

    /**
     * Shared formatter for the seconds part of each printed timestamp. It is created lazily by
     * getDefaultDateFormat rather than at class load.
     */
    private static SimpleDateFormat dateFormat;
	
	/**
	 * Builds the formatter on the first call and returns that same instance afterwards. The
	 * pattern renders a four-digit year, month and day, a dash, then 24-hour time to the second,
	 * in the default time zone; printLogEntry appends the microseconds.
	 */
	public static SimpleDateFormat getDefaultDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getDefault());
        }
        return dateFormat;
    }

    /**
     * Name of the usage-text resource, loaded through a ResourceLoader bound to this class; its
     * ${command} placeholders are filled in by getUsageText.
     */
    private static final String USAGE_PATH = "log-usage.txt";

	/**
	 * Value of -d/--device. It is passed unchanged as deviceName to getDevice by every action that
	 * talks to a device.
	 */
	protected CmdLineParser.Option deviceOption;
	
	protected CmdLineParser.Option listOption;

	/**
	 * -f/--follow. It makes getLogs keep reading the stream, and it can't be combined with
	 * --system-log-level.
	 */
	protected CmdLineParser.Option followOption;

	/**
	 * --system-log-level. A string that parseLogLevel must recognise, and it may be given at most
	 * once.
	 */
	protected CmdLineParser.Option logLevelOption;

	/**
	 * --device-list. When set, parse lists the devices and returns before any of the other command
	 * options are read.
	 */
	protected CmdLineParser.Option listDevicesOption;
	
	/**
	 * The log stream currently being read, if any.
	 */
	private AppLogStream activeLogStream = null;
	/**
	 * Set when the active log stream was closed by the shutdown hook.
	 */
	private volatile boolean streamTerminated = false;
	/**
	 * Closes the active log stream when the VM shuts down.
	 */	
	private Thread shutdownHook = new Thread() {
		// Sets streamTerminated before closing, so getLogs treats the failure of its pending read
		// as expected and skips its own close. It does nothing when no stream was opened or the
		// stream is already marked terminated. Any exception from close is discarded because the
		// VM is exiting.
		public void run() {
			try {
			    if (!streamTerminated && activeLogStream != null) {
			        logger.finest("stop following");
			        streamTerminated = true;
			        activeLogStream.close();
		        }
		    }
			catch (Exception e) {}
		}
	};
	
	/**
	 * Created in addParserOptions on the same parser as the other options; parse reads the
	 * transport settings back through it.
	 */
	protected TransportOptionsParser transportOptionsParser;

	/**
	 * Trims the usage resource and replaces every ${command} with the command name. It logs the
	 * failure and returns null when the resource can't be read.
	 */
	protected String getUsageText() {
		try {
			ResourceLoader resLoader = new ResourceLoader(Log.class);
			String usage = resLoader.getResourceAsString(USAGE_PATH).trim();
			usage = usage.replaceAll("\\$\\{command\\}", getCommand());
			return usage;
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "error reading usage", e);
			return null;
		}
	}
	
	/**
	 * The option fields set here are read back in parse, so this must run on the parser before
	 * parse is called.
	 */
	protected void addParserOptions(CmdLineParser parser) {
		super.addParserOptions(parser);
		transportOptionsParser = new TransportOptionsParser(parser);
        
		deviceOption = parser.addStringOption('d', "device");
		listDevicesOption = parser.addBooleanOption("device-list");
		
		listOption = parser.addBooleanOption('l', "list");
		followOption = parser.addBooleanOption('f', "follow");
		logLevelOption = parser.addStringOption("system-log-level");
	}
	
	/**
	 * CONTINUE_PARSING from super.parse means "keep going"; any other value is already the exit
	 * code. This method returns 2 for usage errors, 1 for conflicting arguments or runtime
	 * failures, and 0 on success.
	 */
	public int parse(String[] args) throws CmdLineParser.OptionException {
		int result = super.parse(args);
		if (result != CONTINUE_PARSING) {
			return result;
		}
				
		Logger logger = getLogger();
		CmdLineParser parser = getParser();
		MessageConsole console = getConsole();
		
		// A new manager for each invocation, using its default transports unless transport options
		// replace them below.
		DeviceManager deviceMgr = new DeviceManager();
		
        // add any transports that were requested
        try {
            TransportOptions transportOptions = transportOptionsParser.parse();
            // null means no transport options were given, so the default transports stay in place.
            if (transportOptions != null) {
                // remove default NovaCom transport
                deviceMgr.removeTransports("novacom");
                // create custom transport from options
                TransportFactory transportFactory = new TransportFactory();
                deviceMgr.addTransport(transportFactory.getTransport(transportOptions.getProtocol(), transportOptions.getHost(), transportOptions.getPort()));
            }
        } catch (TransportFactory.TransportFactoryException e) {
        	logger.log(Level.SEVERE, "error parsing options", e);
            console.error(e, true, true);
            return 2;
        }

        // Device listing wins over everything else. It runs and returns before the app id, -l, -f
        // or --system-log-level are even examined, so those are ignored in this case.
        boolean listDevices = (Boolean) parser.getOptionValue(listDevicesOption, Boolean.FALSE);
		if (listDevices) {
			try {
				listDevices(deviceMgr);
				return 0;
			} catch (IOException e) {
				console.error(e, true, false);
				return 1;
			}
		}
		
		String deviceName = (String) parser.getOptionValue(deviceOption);
		boolean listApps = (Boolean) parser.getOptionValue(listOption, Boolean.FALSE);
		boolean follow = (Boolean) parser.getOptionValue(followOption, Boolean.FALSE);

        // -1 means no log level was requested. parseLogLevel also returns -1 for an unknown name,
        // which is reported as an illegal option value with exit code 2.
        int systemLogLevel = -1;
        Vector logLevelValue = parser.getOptionValues(logLevelOption);
        if (logLevelValue.size() > 0) {
            // Repeating the option is a usage error. For example, --system-log-level=err
            // --system-log-level=info returns 2 before either value is parsed.
            if (logLevelValue.size() > 1) {
            	logger.log(Level.SEVERE, "illegal arguments for " + logLevelOption.longForm());
                console.error("illegal arguments", true, true);
                return 2;
            }
            String level = (String) logLevelValue.get(0);
            systemLogLevel = parseLogLevel(level);
            if (systemLogLevel == -1) {
                Exception e = new CmdLineParser.IllegalOptionValueException(logLevelOption, level);
                console.error(e, true, true);
                return 2;
            }
        }
		// log-level can't be combined with list or follow
		if (systemLogLevel != -1 && (listApps || follow)){
			console.error("illegal arguments", true, true);
			return 1;
		}
				
		// Non-option arguments. The first one, if present, is taken as the application whose logs
		// are shown.
		String [] remainingArgs = parser.getRemainingArgs();
		if (remainingArgs.length > 0) {
			// list or log-level provided but so were other args
			if (systemLogLevel != -1) {
				logger.log(Level.SEVERE, "illegal arguments");
				console.error("illegal arguments", true, true);
				return 1;
			}
			
			if (listApps) {
	        	logger.log(Level.SEVERE, "illegal arguments");
				console.error("illegal arguments", true, true);
				return 1;
			}
			
			// Only the first remaining argument is used; the rest are reported but don't fail the
			// command. For example, "myapp x y" prints "ignoring extra arguments x y" and carries
			// on with myapp.
			if (remainingArgs.length > 1) {
				 StringBuilder buf = new StringBuilder();
	                for (int i = 1; i < remainingArgs.length; i++) {
	                    buf.append(" " + remainingArgs[i]);
	                }
	                console.error("ignoring extra arguments" + buf, true, false);
			}
			
			String appId = remainingArgs[0];
			try {
				ArrayList<String> appIds = new ArrayList<String>();
				// was the argument accidentally a path to an ipk?
				if (appId.toLowerCase().endsWith(".ipk")) {
                    // try to get app id based on ipk naming convention 
                    int sep = appId.indexOf('_', appId.lastIndexOf(File.separatorChar) + 1);
                    // The .ipk check ignores case. sep is the first underscore after the last path
                    // separator, so it lies in the file name itself. With '/' as separator,
                    // "pkgs/com.ex.app_1.0_all.ipk" cuts to "pkgs/com.ex.app", then the directory
                    // is dropped to suggest "com.ex.app". A name without an underscore, such as
                    // "app.ipk", gets the plain error below instead.
                    if (sep != -1) {
                        String corrected = appId.substring(0, sep);
                        sep = corrected.lastIndexOf(File.separatorChar);
                        if (sep != -1) {
                            corrected = corrected.substring(sep + 1);
                        }
                        console.error(appId + " is not a valid application id -- did you mean " + corrected + "?", true, false);
                        return 1;
                    }
                    // otherwise assume it is not a valid app id
                    console.error(appId + " is not a valid application id", true, false);
                    return 1;
                }

                if (appIds.contains(appId)) {
                    console.error("skipping duplicate app id " + appId, false, false);
                } else {
                    appIds.add(appId);
                }
				
				// Registered only on this path, just before a log stream can be opened, so that a
				// VM shutdown while following closes the device stream through the hook.
				Runtime.getRuntime().addShutdownHook(shutdownHook);
				// all set, let's show the app's logs
				logApp(deviceName, deviceMgr, follow, appId);
				return 0;
			} catch (IOException e) {
				logger.log(Level.SEVERE, "logger error", e);
				console.error(e, true, false);
				return 1;
			}
		}
		
		// With no app id, a requested level is applied and the command ends. The combination with
		// -l or -f was already rejected above.
		if (systemLogLevel != -1) {
			try {
				setLogLevel(deviceName, deviceMgr, systemLogLevel);
				return 0;
			} catch (IOException e) {
				logger.log(Level.SEVERE, "logger error", e);
                console.error(e, true, false);
                return 1;
			}
		}
		
		// no app id, did user request list?
		if (listApps) {
			try {
				listApps(deviceName, deviceMgr);
				return 0;
			} catch (IOException e) {
				logger.log(Level.SEVERE, "app manager error", e);
				console.error(e, true, false);
				return 1;
			}
		}
		
		// no app id or option args were provided, output usage
		if (args.length > 0) {
			// Some argument was given (for example only -d) yet no action was selected, which is a
			// usage error. An empty argument array instead falls through to CONTINUE_PARSING.
			console.error("missing arguments", true, true);
			return 2;
		}
		
		// Reached only when args is empty.
		return CONTINUE_PARSING;
	}
	
	/**
	 * Inverse of parseLogLevel for the LogManager.LOG_LEVEL_ values; any other value yields null.
	 */
	private String getUserLogLevel(int level) {
        switch(level) {
        case LogManager.LOG_LEVEL_ERROR:
            return "error";
        case LogManager.LOG_LEVEL_WARNING:
            return "warning";
        case LogManager.LOG_LEVEL_INFO:
            return "info";
        }
        return null;
    }
	/**
	 * The match ignores case and accepts "err" and "warn" as aliases. It returns a
	 * LogManager.LOG_LEVEL_ value, or -1 if the name is unrecognised.
	 */
	private int parseLogLevel(String level) {
		// Lowercasing makes the match case-blind: "Err" returns LOG_LEVEL_ERROR and "WARN" returns
		// LOG_LEVEL_WARNING, while "debug" returns -1.
		level = level.toLowerCase();
		if (level.equals("error")|| level.equals("err")) {
			return LogManager.LOG_LEVEL_ERROR;
		}
		else if (level.equals("warning") || level.equals("warn")) {
			return LogManager.LOG_LEVEL_WARNING;
		}
		else if (level.equals("info")) {
			return LogManager.LOG_LEVEL_INFO;
		}
		return -1;
	}
	
	/**
	 * Connects once and shares the connection between the AppManager and the LogManager. It
	 * resolves appPattern to an application id and requires that findApp knows it. A missing
	 * application is thrown as an IOException, which parse reports with exit code 1. The two
	 * branches differ only in the announcement and the follow flag passed to getLogs.
	 */
	private void logApp(String deviceName, DeviceManager deviceMgr,
		boolean follow, String appPattern) throws IOException {
		
		Device device = getDevice(deviceName, deviceMgr);
		DeviceConnection connection = device.connect();
		
		AppManager appMgr = new AppManager(connection);
		String appId = getMatchingAppId(appMgr, appPattern);
    	AppInfo app = appMgr.findApp(appId);
		if (app == null) {
			throw new IOException("application " + appId + " not found");
		}
		
		LogManager logMgr = new LogManager(connection);
		
		if (follow) {
			console.message("following logs for application " + appId + " on device "
				+ getDeviceDescription(device));
				
			getLogs(appMgr, logMgr, appId, true);
		}
		else {
			console.message("retrieving logs for application " + appId + " on device "
				+ getDeviceDescription(device));
				
			getLogs(appMgr, logMgr, appId, false);
		}
	}
	
	/**
	 * Prints each entry until readLogEntry returns null or the read fails. The stream is kept in
	 * activeLogStream so the shutdown hook can close it while the loop is blocked.
	 */
	private void getLogs(AppManager appMgr, LogManager logMgr, 
	    String appPattern, boolean follow) throws IOException {
	    
	    String appId = getMatchingAppId(appMgr, appPattern);
	    try {
	    	
	    	// Reset before opening, so a flag left over from an earlier stream can't make this
	    	// stream's errors be swallowed or its close be skipped.
	    	streamTerminated = false;
	    	
	        activeLogStream = logMgr.getLogs(appId, follow);
	        
	        AppLogEntry entry = null;
	        while ((entry = activeLogStream.readLogEntry()) != null) {
	            printLogEntry(entry);
	        }
	    } 
	    catch (IOException e) {
	    	// errors after the shutdown hook closed the stream are expected
	        if (!streamTerminated) {
	        	throw e;
	        }
	    } 
	    finally {
	    	// the shutdown hook has already closed a terminated stream
	        if (!streamTerminated && activeLogStream != null) {
	            activeLogStream.close();
	        }
	    }
	}
	
	/**
	 * Prints "[stamp] level: message", plus ", file:line" when the source is known. The stamp
	 * joins the formatted time with the microseconds zero-padded to six digits, so 42 microseconds
	 * becomes ".000042".
	 */
	private void printLogEntry(AppLogEntry entry) {
	    Timestamp timestamp = entry.getTimestamp();
        String stamp = getDefaultDateFormat().format(timestamp.getTime()) + 
            "." + String.format("%06d", timestamp.getMicroSec());
        String file = entry.getFile();
        int line = entry.getLine();
        String level = entry.getLevel();
        String message = entry.getMessage();
        String output;
        // File and line are appended only when both are present.
        if (line > 0 && file != null && file.length() > 0) {
            // The {4,number,#} pattern prints the line number without grouping, so 1234 appears as
            // "1234" rather than "1,234".
            output = MessageFormat.format("[{0}] {1}: {2}, {3}:{4,number,#}", stamp, level, message, file, line);
        }
        else {
            output = MessageFormat.format("[{0}] {1}: {2}", stamp, level, message);
        }
        console.message(output);
	}
	
	/**
	 * Opens its own connection for the LogManager. The level was already checked by parseLogLevel,
	 * so getUserLogLevel can name it in the confirmation message.
	 */
	private void setLogLevel(String deviceName, DeviceManager deviceMgr,
		int level) throws IOException {
		
		Device device = getDevice(deviceName, deviceMgr);
		
		LogManager logMgr = new LogManager(device.connect());
		
		console.message("setting log level to " + getUserLogLevel(level)
			+ " on device " + getDeviceDescription(device));
			
		// The level is set only for the "LunaSysMgrJS" component.
		logMgr.setSystemLogLevel(LogManager.LOG_CONTEXT_LUNASYSMGRJS, level);
	}
	
}
