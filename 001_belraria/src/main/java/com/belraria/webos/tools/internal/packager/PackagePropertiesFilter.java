package com.belraria.webos.tools.internal.packager;

import com.belraria.webos.tools.packager.PackageFilter;

import java.io.File;

/**
 * Package file filter to filter out "package.properties"
 * at the top level directory of the scan tree.
 */
public class PackagePropertiesFilter extends PackageFilter {

  @Override
  public boolean accept(File scanFolder, File file, String relativePath) {
    // Only a file directly inside the scan folder is dropped. A package.properties file in a
    // subfolder is kept.
    if (file.getParentFile().equals(scanFolder) &&
        file.getName().equals(PackageConstants.PACKAGE_PROPERTIES_FILENAME)) {
      return false;
    }
    return true;
  }
}
