package com.belraria.webos.shell;

import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;

/**
 * Options for configurable logging, where usually the Java logging
 * is configured using a file. This allows the command line to 
 * set logging options instead.
 * 
 */
public class LoggingOptions {
	/**
	 * One level per logger name. A later call for the same name replaces the earlier level.
	 */
	private HashMap<String, Level> map = new HashMap<String, Level>();
	private Level globalLevel;
	
	/**
	 * set the global logging level (affects the parent of all loggers)
	 * @param level the logging level
	 */
	public void setGlobalLogLevel(Level level) {
		this.globalLevel = level;
	}

	/**
	 * return the global logging level (affects the parent of all loggers)
	 */
	public Level getGlobalLogLevel() {
		// Null unless --debug was given and true.
		return globalLevel;
	}

	/**
	 * set logging options for a logger
	 * @param logger the logger name
	 * @param level the logging level
	 */
	public void setLogLevel(String logger, Level level) {
		// The two novacom logger names are aliases. Setting either one sets both to the same
		// level.
		if (logger.equals("com.belraria.novacom") || logger.equals("com.belraria.webos.util.novacom")) {
			map.put("com.belraria.webos.util.novacom", level);
			map.put("com.belraria.novacom", level);
		} else {
			map.put(logger, level);
		}
	}
	
	/**
	 * return the logging level for a logger
	 * @param logger the logger name
	 * @return the logging level for that logger
	 */
	public Level getLogLevel(String logger) {
		return map.get(logger);
	}
	
	/**
	 * return the list of loggers configured
	 * @return the list of loggers configured
	 */
	public String[] getLoggers() {
		Set<String> loggers = map.keySet();
		return loggers.toArray(new String[loggers.size()]);
	}
}
