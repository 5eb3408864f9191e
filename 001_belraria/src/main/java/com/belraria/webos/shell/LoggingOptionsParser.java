package com.belraria.webos.shell;

import jargs.gnu.CmdLineParser;

import java.util.Vector;
import java.util.logging.Level;

/**
 * Parser for configurable logging options, which usually are
 * configured using a file. This allows the command line to 
 * set logging options.
 * 
 */
public class LoggingOptionsParser {
	private CmdLineParser parser;
	private CmdLineParser.Option enableLoggingOption;
	private CmdLineParser.Option debugOption;
	
	/**
	 * create an instance 
	 */
	public LoggingOptionsParser(CmdLineParser parser) {
		this.parser = parser;
		// A repeatable string option. Every occurrence is read through getOptionValues.
		enableLoggingOption = parser.addStringOption("enable-logging");
		debugOption = parser.addBooleanOption("debug");
	}
	
	/**
	 * parse the command line options
	 * @return the logging options, or null if logging options were not specified
	 * @throws CmdLineParser.OptionException
	 */
	public LoggingOptions parse() throws CmdLineParser.OptionException {
		LoggingOptions options = new LoggingOptions();
		boolean loggingOptionsUsed = false;

		// Get the list of logger enabled options
		Vector<String> loggingValues = parser.getOptionValues(enableLoggingOption);
		if (!loggingValues.isEmpty()) {			
			loggingOptionsUsed = true;
			for (int i = 0; i < loggingValues.size(); i++) {
				String combinedValue = loggingValues.get(i);
				// Example: "a=fine,b" sets logger a to FINE and logger b to WARNING, the default
				// when no level is given.
				String[] values = combinedValue.split(",");
				for (String value : values) {
					String loggerName = null;
					String loggerLevel = null;
					
					String[] valueAndLevel = value.split("=");
					// More than one '=' leaves the name null. That is rejected below, as is an
					// empty name such as "=fine".
					if (valueAndLevel.length == 1) {
						loggerName = valueAndLevel[0];
					} else if (valueAndLevel.length == 2) {
						loggerName = valueAndLevel[0]; 
						loggerLevel = valueAndLevel[1];
					}
					
					if (loggerName == null || loggerName.length() == 0) {
						throw new CmdLineParser.IllegalOptionValueException(enableLoggingOption, combinedValue);
					}
					
					Level level = Level.WARNING;
					if (loggerLevel != null && loggerLevel.length() > 0) {
						try {
							// Upper-casing lets "fine" match FINE. Level.parse also accepts
							// numeric levels such as "500".
							level = Level.parse(loggerLevel.toUpperCase());
						} catch (IllegalArgumentException e) {
							throw new CmdLineParser.IllegalOptionValueException(enableLoggingOption, combinedValue);
						}
					}
					options.setLogLevel(loggerName, level);
				}
			}
		}
		
		// Get the state of the debug option
		Boolean debugValue = (Boolean) parser.getOptionValue(debugOption);
		// --debug marks the options as used. Only a true value sets the global level to ALL.
		if (debugValue != null) {
			loggingOptionsUsed = true;
			if (debugValue) {
				options.setGlobalLogLevel(Level.ALL);
			}
		}
		
		if (loggingOptionsUsed) {
			return options;
		} else {
			// Null tells configureLogging to leave all levels unchanged.
			return null;
		}
	}
}
