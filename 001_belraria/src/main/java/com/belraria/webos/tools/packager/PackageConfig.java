/*
 * Holds the settings for building a package: its id, version, extra JSON properties, and source
 * folders that may each carry a PackageFilter. The id and version are kept apart from the other
 * properties; setProperties splits them out and getProperties merges them back.
 */
package com.belraria.webos.tools.packager;

import com.belraria.webos.ipkbuilder.Manifest;
import com.belraria.webos.util.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageConfig
{
	private String id;
	private String version;
	private JSONObject props;
	private List<File> folders = new ArrayList<File>();
	private Map<File, PackageFilter> folderFilters = new HashMap<File, PackageFilter>();
	private Manifest manifest;

	public String getPackageId()
	{
		return id;
	}

	public void setPackageId(String id)
	{
		this.id = id;
	}

	public String getPackageVersion()
	{
		return version;
	}

	public void setPackageVersion(String version)
	{
		this.version = version;
	}

	/**
	 * A null argument clears only the extra properties, leaving the id and version untouched. A
	 * non-empty "id" or "version" replaces the current value, while an empty or missing one keeps
	 * it. The remaining keys are stored, or null if none remain, so {"id":"a","version":"1"}
	 * leaves props null.
	 */
	public void setProperties(JSONObject properties)
		throws JSONException
	{
		if (properties == null)
		{
			props = null;
			return;
		}

		String id = properties.optString("id", null);
		if ((id != null) && (id.length() > 0))
		{
			setPackageId(id);
		}

		String version = properties.optString("version", null);
		if ((version != null) && (version.length() > 0))
		{
			setPackageVersion(version);
		}

		JSONObject newProps = new JSONObject();
		JsonUtil.copy(properties, newProps, true);
		newProps.remove("id");
		newProps.remove("version");

		if (JSONObject.getNames(newProps) != null)
		{
			props = newProps;
		}
		else
		{
			props = null;
		}
	}

	/**
	 * Returns null only when the id, version and extra properties are all unset. Otherwise the id
	 * and version are put after the copied extras.
	 */
	public JSONObject getProperties()
	{
		if ((props == null) && (getPackageId() == null) && (getPackageVersion() == null))
		{
			return null;
		}

		try
		{
			JSONObject properties = new JSONObject();
			if (props != null)
			{
				JsonUtil.copy(props, properties, true);
			}
			properties.put("id", getPackageId());
			properties.put("version", getPackageVersion());

			return properties;
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	public void addSource(File folder)
	{
		addSource(folder, null);
	}

	/**
	 * A folder is listed only once. Adding it again with a filter replaces its filter, while a
	 * null filter keeps any earlier one.
	 */
	public void addSource(File folder, PackageFilter filter)
	{
		if (!folders.contains(folder))
		{
			folders.add(folder);
		}
		if (filter != null)
		{
			folderFilters.put(folder, filter);
		}
	}

	public File[] getSources()
	{
		return folders.toArray(new File[folders.size()]);
	}

	public PackageFilter getFilter(File source)
	{
		return folderFilters.get(source);
	}

	public Manifest getManifest()
	{
		return manifest;
	}
}
