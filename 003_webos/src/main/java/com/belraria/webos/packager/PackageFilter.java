/*
 * Decides which files and directories under a root directory go into a package. It rejects an
 * entry if it is hidden, if its simple name is in the excluded name sets, if it lies under an
 * excluded directory, or if it matches a wildcard pattern. Callers fill the sets and the pattern
 * list through the exclude methods, then call accept for each entry with the same root.
 * Directories found excluded go into a cache, so their descendants are rejected by isDirExcluded
 * without repeating pattern checks. The cache persists until clearCache. Patterns are tested
 * against the entry's name, against absolute paths, and against runs of consecutive segments of
 * the path below the root.
 */
package com.belraria.webos.packager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;

public class PackageFilter {

	/**
	 * Names that excludeVCS adds to excludedDirs; each is compared exactly and case-sensitively
	 * with a single path segment's name.
	 */
	private static final String[]	EXCLUDED_VCS_DIRS					= new String[] { "CVS", "RCS", "SCCS",
	    ".git", ".svn", ".arch-ids", "{arch}", ".bzr", ".hg", "_darcs"								};
	private static final String[]	EXCLUDED_VCS_FILES					= new String[] { ".gitignore", ".cvsignore",
	    "=RELEASE-ID", "=meta-update", "=update", ".bzrignore", ".bzrtags", ".hgignore", ".hgtags"																													};
	private static final String[]	EXCLUDED_ECLIPSE_DIRS				= new String[] {};
	private static final String[]	EXCLUDED_ECLIPSE_FILES			= new String[] { ".project"				};

	private boolean								excludeHiddenFiles		= true;
	private Set<String>						excludedDirs					= new HashSet<String>();
	private Set<String>						excludedFiles					= new HashSet<String>();
	/**
	 * Patterns in insertion order, each held once; the order decides which pattern is tested first
	 * but not the outcome.
	 */
	private List<String>					excludeFilePatterns;
	/**
	 * Affects only excludeFilePatterns; excludedDirs and excludedFiles are always compared
	 * case-sensitively.
	 */
	private boolean								excludePatternsIgnoreCase;
	/**
	 * Directories already found excluded, filled by isExcluded and isDirExcluded and emptied only
	 * by clearCache; anything whose ancestor chain reaches a cached directory is rejected.
	 */
	private Set<File>							exclusionCache				= new HashSet<File>();

	// vcs
	// bazaar .bzr .bzrignore .bzrtags
	// git .git .gitignore
	// hg .hg .hgignore .hgtags
	// subversion .svn
	// cvs .cvsignore
	// darcs _darcs

	// rcs SCCS RCS CVS {arch} .arch-ids =RELEASE-ID =meta-update =update
	// .project

	public PackageFilter() {
		excludeFilePatterns = new ArrayList<String>();
		excludePatternsIgnoreCase = false;
	}

	public void excludeEclipse() {
		for (String d : EXCLUDED_ECLIPSE_DIRS) {
			excludeDir(d);
		}
		for (String f : EXCLUDED_ECLIPSE_FILES) {
			excludeFile(f);
		}
	}

	public void excludeVCS() {
		for (String d : EXCLUDED_VCS_DIRS) {
			excludeDir(d);
		}
		for (String f : EXCLUDED_VCS_FILES) {
			excludeFile(f);
		}
	}

	public void excludeHidden(boolean exclude) {
		excludeHiddenFiles = exclude;
	}

	public void treatAsCaseInsensitive(boolean insensitive) {
		excludePatternsIgnoreCase = insensitive;
	}

	public void excludeFile(String file) {
		excludedFiles.add(file);
	}

	public void excludeDir(String dir) {
		excludedDirs.add(dir);
	}

	public void excludeFilePattern(String patt) {
		if (!excludeFilePatterns.contains(patt)) {
			excludeFilePatterns.add(patt);
		}
	}

