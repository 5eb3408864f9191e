package com.belraria.webos.tools.shell;

import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceManager;
import com.belraria.webos.device.TransportFactory;
import com.belraria.webos.shell.MessageConsole;
import com.belraria.webos.shell.TransportOptions;
import com.belraria.webos.shell.TransportOptionsParser;
import com.belraria.webos.tools.packagemanager.PackageInfo;
import com.belraria.webos.tools.packagemanager.PackageManager;
import com.belraria.webos.tools.validator.Validator;
import com.belraria.webos.util.ResourceLoader;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Installs an <code>ipkg</code> package file to a target device.
 */
public class Install extends Command
{

    /** The set of supported command line options. */
    protected TransportOptionsParser transportOptionsParser;
    protected CmdLineParser.Option deviceOption;

    protected CmdLineParser.Option listDevicesOption;
    protected CmdLineParser.Option listOption;
    protected CmdLineParser.Option removeOption;

    /** The path for this command's usage text resource (relative to this class). */
    private static final String USAGE_PATH = "install-usage.txt";

    /**
     * Returns the usage text. The text is loaded from a resource file
     * located in the same directory as this package.
     * @see #USAGE_PATH
     * @return the usage text, or <code>null</code> if it could not be loaded
     */
    protected String getUsageText()
    {
        try
        {
            // load the usage text resource
            String usage = new ResourceLoader(Install.class)
                .getResourceAsString(USAGE_PATH).trim();

            // replace the macros
            usage = usage.replaceAll("\\$\\{command\\}", getCommand());
            return usage;
        }
        catch (IOException ioe)
        {
            getLogger().log(Level.SEVERE, "error reading usage", ioe);
            return null;
        }
    }


    /**
     * Adds the supported command line options.
     * @param parser the command line options parser
     */
    protected void addParserOptions(CmdLineParser parser)
    {
        super.addParserOptions(parser);

        // add the recognized options
        transportOptionsParser = new TransportOptionsParser(parser);
        deviceOption = parser.addStringOption('d', "device");

        // add additional options
        listDevicesOption = parser.addBooleanOption("device-list");
        listOption = parser.addBooleanOption('l', "list");
        removeOption = parser.addBooleanOption('r', "remove");
    }

