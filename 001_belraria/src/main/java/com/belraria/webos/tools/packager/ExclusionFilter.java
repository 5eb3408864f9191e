package com.belraria.webos.tools.packager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

/**
 * A package filter that allows files or directories
 * to be excluded based on their name or pathname.
 */
public class ExclusionFilter
	extends PackageFilter
{
	public interface Exclusions
	{
		public String[] getExcludedFolderNames();
		public String[] getExcludedFileNames();
		public String[] getExcludedFilePatterns();
	}

	/**
	 * Directories already found to be excluded, so files below them are rejected without checking
	 * names and patterns again.
	 */
	private static class ExclusionCache
	{
		private Set<File> set;

		public ExclusionCache()
		{
			set = new HashSet<File>();
		}

		public void add(File file)
		{
			set.add(file);
		}

		public boolean contains(File file)
		{
			return set.contains(file);
		}
	}

	/**
	 * One cache per scan folder. begin must run for a folder before accept, otherwise getCache
	 * returns null and the lookups throw NullPointerException.
	 */
	protected Map<File, ExclusionCache> exclusionCache = new HashMap<File, ExclusionCache>();
	protected Set<String> excludedDirs = new HashSet<String>();
	protected Set<String> excludedFiles = new HashSet<String>();
	protected List<String> excludeFilePatterns = new ArrayList<String>();
	protected boolean excludePatternsIgnoreCase = false;

	public ExclusionFilter()
	{
	}

	public ExclusionFilter(Exclusions... exclusions)
	{
		for (Exclusions e : exclusions)
		{
			addExclusion(e);
		}
	}

	public void addExclusion(Exclusions exclusion)
	{
		String[] folders = exclusion.getExcludedFolderNames();
		for (String d : folders)
		{
			excludeDir(d);
		}

		String[] files = exclusion.getExcludedFileNames();
		for (String f : files)
		{
			excludeFile(f);
		}

		String[] patterns = exclusion.getExcludedFilePatterns();
		for (String patt : patterns)
		{
			excludeFilePattern(patt);
		}
	}

	/**
	 * Determines whether the exclusion process will be case-insensitive or not.
	 * 
	 * @param insensitive true if file names / path patterns will not be case-sensitive,
	 * false if they will be case-sensitive
	 */
	public void treatAsCaseInsensitive(boolean insensitive)
	{
		// Only patterns are affected; excluded file and folder names are always compared
		// case-sensitively.
		excludePatternsIgnoreCase = insensitive;
	}

	/**
	 * Excludes files with matching filenames, not directories.
	 * 
	 * @param file the filename of the file
	 */
	public void excludeFile(String file)
	{
		excludedFiles.add(file);
	}

	/**
	 * Excludes files that are inside of a matching directory name.
	 * Note that patterns cannot be used in the filename.
	 * 
	 * @param dir the filename of the parent directory.
	 */
	public void excludeDir(String dir)
	{
		excludedDirs.add(dir);
	}

	/**
	 * Excludes files and directories whose name or relative path matches the pattern,
	 * along with anything inside a matching directory.
	 * 
	 * @param patt the file name or path pattern
	 */
	public void excludeFilePattern(String patt)
	{
		if (!excludeFilePatterns.contains(patt))
		{
			excludeFilePatterns.add(patt);
		}
	}

	/* (non-Javadoc)
	 * @see com.belraria.webos.tools.packager.PackageFilter#begin(java.io.File)
	 */
	@Override
	public void begin(File scanFolder)
	{
		exclusionCache.put(scanFolder, new ExclusionCache());
	}

	/* (non-Javadoc)
	 * @see com.belraria.webos.tools.packager.PackageFilter#end(java.io.File)
	 */
	@Override
	public void end(File scanFolder)
	{
		// nothing
	}

	private ExclusionCache getCache(File scanFolder)
	{
		return exclusionCache.get(scanFolder);
	}

	/* (non-Javadoc)
	 * @see com.belraria.webos.tools.packager.PackageFilter#accept(java.io.File, java.io.File, java.lang.String)
	 */
	@Override
	public boolean accept(File scanFolder, File file, String relativePath)
	{
		return !isExcluded(scanFolder, file, relativePath);
	}

	/**
	 * Determines whether or not the given file/directory should be excluded based on
	 * its name and path.
	 * 
	 * @param scanFolder the root scanning folder that the path is relative to
	 * @param file the file to test for exclusion
	 * @param relativePath the pathname of the file relative to the scanning folder
	 * @return true if the file should be excluded, false if it should be included
	 */
	public boolean isExcluded(File scanFolder, File file, String relativePath)
	{
		// Checks run in this order: excluded folder names for directories, or file names and the
		// parent's exclusion for files; then patterns against the name or the exact relative path;
		// then patterns against each ancestor up to the scan folder.
		final String name = file.getName();

		if (file.isDirectory())
		{
			if (isDirExcluded(scanFolder, file))
			{
				return true;
			}
		}
		else
		{
			if (excludedFiles.contains(name))
			{
				return true;
			}

			if (isDirExcluded(scanFolder, file.getParentFile()))
			{
				return true;
			}
		}

		for (String patt : excludeFilePatterns)
		{
			if (FilenameUtils.wildcardMatch(name, patt, (excludePatternsIgnoreCase ? IOCase.INSENSITIVE : IOCase.SENSITIVE)))
			{
				if (file.isDirectory())
				{
					getCache(scanFolder).add(file);
				}

				return true;
			}

			// A pattern containing the separator is compared literally with the whole relative
			// path here, not as a wildcard.
			if ((patt.indexOf(File.separatorChar) != -1) && ((excludePatternsIgnoreCase && patt.equalsIgnoreCase(relativePath)) || patt.equals(relativePath)))
			{
				if (file.isDirectory())
				{
					getCache(scanFolder).add(file);
				}

				return true;
			}
		}

		// fullPath grows by one ancestor per pass; for c.txt under scan/a/b the passes see
		// "b/c.txt", then "a/b/c.txt".
		String fullPath = name;
		String relParentPath = relativePath;
		File parent = file.getParentFile();
		while ((parent != null) && !parent.equals(scanFolder))
		{
			String parentName = parent.getName();
			relParentPath = getParentPath(relParentPath);
			fullPath = parentName + File.separator + fullPath;
			// String.split takes a regular expression, so a backslash separator has to be escaped.
			String regx = File.separator;
			if (regx.equals("\\"))
			{
				regx = "\\\\";
			}
			String[] fileSegments = fullPath.split(regx);
			for (String patt : excludeFilePatterns)
			{
				if (FilenameUtils.wildcardMatch(parentName, patt, (excludePatternsIgnoreCase ? IOCase.INSENSITIVE : IOCase.SENSITIVE)))
				{
					// Caching the matching ancestor lets later files under it be rejected directly
					// by isDirExcluded.
					getCache(scanFolder).add(parent);

					if (file.isDirectory())
					{
						getCache(scanFolder).add(file);
					}

					return true;
				}
				if ((patt.indexOf(File.separatorChar) != -1) && (relParentPath.length() > 0) && ((excludePatternsIgnoreCase && patt.equalsIgnoreCase(relParentPath)) || patt.equals(relParentPath)))
				{
					getCache(scanFolder).add(parent);

					if (file.isDirectory())
					{
						getCache(scanFolder).add(file);
					}

					return true;
				}
				if (patt.indexOf(File.separatorChar) != -1)
				{
					String[] pattSegments = patt.split(regx);
					if (pattSegments.length <= fileSegments.length)
					{
						for (int i = 0; i < fileSegments.length; i++)
						{
							if ((fileSegments.length - i >= pattSegments.length) && matchSegments(pattSegments, fileSegments, i))
							{
								if (file.isDirectory())
								{
									getCache(scanFolder).add(file);
								}
								return true;
							}
						}
					}
				}
			}

			parent = parent.getParentFile();
		}

		return false;
	}

	private String getParentPath(String path)
	{
		return FilenameUtils.getPathNoEndSeparator(path);
	}

	/**
	 * A directory is excluded if it or any ancestor below scanFolder is cached or has an excluded
	 * name; a hit is cached for the directory itself. null and scanFolder never count.
	 */
	private boolean isDirExcluded(File scanFolder, File dir)
	{
		String name;
		File parent;

		if ((dir == null) || (dir.equals(scanFolder)))
		{
			return false;
		}

		if (getCache(scanFolder).contains(dir))
		{
			return true;
		}

		name = dir.getName();

		if (excludedDirs.contains(name))
		{
			getCache(scanFolder).add(dir);
			return true;
		}

		parent = dir.getParentFile();

		while ((parent != null) && !parent.equals(scanFolder))
		{
			if (getCache(scanFolder).contains(parent))
			{
				getCache(scanFolder).add(dir);
				return true;
			}

			name = parent.getName();
			if (excludedDirs.contains(name))
			{
				getCache(scanFolder).add(dir);
				return true;
			}

			parent = parent.getParentFile();
		}
		return false;
	}

	/**
	 * True only when every pattern matches consecutive segments starting at start; an empty
	 * patterns array gives false.
	 */
	private boolean matchSegments(String[] patterns, String[] segments, int start)
	{
		if ((start >= segments.length) || (segments.length - start < patterns.length))
		{
			return false;
		}
		int s = start;
		for (int p = 0; p < patterns.length; p++)
		{
			String pat = patterns[p];
			String seg = segments[s];
			if (!FilenameUtils.wildcardMatch(seg, pat, (excludePatternsIgnoreCase ? IOCase.INSENSITIVE : IOCase.SENSITIVE)))
			{
				return false;
			}
			if (p == patterns.length - 1)
			{
				return true;
			}
			s++;
			if (s >= segments.length)
			{
				return false;
			}
		}

		return false;
	}

}
