package com.belraria.webos.jpkg.util;

/**
 * Debug utilities.
 */
public class DebugUtil
{
	/**
	 * Holds only static members and is never instantiated.
	 */
	private DebugUtil()
	{
	}

	private static boolean debuggingEnabled = false;

	public static void setDebuggingEnabled(boolean enabled)
	{
		debuggingEnabled = enabled;
	}

	public static boolean isDebuggingEnabled()
	{
		return debuggingEnabled;
	}

	/**
	 * Print a debug trace
	 * 
	 * @param message
	 *            The trace message
	 */
	public static void trace(String message)
	{
		System.out.println(message);
	}

	/**
	 * Log an error.
	 * <p>
	 * 
	 * @param message
	 *            the error message
	 */
	public static final void logError(String message)
	{
		System.err.println(message);
		if (isDebuggingEnabled())
		{
			// No exception exists here, so a fresh Throwable is created only to print the caller's
			// stack.
			new Throwable().printStackTrace();
		}
	}

	/**
	 * Log an error.
	 * <p>
	 * 
	 * @param t
	 *            a throwable
	 */
	public static final void logError(Throwable t)
	{
		// Prints the innermost cause's message, but the stack trace of the outermost throwable.
		Throwable cause = getRootCause(t);
		String message = cause.getLocalizedMessage();

		System.err.println(message);
		if (isDebuggingEnabled())
		{
			t.printStackTrace();
		}
	}

	/**
	 * Get the root cause of an exception.
	 * <p>
	 * 
	 * @param t
	 *            the throwable exception
	 * @return the cause of the exception
	 */
	public static Throwable getRootCause(Throwable t)
	{
		// Returns t when it has no cause, and null when t is null.
		Throwable cause = t;

		while (t != null)
		{
			cause = t;
			t = t.getCause();
		}

		return cause;
	}
}
