package com.belraria.webos.tools.packager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A compartmentalized filtering class that aggregates a group of filters
 * and decides to include or filter only those that all filters agree on.
 */
public class FilterContainer
	extends PackageFilter
{
	/**
	 * A filter equal to one already held is not added, so it is never consulted twice.
	 */
	private List<PackageFilter> filters = new ArrayList<PackageFilter>();

	public FilterContainer()
	{
	}

	public FilterContainer(PackageFilter... filters)
	{
		for (PackageFilter f : filters)
		{
			addFilter(f);
		}
	}

	/**
	 * Adds a new filter to the list, allowing multiple filter
	 * checks to be done at once.
	 *
	 * @param filter a filter to be added to the internal list
	 */
	public void addFilter(PackageFilter filter)
	{
		if (!filters.contains(filter))
		{
			filters.add(filter);
		}
	}

	/**
	 * Removes a filter from the list.
	 *
	 * @param filter a filter to be removed from the internal list
	 */
	public void removeFilter(PackageFilter filter)
	{
		filters.remove(filter);
	}

	/* (non-Javadoc)
	 * @see com.belraria.webos.tools.packager.PackageFilter#begin(java.io.File)
	 */
	@Override
	public void begin(File scanFolder)
	{
		// Passed to every filter in order; ExclusionFilter needs begin before its first accept.
		for (PackageFilter filter : filters)
		{
			filter.begin(scanFolder);
		}
	}

	/* (non-Javadoc)
	 * @see com.belraria.webos.tools.packager.PackageFilter#end(java.io.File)
	 */
	@Override
	public void end(File scanFolder)
	{
		for (PackageFilter filter : filters)
		{
			filter.end(scanFolder);
		}
	}

	/**
	 * Checks whether or not the file should be included. All of the filters
	 * must accept the file before it is included.
	 *
	 * @param scanFolder the root folder to scan
	 * @param file the File to test for filtering
	 * @param relativePath path of the file relative to the scanFolder
	 * @return true if the file should be included, false otherwise
	 */
	@Override
	public boolean accept(File scanFolder, File file, String relativePath)
	{
		// Stops at the first rejection, so later filters never see that file. With no filters,
		// everything is accepted.
		for (PackageFilter filter : filters)
		{
			if (!filter.accept(scanFolder, file, relativePath))
			{
				return false;
			}
		}
		return true;
	}
}
