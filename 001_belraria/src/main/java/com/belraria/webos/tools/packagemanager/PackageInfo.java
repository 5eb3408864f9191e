/*
 * Built up step by step: construct it with an id and version, then append each app and service.
 * Both lists keep insertion order and, being plain ArrayLists, accept duplicates and nulls.
 */
package com.belraria.webos.tools.packagemanager;

import java.util.ArrayList;
import java.util.List;

/**
 * A package installed on a device, with the apps and services it holds.
 */
public class PackageInfo
{
	private final String id;
	private final String version;
	private final List<AppInfo> apps = new ArrayList<AppInfo>();
	private final List<ServiceInfo> services = new ArrayList<ServiceInfo>();

	public PackageInfo(String id, String version)
	{
		this.id = id;
		this.version = version;
	}

	public String getId()
	{
		return id;
	}

	public String getVersion()
	{
		return version;
	}

	public void addApp(AppInfo app)
	{
		apps.add(app);
	}

	public void addService(ServiceInfo service)
	{
		services.add(service);
	}
}