	/**
	 * Each line becomes one pattern as is, without trimming or skipping blank lines, decoded with
	 * the platform default charset; a failure on close is ignored.
	 */
	public void excludeFilePatterns(File exclusionFile) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(exclusionFile)));
			String line;
			while ((line = reader.readLine()) != null) {
				excludeFilePattern(line);
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void clearCache() {
		exclusionCache.clear();
	}

	public boolean accept(File file, File rootDir) {
		return !isExcluded(file, rootDir);
	}

	/**
	 * Walks from dir up to (not including) rootDir and reports true if dir or an ancestor is
	 * cached or has an excluded name, caching dir on a hit. Example: root /a, dir /a/.git/objects,
	 * ".git" excluded: "objects" misses, parent ".git" hits, /a/.git/objects is cached. If rootDir
	 * is not an ancestor, the walk continues to the filesystem root.
	 */
	private boolean isDirExcluded(File dir, File rootDir) {
		if (dir == null || dir.equals(rootDir)) {
			return false;
		}
		if (exclusionCache.contains(dir)) {
			return true;
		}
		File parent;
		if (excludedDirs.contains(dir.getName())) {
			exclusionCache.add(dir);
			return true;
		}
		parent = dir.getParentFile();
		while (parent != null) {
			if (parent.equals(rootDir)) {
				break;
			}
			if (exclusionCache.contains(parent)) {
				exclusionCache.add(dir);
				return true;
			}
			if (excludedDirs.contains(parent.getName())) {
				exclusionCache.add(dir);
				return true;
			}
			parent = parent.getParentFile();
		}
		return false;
	}

	/**
	 * Checks run in a fixed order: hidden, excluded names, excluded parent directories, patterns
	 * on the entry itself, then patterns on each ancestor below rootDir.
	 */
	private boolean isExcluded(File file, File rootDir) {
		String name;
		String absPath;
		String fullPath;
		String regx;
		File parent;

		if (excludeHiddenFiles && file.isHidden()) {
			// A hidden directory is cached so its contents are rejected through isDirExcluded even
			// when they are not hidden themselves.
			if (file.isDirectory()) {
				exclusionCache.add(file);
			}
			return true;
		}
		name = file.getName();
		if (file.isDirectory()) {
			if (isDirExcluded(file, rootDir)) {
				return true;
			}
		} else {
			if (excludedFiles.contains(name)) {
				return true;
			}
			// A plain file inherits exclusion from any excluded directory above it.
			if (isDirExcluded(file.getParentFile(), rootDir)) {
				return true;
			}
		}
		absPath = file.getAbsolutePath();
		for (String patt : excludeFilePatterns) {
			if (FilenameUtils.wildcardMatch(name, patt,
			        excludePatternsIgnoreCase ? IOCase.INSENSITIVE : IOCase.SENSITIVE)) {
				if (file.isDirectory()) {
					exclusionCache.add(file);
				}
				return true;
			}
			// A pattern with a separator is also compared literally with the absolute path,
			// without wildcard expansion.
			if (patt.indexOf(File.separatorChar) != -1) {
				if ((excludePatternsIgnoreCase && patt.equalsIgnoreCase(absPath)) || patt.equals(absPath)) {
					if (file.isDirectory()) {
						exclusionCache.add(file);
					}
					return true;
				}
			}
		}
		// The root itself is never subject to the ancestor checks below.
		if (file.equals(rootDir)) {
			return false;
		}
		parent = file.getParentFile();
		// Grows by one ancestor name per pass. For root /r and file /r/a/b/c.txt it is "b/c.txt",
		// then "a/b/c.txt".
		fullPath = name;
		while (parent != null) {
			if (parent.equals(rootDir)) {
				break;
			}
			String parentName = parent.getName();
			String absParentPath = parent.getAbsolutePath();

			fullPath = parentName + File.separator + fullPath;

			// String.split takes a regular expression, so a backslash separator must be escaped.
			regx = File.separator;
			if (regx.equals("\\")) {
				regx = "\\\\";
			}
			String[] fileSegments = fullPath.split(regx);

			for (String patt : excludeFilePatterns) {
				if (FilenameUtils.wildcardMatch(parentName, patt,
				        excludePatternsIgnoreCase ? IOCase.INSENSITIVE : IOCase.SENSITIVE)) {
					// The matching ancestor is cached as well, so its other descendants hit the
					// cache later.
					exclusionCache.add(parent);
					if (file.isDirectory()) {
						exclusionCache.add(file);
					}
					return true;
				}
				if (patt.indexOf(File.separatorChar) != -1) {
					if ((excludePatternsIgnoreCase && patt.equalsIgnoreCase(absParentPath)) || patt.equals(absParentPath)) {
						exclusionCache.add(parent);
						if (file.isDirectory()) {
							exclusionCache.add(file);
						}
						return true;
					}
				}
				if (patt.indexOf(File.separatorChar) != -1) {
					String[] pattSegments = patt.split(regx);
					if (pattSegments.length <= fileSegments.length) {
						for (int i = 0; i < fileSegments.length; i++) {
							// Starts with fewer remaining segments than the pattern has cannot
							// match.
							if (fileSegments.length - i < pattSegments.length) {
								continue;
							}
							if (matchSegments(pattSegments, fileSegments, i)) {
								if (file.isDirectory()) {
									exclusionCache.add(file);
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

	/**
	 * Returns true only if every pattern segment wildcard-matches the consecutive segments
	 * beginning at start. An empty pattern array yields false.
	 */
	private boolean matchSegments(String[] patterns, String[] segments, int start) {
		String pat;
		String seg;

		if ((start >= segments.length) || (segments.length - start < patterns.length)) {
			return false;
		}
		int s = start;
		for (int p = 0; p < patterns.length; p++) {
			pat = patterns[p];
			seg = segments[s];
			if (FilenameUtils.wildcardMatch(seg, pat,
			        excludePatternsIgnoreCase ? IOCase.INSENSITIVE : IOCase.SENSITIVE)) {
				if (p == patterns.length - 1) {
					return true;
				}
			} else {
				return false;
			}
			s++;
			if (s >= segments.length) {
				return false;
			}
		}
		return false;
	}
}
