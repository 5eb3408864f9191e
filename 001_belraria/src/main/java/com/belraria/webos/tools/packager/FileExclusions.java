package com.belraria.webos.tools.packager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A collection of file and directory names to be excluded from the package.
 */
public class FileExclusions
	implements ExclusionFilter.Exclusions
{
	/**
	 * Each list keeps insertion order, and the add methods skip entries already present.
	 */
	protected List<String> folderNames = new ArrayList<String>();
	protected List<String> fileNames = new ArrayList<String>();
	protected List<String> filePatterns = new ArrayList<String>();

	public FileExclusions()
	{
	}

	/**
	 * Adds the names of folders to exclude. This list is only for the names of folders.
	 * Full paths or absolute paths are not supported.
	 *
	 * @param names folder names to exclude
	 */
	public void addFolderNames(String... names)
	{
		for (String name : names)
		{
			if (!folderNames.contains(name))
			{
				folderNames.add(name);
			}
		}
	}

	/**
	 * Adds the names of files to exclude. This list is only for the names of files.
	 * Full paths or absolute paths are not supported.
	 *
	 * @param names file names to exclude
	 */
	public void addFileNames(String... names)
	{
		for (String name : names)
		{
			if (!fileNames.contains(name))
			{
				fileNames.add(name);
			}
		}
	}

	/**
	 * Adds file/directory path patterns to exclude.
	 * 
	 * @param patterns file path patterns to exclude
	 */
	public void addFilePatterns(String... patterns)
	{
		for (String patt : patterns)
		{
			if (!filePatterns.contains(patt))
			{
				filePatterns.add(patt);
			}
		}
	}
	
	/**
	 * Loads file/directory path patterns from a file. Paths are separated by new lines.
	 * 
	 * @param exclusionFile file with possible path patterns
	 * @throws IOException if the file cannot be read
	 */
	public void addFilePatterns(File exclusionFile)
		throws IOException
	{
		BufferedReader reader = null;

		try
		{
			// Each line becomes one pattern as read: lines are not trimmed, blank lines are kept,
			// and the platform default charset is used.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(exclusionFile)));
			String line;
			while ((line = reader.readLine()) != null)
			{
				addFilePatterns(line);
			}
		}
		finally
		{
			if (reader != null)
				try
				{
					reader.close();
				}
				catch (IOException ioex)
				{
					// ignored
				}
		}
	}

	/* (non-Javadoc)
	 * @see com.belraria.webos.tools.packager.ExclusionFilter.Exclusions#getExcludedFolderNames()
	 */
	@Override
	public String[] getExcludedFolderNames()
	{
		// Returns a new array each call. ExclusionFilter copies these once in addExclusion, so
		// entries added later do not reach a filter already built.
		return folderNames.toArray(new String[folderNames.size()]);
	}

	/* (non-Javadoc)
	 * @see com.belraria.webos.tools.packager.ExclusionFilter.Exclusions#getExcludedFileNames()
	 */
	@Override
	public String[] getExcludedFileNames()
	{
		return fileNames.toArray(new String[fileNames.size()]);
	}

	@Override
	public String[] getExcludedFilePatterns()
	{
		return filePatterns.toArray(new String[filePatterns.size()]);
	}
}
