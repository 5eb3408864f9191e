package com.belraria.webos.tools.internal.logger;

/**
 * Exceptions thrown by LogParsers.
 */
public class LogParserException extends Exception {
    /**
     * Checked exception for log parsing failures. Unexpected runtime errors inside parsers are
     * wrapped in it.
     */
    private static final long serialVersionUID = 1938142762906185715L;

    /**
     * Constructs an instance of <code>LogParserException</code>.
     * 
     * @param message The message of the exception.
     */
    public LogParserException(String message) {
        super(message);
    }
    
    /**
     * Constructs an instance of <code>LogParserException</code>.
     * 
     * @param cause The cause of this exception.
     */
    public LogParserException(Throwable cause) {
        super(cause);
    }
}
