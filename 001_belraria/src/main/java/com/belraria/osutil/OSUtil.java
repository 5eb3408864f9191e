package com.belraria.osutil;

public class OSUtil {

	public static final int OS_NOT_SUPPORTED = 0;
	public static final int OS_LINUX = 1;
	public static final int OS_MACOSX = 2;
	public static final int OS_WINDOWS = 3;
	
	private OSUtil() { }
	
	/**
	 * Returns one of OS_LINUX, OS_MACOSX, OS_WINDOWS, or OS_NOT_SUPPORTED
	 * indicating the operating system on which this JVM is running.
	 */
	public static int getOS() {
		String os = System.getProperty("os.name");
		// Windows names carry a version suffix, so they are matched by prefix. Linux and Mac OS X
		// must match exactly. Anything else is OS_NOT_SUPPORTED.
		if (os.startsWith("Windows"))
			return OS_WINDOWS;
		else if (os.equals("Linux"))
			return OS_LINUX;
		else if (os.equals("Mac OS X"))
			return OS_MACOSX;
		else
			return OS_NOT_SUPPORTED;
	}
	
	public static boolean isWindows() {
		return getOS() == OS_WINDOWS;
	}

	public static boolean isMacOSX() {
		return getOS() == OS_MACOSX;
	}

	public static boolean isLinux() {
		return getOS() == OS_LINUX;
	}
}
