package com.belraria.webos.sdk;

import java.io.IOException;

/**
 * The SDKInfo interface provides the SDK configuration information.
 */
public interface SDKInfo {
	/**
	 * return SDK version
	 * @return SDK version
	 * @throws IOException
	 */
	public SDKVersion getVersion() throws IOException;
	
	/**
	 * return the folder containing the SDK emulator images
	 * @return the folder containing the SDK emulator images
	 */
	public String getSDKImagesFolder();
	
	/**
	 * return the folder containing the user emulator images
	 * @return the folder containing the user emulator images
	 */
	public String getUserImagesFolder();
	
	/**
	 * return the folder containing the SDK documentation
	 * @return the folder containing the SDK documentation
	 */
	public String getDocsFolder();
	
	/**
	 * return SDK information
	 * @return SDK information
	 * @throws IOException
	 */
	String getSDKInfo() throws IOException;

	/**
	 * return host system information
	 * @return host system information
	 * @throws IOException
	 */
	String getSystemInfo() throws IOException;
}
