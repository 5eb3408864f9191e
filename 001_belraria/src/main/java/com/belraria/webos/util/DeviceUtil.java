package com.belraria.webos.util;

/**
 * Facts about the file system and shell of a webOS device.
 */
public class DeviceUtil {
	private static final String DEVELOPER_FOLDER = "/media/internal/.developer";
	
	private static final String[] APP_INSTALL_LOCATIONS = {
		"/media/cryptofs/apps/usr/palm/applications", "/var/usr/palm/applications", "/usr/palm/applications"
	};
	
	/**
	 * non-instantiable
	 */
	private DeviceUtil() {
	}
	
	/**
	 * return the device folder that packages are copied to before they are installed
	 * @return the developer folder
	 */
	public static String getDeveloperFolder() {
		return DEVELOPER_FOLDER;
	}
	
	/**
	 * return the command line that runs a shell command line on the device
	 * @param command the words of the command line, already quoted for the shell
	 * @return the command line
	 */
	public static String[] getShellCommand(String... command) {
		return new String[] { "/bin/sh", "-c", String.join(" ", command) };
	}
	
	/**
	 * return the folders apps are installed in
	 * @return the install folders
	 */
	public static String[] getAppInstallLocations() {
		return APP_INSTALL_LOCATIONS.clone();
	}
}
