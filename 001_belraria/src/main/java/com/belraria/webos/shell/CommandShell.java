package com.belraria.webos.shell;

import com.belraria.webos.sdk.SDKInfo;

import jargs.gnu.CmdLineParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The CommandShell abstraction defines the shell program which parses and
 * executes the webos commands. 
 */
public class CommandShell {
	protected SDKInfo sdk;
	protected CommandSet commandSet;
	protected Logger logger;
	/**
	 * Holds only ids that are reachable through a name and have a class, so newCommand never sees
	 * an orphan id.
	 */
	protected Map<String, Class<? extends AbstractCommand>> commandMap;
	
	/**
	 * create a webos shell instance
	 * @param sdk SDK configuration information
	 * @param commandSet the available commands
	 * @param logger the logger for the shell and its commands
	 */
	public CommandShell(SDKInfo sdk, CommandSet commandSet, Logger logger) {
		this.sdk = sdk;
		this.commandSet = commandSet;
		this.logger = logger;
		
		commandMap = new HashMap<String, Class<? extends AbstractCommand>>();
		
		for (String name : commandSet.getNames()) {
			String id = commandSet.getId(name);
			if (id != null) {
				Class<? extends AbstractCommand> impl = commandSet.getClass(id);
				if (impl != null) {
					commandMap.put(id, impl);
				}
			}
		}
		
		// Runs last so logging is off before any command is created or parsed.
		initLogging();
	}
	
	/**
	 * initialize the logging configuration
	 */
	protected void initLogging() {
		Logger gLogger = Logger.getLogger("");
		
		// By default, turn logging off
		gLogger.setLevel(Level.OFF);
		
		// But turn on all logging for the output handler
		Handler[] handlers = gLogger.getHandlers();
		// Handlers are opened to FINEST so that only logger levels decide what appears. The
		// --debug and --enable-logging options raise those levels later.
		for (Handler h : handlers) {
			h.setLevel(Level.FINEST);
		}
	}
	
	/**
	 * return the command set for this command shell
	 * @return the command set for this command shell
	 */
	public CommandSet getCommandSet() {
		return commandSet;
	}
	
	/**
	 * return the logger for the command shell
	 * @return the logger for the command shell
	 */
	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * create a new command instance
	 * @param id the command id
	 * @return the new command instance
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 */
	protected AbstractCommand newCommand(String id) throws InstantiationException, IllegalAccessException {
		Class<? extends AbstractCommand> commandClass = commandMap.get(id);
		if (commandClass != null) {
			// Needs an accessible no-argument constructor. Otherwise the exceptions handled in
			// parseCommand are thrown.
			return commandClass.newInstance();
		} else {
			return null;
		}
	}

	/**
	 * parse arguments, create command handler, and execute command
	 * @param commandName the command name
	 * @param args command line arguments
	 * @return the return code of the command
	 */
	public int parseCommand(String commandName, String[] args) {
		// try to create the command which the user specified
		if (commandName != null) {
			String id = commandSet.getId(commandName);
			if (id != null) {
				try {
					AbstractCommand command = newCommand(id);
					if (command != null) {
						// A new console for each run, tagged with the name the user typed, for use
						// in error messages.
						MessageConsole console = new MessageConsole(commandName, System.out, System.err, logger);						
						command.init(sdk, this, commandName, console, logger);
						
						try {
							int result = command.parse(args);
							// Any other value ends the run with that code. The help and version
							// paths return 0.
							if (result != AbstractCommand.CONTINUE_PARSING) {
								return result;
							}
						} catch (CmdLineParser.OptionException e) {
							logger.log(Level.SEVERE, "error parsing options", e);
							console.error(e, true, true);
							// Exit code 2 for bad options. Creation and init failures and unknown
							// commands give 1.
							return 2;
						}
						
						// Reached when parse returns CONTINUE_PARSING. Usage is shown and the exit
						// code is 0.
						command.usage();
						return 0;
					}
				} catch (InstantiationException e) {
					logger.log(Level.SEVERE, "error parsing commands: " + e);
					System.err.println("error " + e);
					return 1;
				} catch (IllegalAccessException e) {
					logger.log(Level.SEVERE, "error parsing commands: " + e);
					System.err.println("error " + e);
					return 1;
				} catch (CommandException e) {
					logger.log(Level.SEVERE, "error running command: " + e);
					System.err.println("error " + e);
					// The exception's own exit code, when it gives one.
					return (e.getErrorCode() != 0) ? e.getErrorCode() : 1;
				}
			}
		}

		// unknown command, show the user a list of available commands
		if (commandName != null) {
			logger.log(Level.SEVERE, "unknown command " + commandName);
		}
		String[] names = commandSet.getNames();
		Arrays.sort(names);
		StringBuilder buf = new StringBuilder();
		buf.append("Available commands:\n\n");

		for (String name: names) {
			buf.append("    " + name + "\n");
		}
		System.out.println(buf.toString());

		return 1;
	}
}
