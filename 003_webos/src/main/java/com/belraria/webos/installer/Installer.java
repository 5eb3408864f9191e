/*
 * Command-line tool that connects to a device over novacom and either installs ipk packages,
 * removes applications by id, or lists installed applications. main registers every option on one
 * jargs parser and handles help, version and device listing as early exits. It then settles on
 * exactly one action, with install as the default, and checks the positional arguments on the host
 * before it connects. Finally it runs the action for each argument and exits with status 0, 1 or
 * 2. Installing stages the package in a developer directory on the device, asks AppManagerUtil to
 * install it, and then deletes the staged copy. Removal and listing call AppManagerUtil directly,
 * and every failure is wrapped in InstallerException so main can catch a single type.
 */
package com.belraria.webos.installer;

import com.belraria.novacom.INovacomDevice;
import com.belraria.webos.tools.VersionInfo;
import com.belraria.webos.util.AppManagerUtil;
import com.belraria.webos.util.AppManagerUtil.AppManagerException;
import com.belraria.webos.util.CmdLineUtil;
import com.belraria.webos.util.Logging;
import com.belraria.webos.util.NovacomHelper;
import com.belraria.webos.util.NovacomHelper.NovacomHelperException;
import com.belraria.webos.util.NovacomHelper.NovacomOptions;
import com.belraria.webos.util.novacom.NovacomCommand.NovacomCommandException;
import com.belraria.webos.util.novacom.NovacomPutCommand;
import com.belraria.webos.util.novacom.NovacomUtil;
import com.belraria.webos.util.novacom.NovacomUtil.NovacomUtilException;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;
import jargs.gnu.CmdLineParser.OptionException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Installer
{
    /**
     * Wraps novacom, app manager and JSON failures, either as a message or as a cause, so callers
     * handle one checked type.
     */
    public static class InstallerException extends Exception
    {

        private static final long serialVersionUID = 4918756114696333949L;

        public InstallerException(String s)
        {
            super(s);
        }

        public InstallerException(Throwable t)
        {
            super(t);
        }
    }

    /**
     * Program name used as the prefix for usage, error and message output; it comes from the
     * palm.command system property and falls back to "installer".
     */
    private static final String COMMAND = System.getProperty("palm.command", "installer");

    /**
     * Usage text is read from a classpath resource that sits beside this class.
     */
    private static void usage()
    {
        CmdLineUtil.printUsage(COMMAND, Installer.class.getResourceAsStream("/com/belraria/webos/installer/Usage.txt"));
    }

    private static void error(String message, boolean showUsage)
    {
        CmdLineUtil.printError(COMMAND, message, showUsage);
    }

    private static void error(Throwable t, boolean showUsage)
    {
        CmdLineUtil.printError(COMMAND, t, showUsage);
    }

    private static void message(String message)
    {
        CmdLineUtil.printMessage(COMMAND, message);
    }

    /**
     * Prints nothing when the build info has no version string.
     */
    private static void version()
    {
        String version = VersionInfo.BUILD_INFO.getVersionString();

        if (version != null)
        {
            CmdLineUtil.printMessage(COMMAND, version);
        }
    }

    /**
     * whether overwriting is allowed
     */
    private static boolean overwriteAllowed = false;

    /**
     * whether or not allow deprecated options
     */
    private static boolean allowDeprecatedOptions = true;

    /**
     * Reports the overwriteAllowed flag, which starts as false.
     */
    public static boolean overwriteAllowed()
    {
        return overwriteAllowed;
    }

    /**
     * A single helper, created when the class loads, that main uses to register novacom options,
     * read them back, list devices and connect.
     */
    private static NovacomHelper novacomHelper;

    static
    {
        novacomHelper = new NovacomHelper();
    }

    /**
     * Exit status is 0 for usage, help, version, device listing and success. It is 2 for
     * unparsable options or novacom option errors, and 1 for conflicting actions, bad arguments,
     * connection failure or a failed install, remove or list.
     */
    public static void main(String[] args)
    {
        // With no arguments at all, usage is shown and the program exits before any parsing.
        if (args.length == 0)
        {
            usage();
            System.exit(0);
        }

        CmdLineParser parser = new CmdLineParser();

        Option helpOption = parser.addBooleanOption("help");
        Option versionOption = parser.addBooleanOption("version");

        Option listOption = parser.addBooleanOption('l', "list");
        Option removeOption = parser.addBooleanOption('r', "remove");
        // Novacom options go on the same parser, so a single parse pass also covers device
        // selection.
        novacomHelper.addNovacomOptions(parser);
        Option deprecatedInstallOption = null;
        // -i/--install is registered only while deprecated options are allowed; otherwise install
        // is reached only through the default below.
        if (allowDeprecatedOptions)
        {
            deprecatedInstallOption = parser.addBooleanOption('i', "install");
        }
        // Logging is reset before its options are added and parsed, so the levels come only from
        // this command line.
        Logging.resetLogging();
        Option[] loggingOptions = Logging.addLoggingOptions(parser);

        try
        {
            parser.parse(args);
            Logging.parseLoggingOptions(parser, loggingOptions);
        }
        catch (OptionException oe)
        {
            Logging.getLogger().log(Level.SEVERE, "error parsing command line options", oe);
            error(oe, true);
            // Status 2 marks command-line syntax errors, as distinct from the status 1 used for
            // bad values and runtime failures.
            System.exit(2);
        }

        if (Logging.getLogger().isLoggable(Level.CONFIG))
        {
            Logging.getLogger().log(Level.CONFIG, VersionInfo.BUILD_INFO.getVersionString());
        }

        // The FALSE default makes an absent flag unbox to false rather than throw on null.
        boolean help = (Boolean) parser.getOptionValue(helpOption, Boolean.FALSE);
        if (help)
        {
            usage();
            System.exit(0);
        }

        boolean showVersion = (Boolean) parser.getOptionValue(versionOption, Boolean.FALSE);
        if (showVersion)
        {
            version();
            System.exit(0);
        }

        NovacomOptions options = null;

        try
        {
            options = novacomHelper.getNovacomOptions(parser);
            // Device listing exits here, before an action is chosen, so -l, -r and positional
            // arguments have no effect on it.
            if (options.isListDevices())
            {
                String[] devices = novacomHelper.listDevices(options);
                for (String d : devices)
                {
                    message(d);
                }
                System.exit(0);
            }
        }
        catch (NovacomHelperException nhe)
        {
            Logging.getLogger().log(Level.SEVERE, "novacom exception", nhe);
            error(nhe, true);
            System.exit(2);
        }

        boolean listApps = (Boolean) parser.getOptionValue(listOption, Boolean.FALSE);
        boolean removeApps = (Boolean) parser.getOptionValue(removeOption, Boolean.FALSE);
        boolean installApps = false;

        if (allowDeprecatedOptions)
        {
            // When deprecated options are off, deprecatedInstallOption stays null and this read is
            // skipped.
            installApps = (Boolean) parser.getOptionValue(deprecatedInstallOption, Boolean.FALSE);
        }

        /*
         * default to install if no action option is specified
         */
        if (!installApps && !removeApps && !listApps)
        {
            installApps = true;
        }

        /*
         * the action options are mutually exclusive
         */
        if ((listApps && (installApps || removeApps)) || (removeApps && (listApps || installApps))
                || (installApps && (listApps || removeApps)))
        {

            // Reached when two action flags are given, for example "-l -r"; the default cannot
            // cause this because it applies only when no flag is set.
            error("illegal arguments", true);
            System.exit(1);
        }

        // get the packages/application ids
        // to install or remove from the command line
        // eliminating duplicates
        ArrayList<String> packagesOrApps = new ArrayList<String>();

        String[] apps = parser.getRemainingArgs();
        for (String arg: apps)
        {
            // Keeps the first occurrence in command-line order, so "a.ipk b.ipk a.ipk" yields two
            // entries and a.ipk is installed only once.
            if (!packagesOrApps.contains(arg))
            {
                packagesOrApps.add(arg);
            }
        }

        // Listing takes no positional arguments.
        if (listApps && packagesOrApps.size() > 0)
        {
            error("illegal arguments", true);
            System.exit(1);
        }

        /*
         * early error checking: when removing apps, we don't want application ids that look like IPKs; when
         * installing packages, we don't want paths to be unreadable or to not exist
         */
        if (removeApps)
        {
            for (String appId: packagesOrApps)
            {
                // The suffix test ignores case, so "App.IPK" is also rejected as an id.
                if (appId.toLowerCase().endsWith(".ipk"))
                {
                    // Suggests an id from an ipk path by cutting at the first '_' of the file name
                    // and then after the last host separator. For example,
                    // "/tmp/com.example.app_1.0.0_all.ipk" gives "com.example.app".
                    int sep = appId.indexOf('_', appId.lastIndexOf(File.separatorChar) + 1);
                    // With no '_' after the last separator there is nothing to cut at, so no
                    // suggestion is offered.
                    if (sep != -1)
                    {
                        String corrected = appId.substring(0, sep);
                        sep = corrected.lastIndexOf(File.separatorChar);
                        if (sep != -1)
                        {
                            // sep + 1 drops the separator itself from the suggested id.
                            corrected = corrected.substring(sep + 1);
                        }
                        error(appId + " is not a valid application id -- did you mean " + corrected + "?", false);
                    }
                    else
                    {
                        error(appId + " is not a valid application id", false);
                    }
                    // Stops at the first id that looks like a package, before any device
                    // connection is made.
                    System.exit(1);
                }
            }
        }
        else if (installApps)
        {
            // Paths are checked on the host before connecting, so a missing or unreadable file
            // fails without touching the device.
            for (String pkg: packagesOrApps)
            {
                File ipkFile = new File(pkg);
                if (!ipkFile.exists())
                {
                    error(ipkFile.getAbsolutePath() + " does not exist", false);
                    System.exit(1);
                }
                else if (!ipkFile.canRead())
                {
                    error(ipkFile.getAbsolutePath() + " is not readable", false);
                    System.exit(1);
                }
            }
        } // end of error checking

        // connect to the device
        INovacomDevice device = null;
        try
        {
            // The name is resolved first only for the progress message; connectDevice then opens
            // the connection with the same options.
            String deviceName = novacomHelper.getDeviceName(options);
            message("connecting to device " + deviceName);
            device = novacomHelper.connectDevice(options);
        }
        catch (NovacomHelperException nhe)
        {
            Logging.getLogger().log(Level.SEVERE, "novacom exception", nhe);
            error(nhe, false);
            System.exit(1);
        }

        // install or remove the packages/apps specified on the command line
        if (!packagesOrApps.isEmpty())
        {
            String pkgOrApp;
            // Items are handled in command-line order, and the first failure exits with 1. Earlier
            // items stay installed or removed, and later ones are never tried.
            for (Iterator<String> i = packagesOrApps.iterator(); i.hasNext();)
            {
                pkgOrApp = i.next();
                try
                {
                    if (removeApps)
                    {
                        String appId = pkgOrApp;
                        message("removing application " + appId);
                        removeApp(device, appId);
                    }
                    else
                    {
                        File pkg = new File(pkgOrApp);
                        installPackage(device, pkg);
                    }
                }
                catch (InstallerException ie)
                {
                    Logging.getLogger().log(Level.SEVERE, "Installer exception", ie);
                    error(ie, false);
                    System.exit(1);
                }
            }
            // Exits after the last item, so the list branch below never runs in this case; list
            // together with arguments was already rejected.
            System.exit(0);
        }

        // list apps
        if (listApps)
        {
            try
            {
                message("listing applications");
                printApps(device);
                System.exit(0);
            }
            catch (InstallerException ie)
            {
                Logging.getLogger().log(Level.SEVERE, "Installer exception", ie);
                error(ie, false);
                System.exit(1);
            }
        }

        // Reached only when install or remove was chosen with no packages or ids, after the device
        // connection was already made.
        usage();
        System.exit(0);
    }

    /**
     * Fixed device path where packages are staged before the app manager installs them.
     */
    private static String getDeveloperDirectory() {
        return "/media/internal/developer";
    }

    public static void installPackage(INovacomDevice device, File ipkFile)
            throws InstallerException
    {
        // isFile is false for directories, so a directory is rejected along with missing or
        // unreadable paths; the check runs again here because other callers can reach this public
        // method directly.
        if (!ipkFile.isFile() || !ipkFile.canRead())
        {
            throw new InstallerException("error reading " + ipkFile);
        }

        String deviceName = NovacomUtil.getDeviceName(device);
        String developerDir = getDeveloperDirectory();
        try
        {
            // The directory is created with its flag set before copying. A failure here throws
            // before the try/finally, so no cleanup is attempted for a file that was never copied.
            NovacomUtil.mkdir(device, developerDir, true);
        }
        catch (NovacomUtilException nue)
        {
            throw new InstallerException(nue);
        }

        // The device path keeps only the host file name, so /home/u/app.ipk becomes
        // /media/internal/developer/app.ipk.
        String dest = developerDir + "/" + ipkFile.getName();
        try {
            // copy pkg to device
            message("copying " + ipkFile.getAbsolutePath() + " to " + dest + " on device " + deviceName);
            try
            {
                NovacomPutCommand cmd = new NovacomPutCommand(device, ipkFile, dest);
                cmd.run();
            }
            catch (NovacomCommandException nce)
            {
                throw new InstallerException(nce);
            }

            // install pkg
            message("installing package " + dest + " on device " + deviceName);
            try
            {
                AppManagerUtil.installApp(device, dest);
            }
            catch (AppManagerException ame)
            {
                throw new InstallerException(ame);
            }

        } finally {
            try
            {
                // Removes the staged copy whether the copy or the install succeeded. Cleanup
                // errors are ignored so they neither replace the exception already in flight nor
                // turn a successful install into a failure.
                doCleanup(device, dest);
            }
            catch (InstallerException ie)
            {
            }
        }
    }

    /**
     * Stream variant of the same flow: pkgName becomes the file name on the device, no host-side
     * checks are made, and this method does not close the stream.
     */
    public static void installPackage(INovacomDevice device, InputStream input, String pkgName)
            throws InstallerException
    {
        String deviceName = NovacomUtil.getDeviceName(device);
        String developerDir = getDeveloperDirectory();
        try
        {
            NovacomUtil.mkdir(device, developerDir, true);
        }
        catch (NovacomUtilException nue)
        {
            throw new InstallerException(nue);
        }

        // pkgName is appended as given, with no validation.
        String dest = developerDir + "/" + pkgName;
        try {
            // copy pkg to device
            message("copying " + pkgName + " to " + dest + " on device " + deviceName);
            try
            {
                NovacomPutCommand cmd = new NovacomPutCommand(device, input, dest);
                cmd.run();
            }
            catch (NovacomCommandException nce)
            {
                throw new InstallerException(nce);
            }

            // install pkg
            message("installing package " + dest + " on device " + deviceName);
            try
            {
                AppManagerUtil.installApp(device, dest);
            }
            catch (AppManagerException ame)
            {
                throw new InstallerException(ame);
            }

        } finally {
            try
            {
                doCleanup(device, dest);
            }
            catch (InstallerException ie)
            {
            }
        }
    }

    /**
     * Used only from the finally blocks of both installPackage methods, where its exception is
     * discarded.
     */
    private static void doCleanup(INovacomDevice device,
            String dest)
            throws InstallerException
    {
        try
        {
            NovacomUtil.rm(device, dest, true);
        }
        catch (NovacomUtilException nue)
        {
            throw new InstallerException(nue);
        }
    }

    public static void removeApp(INovacomDevice device, String appId)
            throws InstallerException
    {
        try
        {
            // Failures from the app manager, such as an unknown id, come back wrapped in
            // InstallerException.
            AppManagerUtil.removeApp(device, appId);
        }
        catch (AppManagerException ame)
        {
            throw new InstallerException(ame);
        }
    }

    /**
     * Prints one line per application in the form id, version, then the quoted title, for example:
     * com.example.app 1.0.0 "Example".
     */
    private static void printApps(INovacomDevice device)
            throws InstallerException
    {
        try
        {
            JSONArray apps = AppManagerUtil.listApps(device);
            for (int i = 0; i < apps.length(); i++)
            {
                JSONObject obj = (JSONObject) apps.get(i);

                // getString throws JSONException when title or id is missing, which ends the whole
                // listing with an InstallerException; version is optional.
                String title = obj.getString("title");
                String id = obj.getString("id");
                String version = obj.optString("version");

                // optString returns an empty string when the key is absent, so a missing version
                // prints as "?".
                if (version == null || version.length() == 0)
                {
                    version = "?";
                }

                message(id + " " + version + " \"" + title + "\"");
            }
        }
        catch (AppManagerException ame)
        {
            throw new InstallerException(ame);
        }
        catch (JSONException je)
        {
            throw new InstallerException(je);
        }
    }

    /**
     * Returns the raw JSON array without formatting, for callers that need the data rather than
     * console output.
     */
    public static JSONArray listApps(INovacomDevice device)
            throws InstallerException
    {
        try
        {
            return AppManagerUtil.listApps(device);
        }
        catch (AppManagerException ame)
        {
            throw new InstallerException(ame);
        }
    }
}
