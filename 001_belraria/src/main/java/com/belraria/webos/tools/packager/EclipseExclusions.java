package com.belraria.webos.tools.packager;

/**
 * A collection of file and directory names to be excluded from the package.
 */
public class EclipseExclusions
	extends FileExclusions
{
	/**
	 * An exact file name, not a pattern; folders with this name are not excluded.
	 */
	private static final String[] ECLIPSE_FILES = new String[] { ".project" };

	public EclipseExclusions()
	{
		addFileNames(ECLIPSE_FILES);
	}
}
