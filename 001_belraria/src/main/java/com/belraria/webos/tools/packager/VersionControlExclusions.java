package com.belraria.webos.tools.packager;

/**
 * Excludes version-control metadata: VCS_DIRS entries are added as folder names and VCS_FILES
 * entries as file names.
 */
public class VersionControlExclusions extends FileExclusions {
    private static final String [] VCS_DIRS = new String[] {
        "CVS", "RCS", "CVS", "SCCS", ".git", ".svn", ".arch-ids", "{arch}"
    };

    private static final String [] VCS_FILES = new String[] {
        ".gitignore", ".cvsignore", "=RELEASE-ID", "=meta-update", "=update",
        ".bzr", ".bzrignore", ".bzrtags", ".hg", ".hg", ".hgignore", ".hgrags", "_darcs"
    };

    public VersionControlExclusions() {
        addFolderNames(VCS_DIRS);
        addFileNames(VCS_FILES);
    }
}
