/*
 * Finds an executable by running which, and builds the home, Application Support and Preferences
 * folders from the HOME variable.
 */
package com.belraria.osutil.macosx;

import com.belraria.osutil.OSUtil;
import com.belraria.osutil.ShellCommand;

public class MacOSXEnvironment {

    private MacOSXEnvironment() {
        // use static methods
    }

    public static String findCommandInPath(String command)
        throws ShellCommand.CommandException {

        ShellCommand cmd = new ShellCommand(new String[] {"which", command});
        cmd.run();
        int result = cmd.waitForResult();
        // A nonzero exit or empty output yields null. Otherwise the trimmed first line is
        // returned.
        if (result == 0) {
            String[] output = cmd.getOutput();
            if (output.length > 0) {
                return output[0].trim();
            }
        }

        return null;
    }

    public static String getHomeFolder() {
        if (!OSUtil.isMacOSX()) {
            return null;
        }
        return System.getenv("HOME");
    }

    public static String getApplicationSupportFolder() {
        String home = getHomeFolder();
        // Null when not on macOS or when HOME is unset, so no path starting with "null" is built.
        // For example, HOME=/Users/a gives /Users/a/Library/Application Support.
        if (home == null) {
            return null;
        }
        return home + "/Library/Application Support";
    }

    public static String getPreferencesFolder() {
        String home = getHomeFolder();
        if (home == null) {
            return null;
        }
        return home + "/Library/Preferences";
    }
}
