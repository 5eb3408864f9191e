package com.belraria.webos.jpkg;

import java.io.File;
import java.io.IOException;

/**
 * Input may be a directory or an existing package file.
 */
public interface PackageBuilder
{
    /**
     * Encapsulates the given directory or pkg in the format that the PackageBuilder handles.
     */
    public void write(File directoryOrPackage, File output)
            throws PackageBuilderException, IOException;
}
