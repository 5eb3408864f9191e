package com.belraria.webos.tools.packager;

/**
 * A collection of file name patterns to be excluded from the package.
 */
public class IpkExclusions
	extends FileExclusions
{
	/**
	 * A wildcard pattern, matched against file and folder names alike.
	 */
	private static final String[] IPK_FILES = new String[] { "*.ipk" };

	public IpkExclusions()
	{
		addFilePatterns(IPK_FILES);
	}
}
