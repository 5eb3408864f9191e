package com.belraria.webos.tools.packagemanager;

/**
 * An application installed on a device; the version and title may be null.
 */
public class AppInfo
{
	private final String id;
	private final String version;
	private final String title;

	public AppInfo(String id, String version, String title)
	{
		this.id = id;
		this.version = version;
		this.title = title;
	}

	public String getId()
	{
		return id;
	}

	public String getVersion()
	{
		return version;
	}

	public String getTitle()
	{
		return title;
	}
}
