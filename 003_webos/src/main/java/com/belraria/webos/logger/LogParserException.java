package com.belraria.webos.logger;

/**
 * Thrown during parsing errors.
 */
public class LogParserException extends Exception {

	private static final long serialVersionUID = 1938142762906185715L;

	/**
	 * Constructor.
	 * @param message the message
	 */
	public LogParserException(String message) {
		super(message);
	}
	
	/**
	 * Constructor.
	 * @param cause the cause of this exception
	 */
	public LogParserException(Throwable cause) {
		// Wraps any failure while parsing, such as number, date or regex errors.
		super(cause);
	}

}
