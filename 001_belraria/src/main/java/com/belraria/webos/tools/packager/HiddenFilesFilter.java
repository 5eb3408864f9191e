/*
 * Rejects every file or folder that File.isHidden() reports as hidden.
 */
package com.belraria.webos.tools.packager;

import java.io.File;

public class HiddenFilesFilter
	extends PackageFilter
{

	@Override
	public boolean accept(File scanFolder, File file, String relativePath)
	{
		return !file.isHidden();
	}

}
