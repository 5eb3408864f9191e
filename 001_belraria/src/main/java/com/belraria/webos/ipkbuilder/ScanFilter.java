/*
 * Hooks a Scanner calls before, during and after scanning each root folder.
 */
package com.belraria.webos.ipkbuilder;

import java.io.File;

public interface ScanFilter
{
    void begin( File baseDir );

    void end( File baseDir );

    boolean accept( File base, File file, Path relPath );
}
