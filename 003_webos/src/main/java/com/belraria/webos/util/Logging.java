/*
 * Holds the tools' shared logger and sets java.util.logging levels from command-line options.
 * addLoggingOptions registers an --enable-logging string option and a --debug flag on a jargs
 * parser. After parsing, parseLoggingOptions applies them: it sets named loggers through
 * setLogLevel, or opens the root logger to every level. resetLogging silences the root logger
 * while leaving its handlers at FINEST, so only loggers given an explicit level afterwards produce
 * output. getUnwindedMessage reports the innermost cause's message for error output.
 */
package com.belraria.webos.util;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.IllegalOptionValueException;
import jargs.gnu.CmdLineParser.Option;
import jargs.gnu.CmdLineParser.OptionException;

import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Logging {
	private static final String LOGGER_NAME = "com.belraria.webos.tools";
	private static Logger logger = Logger.getLogger(LOGGER_NAME);

	private Logging() {

	}

	public static Logger getLogger() {
		return logger;
	}

	/**
	 * Follows getCause until it returns null, so the result is the last throwable in the chain.
	 * With no cause, t itself is returned.
	 */
	public static Throwable getRootCause(Throwable t) {
		Throwable cause = t;


		while (t != null) {
			cause = t;
			t = t.getCause();
		}

		return cause;
	}

	public static String getUnwindedMessage(Throwable t) {
		Throwable cause = getRootCause(t);

		return cause.getLocalizedMessage();
	}

	public static void resetLogging() {
		Logger rootLogger = Logger.getLogger("");

		rootLogger.setLevel(Level.OFF);
		Handler[] handlers = rootLogger.getHandlers();
		for (Handler h : handlers) {
			h.setLevel(Level.FINEST);
		}
	}

	public static CmdLineParser.Option[] addLoggingOptions(CmdLineParser parser) {
		Option enableLogging = parser.addStringOption("enable-logging");
		Option debug = parser.addBooleanOption("debug");

		return new Option[] { enableLogging, debug };
	}

	/**
	 * Each --enable-logging value is a comma list of name or name=level entries; "a.b=fine,c" sets
	 * a.b to FINE and c to the default WARNING. An empty name, or more than one '=' as in "a=b=c",
	 * throws IllegalOptionValueException carrying the whole value. So does a level that
	 * Level.parse rejects after upper-casing.
	 */
	public static void parseLoggingOptions(CmdLineParser parser,
			CmdLineParser.Option[] loggingOptions) throws OptionException {
		for (Option option : loggingOptions) {
			if (option.longForm().equals("enable-logging")) {
				Vector<String> allValues = parser.getOptionValues(option);

				for (int i = 0; i < allValues.size(); i++) {
					String combinedValue = allValues.get(i);
					String[] values = combinedValue.split(",");

					for (String value : values) {
						String loggerName = null;
						String loggerLevel = null;
						String valueAndLevel[] = value.split("=");

						if (valueAndLevel.length == 1) {
							loggerName = valueAndLevel[0];
						} else if (valueAndLevel.length == 2) {
							loggerName = valueAndLevel[0];
							loggerLevel = valueAndLevel[1];
						}

						if (loggerName == null || loggerName.length() == 0) {
							throw new IllegalOptionValueException(option, combinedValue);
						}

						Level level = Level.WARNING;
						if (loggerLevel != null && loggerLevel.length() > 0) {
							try {
								level = Level.parse(loggerLevel.toUpperCase());
							} catch (IllegalArgumentException e) {
								throw new IllegalOptionValueException(option, combinedValue);
							}
						}

						Logging.setLogLevel(loggerName, level);
					}
				}
			} else if (option.longForm().equals("debug")) {
				boolean debugging = (Boolean) parser.getOptionValue(option, Boolean.FALSE);

				if (debugging) {
					Logger rootLogger = Logger.getLogger("");

					rootLogger.setLevel(Level.ALL);
				}
			}
		}
	}

	public static void setLogLevel(Level level) {
		Logging.setLogLevel(LOGGER_NAME, level);
	}

	/**
	 * The two novacom logger names are treated as one: naming either of them sets both to the
	 * given level.
	 */
	public static void setLogLevel(String loggerName, Level level) {
		if (loggerName.equals("com.belraria.novacom") ||
			loggerName.equals("com.belraria.webos.util.novacom")) {
			getLogger().log(Level.INFO, "logging enabled for com.belraria.webos.util.novacom at level " + level);
			Logger.getLogger("com.belraria.webos.util.novacom").setLevel(level);

			getLogger().log(Level.INFO, "logging enabled for com.belraria.novacom at level " + level);
			Logger.getLogger("com.belraria.novacom").setLevel(level);
		}
		else {
			getLogger().log(Level.INFO, "logging enabled for " + loggerName + " at level " + level);
			Logger.getLogger(loggerName).setLevel(level);
		}
	}
}
