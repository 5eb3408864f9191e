package com.belraria.webos.shell;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The message console is where command output and error messages are directed.
 *
 */
public class MessageConsole {
	protected PrintStream output;
	protected PrintStream error;
	protected String cmd;
	protected Logger logger;
	
	/**
	 * create an instance 
	 */
	public MessageConsole(String cmd, OutputStream outputStream, OutputStream errorStream, Logger logger) {
		this.cmd = cmd;
		// Existing PrintStreams are used directly, so System.out and System.err are not wrapped
		// again.
		if (outputStream instanceof PrintStream) {
			this.output = (PrintStream) outputStream;
		} else {
			this.output = new PrintStream(outputStream);
		}
		if (errorStream instanceof PrintStream) {
			this.error = (PrintStream) errorStream;
		} else {
			this.error = new PrintStream(errorStream);
		}
		this.logger = logger;
	}

	/**
	 * return the output stream where the command's output should be written to
	 * @return the output stream where the command's output should be written to
	 */
	public OutputStream getOutputStream() {
		return output;
	}
	
	/**
	 * return the error stream where the command's error messages should be written to
	 * @return the error stream where the command's error messages should be written to
	 */
	public OutputStream getErrorStream() {
		return error;
	}

	/**
	 * set the command name
	 * @param cmd the command name
	 */
	public void setCommand(String cmd) {
		this.cmd = cmd;
	}
	
	/**
	 * return the command name
	 * @return the command name
	 */
	public String getCommand() {
		return cmd;
	}
	
	/**
	 * output an error message
	 * @param message the message to output
	 * @param showCommand true to output the command name
	 * @param showUsage true to output usage instructions
	 */
	public void error(String message, boolean showCommand, boolean showUsage) {
		// This form also logs at SEVERE. The single-argument error does not log.
		logger.log(Level.SEVERE, message);
		
		if (showCommand && cmd != null) {
			error.println(cmd + ": " + message);
		} else {
			error.println(message);
		}
		
		if (showUsage) {
			error.println("Try '" + cmd + " --help' for more information.");
		}
		
		// Flushed after each message so errors appear even if the process exits right after.
		error.flush();
	}
	
	/**
	 * output an error message
	 * @param t an exception containing the error message and optional chained exceptions 
	 * @param showCommand true to output the command name
	 * @param showUsage true to output usage instructions
	 */
	public void error(Throwable t, boolean showCommand, boolean showUsage) {
		// Only the innermost cause's message is shown. Outer wrapper messages are dropped, and the
		// message may be null.
		String message = getRootCause(t).getLocalizedMessage();
		error(message, showCommand, showUsage);
	}

	/**
	 * print an error message
	 * @param message the error message to print
	 */
	public void error(String message) {
		error.println(message);
		error.flush();
	}
	
	/**
	 * print a message
	 * @param message the message to print
	 */
	public void message(String message) {
		output.println(message);
		// Flushed so command output keeps its order relative to the error stream.
		output.flush();
	}

	/**
	 * return the root cause of an exception
	 * @param exception an exception with possibly nested exceptions
	 * @return the root cause of the exception
	 */
	private Throwable getRootCause(Throwable exception) {
		// Follows getCause to the last non-null link. Returns the argument itself when it has no
		// cause, and null for a null argument.
		Throwable t = exception;
		Throwable cause = t;
		while (t != null) {
			cause = t;
			t = t.getCause();
		}
		return cause;
	}
}