    /**
     * Parses the command line arguments. This method overrides the default
     * implementation in order to manually process command line options before
     * commands are executed.
     * @return {@link #CONTINUE_PARSING} if parsing was successful, or the exit
     * status
     */
    public int parse(String[] args)
        throws CmdLineParser.OptionException
    {
        // use the default implementation
        int result = super.parse(args);
        // CONTINUE_PARSING from the superclass means "keep going"; any other value is an exit
        // status the superclass has already settled, so it is returned unchanged.
        if (result != CONTINUE_PARSING)
            return result;

        final Logger logger = getLogger();
        final CmdLineParser parser = getParser();
        final MessageConsole console = getConsole();

        // create the device manager
        DeviceManager deviceMgr = new DeviceManager();

        // parse the transport command line options. if any are specified,
        // replace default transport for the device manager
        try
        {
            TransportOptions transportOptions = transportOptionsParser.parse();
            if (transportOptions != null)
            {
                // Explicit transport options replace the "novacom" transports instead of being
                // added beside them, so device lookup goes only through the requested transport.
                deviceMgr.removeTransports("novacom");
                deviceMgr.addTransport(
                    new TransportFactory().getTransport(
                        transportOptions.getProtocol(),
                        transportOptions.getHost(),
                        transportOptions.getPort()));
            }
        }
        catch (TransportFactory.TransportFactoryException tfe)
        {
            logger.log(Level.SEVERE, "error parsing options", tfe);
            console.error(tfe, true, true);
            // Transport option errors exit with 2, as missing arguments do; failures during the
            // requested action exit with 1.
            return 2;
        }

        // parse the rest of the options

        final boolean listDevices =
            (Boolean) parser.getOptionValue(listDevicesOption, Boolean.FALSE);
        // --device-list is handled before any mode checks. It returns at once, so -l, -r, -d and
        // file arguments given with it have no effect.
        if (listDevices)
        {
            try
            {
                // list the devices
                listDevices(deviceMgr);
                return 0;
            }
            catch (IOException ioe)
            {
                console.error(ioe, true, false);
                return 1;
            }
        }

        final String deviceName = (String) parser.getOptionValue(deviceOption);

        boolean listPackages =
            (Boolean) parser.getOptionValue(listOption, Boolean.FALSE);
        boolean removePackages =
            (Boolean) parser.getOptionValue(removeOption, Boolean.FALSE);
        // Install is the default mode when neither -l nor -r is given.
        boolean installPackages = false;
        if (!removePackages && !listPackages)
            installPackages = true;

        // Install mode is set only when -l and -r are both off, so of these clauses only -l
        // together with -r can be true.
        if ((listPackages && (installPackages || removePackages)) ||
            (removePackages && (listPackages || installPackages)) ||
            (installPackages && (listPackages || removePackages)))
        {
            logger.log(Level.SEVERE, "illegal arguments");
            console.error("illegal arguments", true, true);
            return 1;
        }

        final String[] files = parser.getRemainingArgs();
        if (files.length > 0)
        {
            // Listing accepts no file or id arguments.
            if (listPackages)
            {
                logger.log(Level.SEVERE, "illegal arguments");
                console.error("illegal arguments", true, true);
                return 1;
            }

            try
            {
                if (removePackages)
                {
                    Validator validator = new Validator();
                    ArrayList<String> pkgIds = new ArrayList<>();
                    for (String pkgId : files)
                    {
                        // Removal takes package ids, not .ipk file names. For
                        // "pkgs/com.example.app_1.0.0_all.ipk" with '/' as the separator, the hint
                        // is "com.example.app": the text before the file name's first '_', then the
                        // part after the last separator.
                        if (pkgId.toLowerCase().endsWith(".ipk"))
                        {
                            int sep = pkgId.indexOf('_', pkgId.lastIndexOf(File.separatorChar) + 1);
                            if (sep != -1)
                            {
                                String corrected = pkgId.substring(0, sep);
                                sep = corrected.lastIndexOf(File.separatorChar);
                                if (sep != -1)
                                    corrected = corrected.substring(sep + 1);
                                console.error(pkgId + " is not a valid package id -- did you mean " + corrected + "?",
                                        true, false);
                                // One bad id ends the command before the device is contacted, so
                                // nothing is removed.
                                return 1;
                            }

                            console.error(pkgId + " is not a valid package id", true, false);
                            return 1;
                        }

                        if (!validator.validPackageId(pkgId))
                        {
                            console.error(pkgId + " is not a valid package id", true, false);
                            return 1;
                        }
                        else if (pkgIds.contains(pkgId))
                        {
                            // A repeated id is reported as a warning and dropped; the first
                            // occurrence keeps its place.
                            console.error("skipping duplicate package id " + pkgId, false, false);
                        }
                        else
                        {
                            pkgIds.add(pkgId);
                        }
                    }

                    // This is reached only after every id has passed validation.
                    removePackages(deviceName, deviceMgr, pkgIds.toArray(new String[pkgIds.size()]));
                    return 0;
                }

                // else, install

                // parse files into ipk files and urls
                ArrayList<File> ipks = new ArrayList<>();
                ArrayList<URL> urls = new ArrayList<>();

                for (String pkg : files)
                {

                    if (pkg.indexOf("://") != -1)
                    {
                        try
                        {
                            URL url = new URL(pkg);
                            urls.add(url);
                        }
                        catch (MalformedURLException mue)
                        {
                            logger.log(Level.SEVERE, "i/o error", mue);
                            console.error(mue, true, false);
                            // A malformed URL ends the command before anything is installed.
                            return 1;
                        }
                    }
                    else
                    {
                        File ipkFile = new File(pkg);
                        // Local files are checked up front so that a bad path fails before any
                        // package reaches the device.
                        if (!ipkFile.exists())
                        {
                            console.error(ipkFile.getAbsolutePath() + " does not exist", true, false);
                            return 1;
                        }
                        else if (!ipkFile.canRead())
                        {
                            console.error(ipkFile.getAbsolutePath() + " is not readable", true, false);
                            return 1;
                        }
                        else if (ipks.contains(ipkFile))
                        {
                            // Duplicates are found with File.equals, which compares paths as
                            // written. "app.ipk" and "./app.ipk" therefore count as two packages.
                            console.error("skipping duplicate package " + ipkFile, false, false);
                        }
                        else
                        {
                            ipks.add(ipkFile);
                        }
                    }
                }

                // install the packages
                installPackages(deviceName, deviceMgr,
                        ipks.toArray(new File[ipks.size()]),
                        urls.toArray(new URL[urls.size()]));
                return 0;
            }
            catch (IOException ioe)
            {
                logger.log(Level.SEVERE, "i/o error", ioe);
                console.error(ioe, true, false);
                return 1;
            }
        }
        else if (listPackages)
        {
            try
            {
                // list the packages
                listPackages(deviceName, deviceMgr);
                return 0;
            }
            catch (IOException ioe)
            {
                logger.log(Level.SEVERE, "app manager error", ioe);
                console.error(ioe, true, false);
                return 1;
            }
        }

        // report an error if command line arguments were specified
        if (args.length > 0)
        {
            // This is reached only when no mode ran, e.g. only -d was given. An empty argument
            // list returns CONTINUE_PARSING instead.
            console.error("missing arguments", true, true);
            return 2;
        }

        // parsing completed successfully
        return CONTINUE_PARSING;
    }

