package com.belraria.osutil.windows;

import com.belraria.osutil.ShellCommand;

public class WindowsRegistry {

    private WindowsRegistry() {
        // use static methods
    }

    /**
     * Returns the REG_SZ data of one value, or null on a nonzero exit, an error line, or no
     * matching REG_SZ entry.
     */
    public static String queryKeyValue(String keyName, String valueName)
        throws ShellCommand.CommandException {
        ShellCommand command = new ShellCommand("reg.exe", "query",
                                                keyName, "/v", valueName);
        command.run();
        int result = command.waitForResult();
        if (result == 0) {
            return parseRegQuery(command.getOutput(), keyName, valueName);
        }

        return null;
    }

    // Parse output of previous regquery command.  The output format
    // produced by this command has the following structure:
    //
    //
    // HKEY_LOCAL_MACHINE\...<key>
    //     <nameline 1>    REG_SZ    <value>
    //
    // HKEY_LOCAL_MACHINE\...<key>
    //
    //
    // HKEY_LOCAL_MACHINE\...<key>
    //     <nameline 1>    REG_SZ    <value>
    //     <nameline 2/3>  REG_MULTI_SZ    <value>
    //     <nameline 2/2>                  <value>
    //     <nameline 3>    REG_SZ    (zero-length)
    //     <nameline 4>    REG_DWORD    <value>
    //
    // (and in some cases there's even a line that starts with an !).
    private static String parseRegQuery(String[] commandOutput,
                                        String keyName, String valueName) {

        // Change HKLM alias to long name
        if (keyName.startsWith("HKLM\\")) {
            // substring(4) keeps the backslash, so HKLM\Software\X becomes
            // HKEY_LOCAL_MACHINE\Software\X. No other hive alias is expanded.
            keyName = "HKEY_LOCAL_MACHINE" + keyName.substring(4);
        }

        boolean gotKeyName = false;
        for (int i = 0; i < commandOutput.length; i++) {
            String line = commandOutput[i].trim();
            // Blank lines and lines starting with ! carry no key or value.
            if (line.length() == 0 || line.startsWith("!")) {
                continue;
            }

            if (line.toLowerCase().startsWith("error:")) {
                return null;
            }

            // Track whether the following lines belong to the requested key
            if (line.startsWith("HKEY_")) {
                // Reset at every key header, so values are taken only from the block of the
                // requested key; case is ignored.
                gotKeyName = line.equalsIgnoreCase(keyName);
            }

            if (gotKeyName && line.startsWith(valueName)) {
                // <nameline>    REG_SZ    <value>
                line = line.substring(valueName.length()).trim();

                // Values of other types are skipped and the scan goes on.
                if (line.startsWith("REG_SZ")) {
                    return line.substring("REG_SZ".length()).trim();
                }
            }
        }

        return null;
    }
}
