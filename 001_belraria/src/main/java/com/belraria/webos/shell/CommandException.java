package com.belraria.webos.shell;

/**
 * a command exception
 */
public class CommandException extends Exception {
	private static final long serialVersionUID = 1472070621048963414L;
	
	public CommandException(String message) {
		super(message);
	}
	
	public CommandException(Throwable t) {
		super(t);
	}
	
	/**
	 * return an exit code associated with the exception
	 * @return exit code
	 */
	public int getErrorCode() {
		// Always 0 here. Subclasses may override it to supply a specific exit code.
		return 0;
	}
}
