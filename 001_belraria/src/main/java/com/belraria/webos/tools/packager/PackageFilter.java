/*
 * Adapts ScanFilter so subclasses implement only the String-name accept: the Path overload
 * forwards name.toString(), and begin and end do nothing.
 */
package com.belraria.webos.tools.packager;

import com.belraria.webos.ipkbuilder.Path;
import com.belraria.webos.ipkbuilder.ScanFilter;

import java.io.File;

public abstract class PackageFilter implements ScanFilter {
	public void begin(File scanFolder) {
	}

	public abstract boolean accept(File scanFolder, File dir, String name);

	public boolean accept(File scanFolder, File dir, Path name) {
		return accept(scanFolder, dir, name.toString());
	}

	public void end(File scanFolder) {
	}

}