    /**
     * Returns the installed package listing for device.
     * @param deviceName the target device name
     * @param deviceMgr the device manager
     */
    private void listPackages(String deviceName, DeviceManager deviceMgr) throws IOException
    {
        Device device = getDevice(deviceName, deviceMgr);

        // connect to the device
        PackageManager pkgMgr = new PackageManager(device.connect());

        // list the packages
        console.message("listing packages " +
            "on device " + getDeviceDescription(device));
        PackageInfo[] packages = pkgMgr.listInstalledPackages();
        for (PackageInfo p : packages)
        {
            // One line per package, in the form "id version".
            console.message(p.getId() + " " + p.getVersion());
        }
    }
    /**
     * Installs a set of packages for device.
     * @param deviceName the target device name
     * @param deviceMgr the device manager
     * @param ipks the local ipkg files
     * @param urls the remote ipkg files
     */
    private void installPackages(String deviceName, DeviceManager deviceMgr,
        File[] ipks, URL[] urls) throws IOException
    {
        // Local files are installed before URLs, whatever their order on the command line.
        Device device = getDevice(deviceName, deviceMgr);

        // connect to the device
        PackageManager pkgMgr = new PackageManager(device.connect());

        // install the packages
        for (File ipk : ipks)
        {
            console.message("installing package " + ipk +
                " on device " + getDeviceDescription(device));
            pkgMgr.installPackage(ipk);
        }
        for (URL url : urls)
        {
            console.message("installing package from " + url + " on device " +
                getDeviceDescription(device));
            pkgMgr.installPackage(url.openStream(), new File(url.getPath()).getName());
        }
    }

    /**
     * Removes a set of packages for device.
     * @param deviceName the target device name
     * @param deviceMgr the device manager
     * @param packageIds the package ids to remove
     */
    private void removePackages(String deviceName, DeviceManager deviceMgr, String[] packageIds) throws IOException
    {
        Device device = getDevice(deviceName, deviceMgr);

        // connect to the device
        PackageManager pkgMgr = new PackageManager(device.connect());

        // remove the packages
        for (String packageId : packageIds)
        {
            console.message("removing package " + packageId + " on device " +
                getDeviceDescription(device));
            pkgMgr.removePackage(packageId);
        }
    }
}
