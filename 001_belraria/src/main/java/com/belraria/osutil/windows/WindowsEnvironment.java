/*
 * Reads Windows folders from environment variables, returning null when the platform check fails
 * or the variable is unset. Only the local app data lookup falls back to another variable.
 */
package com.belraria.osutil.windows;

import com.belraria.osutil.OSUtil;

public class WindowsEnvironment {

    private WindowsEnvironment() {
        // use static methods
    }

    public static String getUserProfileFolder() {
        // Checked first so that a variable of the same name set on another platform is never read.
        if (!OSUtil.isWindows()) {
            return null;
        }

        return System.getenv("USERPROFILE");
    }

    public static String getRoamingAppDataFolder() {
        if (!OSUtil.isWindows()) {
            return null;
        }

        // If the APPDATA environment variable is not defined, return null.
        return System.getenv("APPDATA");
    }

    public static String getLocalAppDataFolder() {
        if (!OSUtil.isWindows()) {
            return null;
        }

        // If the LOCALAPPDATA environment variable is not defined,
        // return USERPROFILE\Local Settings\Application Data
        String localAppData = System.getenv("LOCALAPPDATA");
        // If USERPROFILE is unset as well, nothing is appended and null is returned.
        if (localAppData == null){
            String userProfile = System.getenv("USERPROFILE");
            if (userProfile != null) {
                localAppData = userProfile + "\\Local Settings\\Application Data";
            }
        }
        return localAppData;
    }

    public static String getProgramFilesFolder() {
        if (!OSUtil.isWindows()) {
            return null;
        }

        return System.getenv("ProgramFiles");
    }

    public static String getProgramFilesx86Folder() {
        if (!OSUtil.isWindows()) {
            return null;
        }

        return System.getenv("ProgramFiles(x86)");
    }

    /**
     * ProgramW6432 is a separate variable from ProgramFiles and ProgramFiles(x86), and any of them
     * may be unset, which gives null.
     */
    public static String getProgramFilesW6432Folder() {
        if (!OSUtil.isWindows()) {
            return null;
        }

        return System.getenv("ProgramW6432");
    }
}
