package com.belraria.webos.sdk;

import com.belraria.webos.sdk.internal.SDKConfiguration;

/**
 * The SDK class provides a single point for SDK configuration information.
 */
public class SDK {
	/**
	 * non-instantiable
	 */
	private SDK() {
	}
	
	/**
	 * get the SDK information object
	 * @return the SDK information object
	 */
	public static SDKInfo getInfo() {
		// Each call builds a fresh SDKConfiguration, so callers never share state through it.
		return new SDKConfiguration();
	}
}
