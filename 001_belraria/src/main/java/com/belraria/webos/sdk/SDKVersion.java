package com.belraria.webos.sdk;

/**
 * SDK version information
 *
 */
public class SDKVersion {
	private final String versionString;
	
	public SDKVersion(String versionString) {
		this.versionString = versionString;
	}
	
	/**
	 * return the version string
	 * @return the version string
	 */
	public String toString() {
		// Returns the string exactly as it was passed in, which may be null.
		return versionString;
	}
}
