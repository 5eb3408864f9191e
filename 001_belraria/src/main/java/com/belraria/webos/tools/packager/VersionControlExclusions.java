/*
 * Preloads a FileExclusions with the folder names of common version-control metadata directories
 * and the names of their ignore, tag and release-marker files, using addFolderNames and
 * addFileNames.
 */
package com.belraria.webos.tools.packager;

public class VersionControlExclusions extends FileExclusions {
    private static final String [] VCS_DIRS = new String[] {
        "CVS", "RCS", "SCCS", ".git", ".svn", ".arch-ids", "{arch}", ".bzr", ".hg", "_darcs"
    };

    private static final String [] VCS_FILES = new String[] {
        ".gitignore", ".cvsignore", "=RELEASE-ID", "=meta-update", "=update",
        ".bzrignore", ".bzrtags", ".hgignore", ".hgtags"
    };

    public VersionControlExclusions() {
        addFolderNames(VCS_DIRS);
        addFileNames(VCS_FILES);
    }
}
