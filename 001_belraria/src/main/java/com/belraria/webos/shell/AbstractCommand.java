package com.belraria.webos.shell;

import com.belraria.webos.sdk.SDKInfo;

import jargs.gnu.CmdLineParser;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for webos commands.
 */
public abstract class AbstractCommand {
	/**
	 * Returned by parse when neither --help nor --version took over the run. Integer.MIN_VALUE
	 * cannot clash with ordinary exit codes such as 0, 1 or 2.
	 */
	public final static int CONTINUE_PARSING = Integer.MIN_VALUE;
	
	protected SDKInfo sdk;
	protected CommandShell shell;
	protected String commandName;
	protected MessageConsole console;
	protected Logger logger;
	protected CmdLineParser parser;
	protected LoggingOptionsParser loggingOptionsParser;
	protected CmdLineParser.Option helpOption;
	protected CmdLineParser.Option versionOption;
	
	/**
	 * initialize the command
	 * @param sdk SDK configuration information
	 * @param shell the command shell associated with this command
	 * @param commandName the command name
	 * @param console the message console 
	 * @param logger the logger for the command
	 * @throws CommandException 
	 */
	protected void init(SDKInfo sdk, CommandShell shell, String commandName, MessageConsole console, Logger logger) throws CommandException {
		// Must run before parse. It sets the fields that parse, usage and version rely on.
		this.sdk = sdk;
		this.shell = shell;
		this.commandName = commandName;
		this.console = console;
		this.logger = logger;

		// Both steps can be overridden. An override of addParserOptions that skips this class's
		// version leaves loggingOptionsParser, helpOption and versionOption null, and parse then
		// fails.
		parser = createParser();
		addParserOptions(parser);
	}

	/**
	 * create the command line parser
	 * @return the command line parser
	 */
	protected CmdLineParser createParser() {
		return new CmdLineParser();
	}

	/**
	 * return the command parser used to parse the command
	 * @return command parser
	 */
	protected CmdLineParser getParser() {
		return parser;
	}

	/**
	 * add parser options
	 */
	protected void addParserOptions(CmdLineParser parser) {
		// add the parser options for logging control
		loggingOptionsParser = new LoggingOptionsParser(parser);
		// Registered on the same parser as the logging options, so one parse call fills all of
		// them.
		helpOption = parser.addBooleanOption("help");
		versionOption = parser.addBooleanOption("version");
	}
	
	/**
	 * parse command line options
	 * @param args command line arguments
	 * @return result of parsing, or CONTINUE_PARSING to continue
	 * @throws CmdLineParser.OptionException 
	 */
	public int parse(String args[]) throws CmdLineParser.OptionException {
		CmdLineParser parser = getParser();
		Logger logger = getLogger();
		
		// Must precede loggingOptionsParser.parse, which only reads values already parsed here.
		parser.parse(args);
		LoggingOptions loggingOptions = loggingOptionsParser.parse();
		
		// setup logging before checking for --help or --version
		// so that things can be logged to the console if needed
		configureLogging(logger, loggingOptions);		
		
		// log the command version (if logging enabled)
		if (logger.isLoggable(Level.CONFIG)) {
			try {
				logger.log(Level.CONFIG, getVersionString());
			} catch (IOException e) {
				logger.log(Level.SEVERE, "error reading version", e);
			}
		}
		
		// Unset boolean options default to FALSE. When both flags are given, --help wins over
		// --version.
		boolean help = (Boolean) parser.getOptionValue(helpOption, Boolean.FALSE);
		if (help) {
			// show help instead of command
			usage();
			return 0;
		}

		boolean showVersion = (Boolean) parser.getOptionValue(versionOption, Boolean.FALSE);
		if (showVersion) {
			// show version instead of command
			version();
			return 0;
		}
		
		return CONTINUE_PARSING;
	}

	/**
	 * Null options mean no logging flags were given. The levels set by CommandShell.initLogging
	 * then stay as they are.
	 */
	protected void configureLogging(Logger logger, LoggingOptions loggingOptions) {
		if (loggingOptions == null) {
			return;
		}
		
		if (loggingOptions.getGlobalLogLevel() != null) {
			// Reconfigure the root log level
			Logger root = Logger.getLogger("");
			root.setLevel(loggingOptions.getGlobalLogLevel());
		}
		
		// Reconfigure logging for other log levels
		String[] loggers = loggingOptions.getLoggers();
		for (String name : loggers) {
			Level level = loggingOptions.getLogLevel(name);
			// Logged through the command logger before the level change. It shows only if that
			// logger already allows INFO.
			logger.log(Level.INFO, "logging enabled for " + name + " at level " + level);
			
			Logger subLogger = Logger.getLogger(name);
			subLogger.setLevel(level);
		}
	}

	protected CommandShell getShell() {
		return shell;
	}
	
	public String getCommand() {
		return commandName;
	}
	
	public MessageConsole getConsole() {
		return console;
	}
	
	public Logger getLogger() {
		return logger;
	}

	/**
	 * Usage text goes to standard output. A read failure is logged and reported on the error
	 * stream instead.
	 */
	public void usage() {
		try {
			String usage = getUsageText();
			if (usage != null) {
				getConsole().message(usage);
			}
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "error reading usage", e);
			getConsole().error("no usage available");
		}
	}
	
	public void version() {
		try {
			String version = getVersionString();
			if (version != null) {
				getConsole().message("Version: " + version);
			}
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "error reading version", e);
			getConsole().error("unknown version");
		}
	}

	/**
	 * return usage text
	 * @return usage text
	 * @throws IOException
	 */
	protected abstract String getUsageText() throws IOException;
	
	/**
	 * return the command's version information
	 * @return version information
	 * @throws IOException 
	 */
	protected String getVersionString() throws IOException {
		// Delegates to the SDK build properties, so a missing or blank version key surfaces here
		// as an IOException.
		return sdk.getVersion().toString();
	}
}
