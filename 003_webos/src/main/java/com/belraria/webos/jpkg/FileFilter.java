package com.belraria.webos.jpkg;

import java.io.File;

/**
 * Called per child, with its parent directory, to decide inclusion.
 */
public interface FileFilter
{

    /**
     * @param parent parent directory
     * @param child child
     * @return true if this child file should be accepted
     */
    public boolean accept(File parent, File child);
}
