package com.belraria.webos.tools.packagemanager;

/**
 * A service installed on a device.
 */
public class ServiceInfo
{
	private final String id;

	public ServiceInfo(String id)
	{
		this.id = id;
	}
}
