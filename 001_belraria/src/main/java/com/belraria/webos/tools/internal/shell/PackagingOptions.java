/*
 * Holds the packaging settings that the parser collects: package property objects, file filters
 * and an output directory. The add methods skip an entry already present by equals, and the
 * getters return new arrays copied from the lists.
 */
package com.belraria.webos.tools.internal.shell;

import com.belraria.webos.tools.packager.PackageFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PackagingOptions {

	protected List<JSONObject> packageProps = new ArrayList<JSONObject>();

	protected List<PackageFilter> packageFilters = new ArrayList<PackageFilter>();

	protected File packageOutputDir;

	public void addPackageProperties(JSONObject properties) {
		if(!packageProps.contains(properties)) packageProps.add(properties);
	}

	public void addPackageFilter(PackageFilter filter) {
		if(!packageFilters.contains(filter)) packageFilters.add(filter);
	}

	public void setPackageOutputDir(File outputDir) {
		packageOutputDir = outputDir;
	}

	public File getPackageOutputDir() {
		return packageOutputDir;
	}

	/**
	 * The array is sized to the list, so toArray fills this new array; changing it leaves the
	 * stored list unchanged.
	 */
	public JSONObject[] getPackageProperties() {
		return packageProps.toArray(new JSONObject[packageProps.size()]);
	}

	public PackageFilter[] getPackageFilters() {
		return packageFilters.toArray(new PackageFilter[packageFilters.size()]);
	}
}
