package com.belraria.webos.tools.shell;

import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.DeviceManager;
import com.belraria.webos.device.TransportFactory;
import com.belraria.webos.shell.MessageConsole;
import com.belraria.webos.shell.TransportOptions;
import com.belraria.webos.shell.TransportOptionsParser;
import com.belraria.webos.tools.appmanager.AppManager;
import com.belraria.webos.tools.appmanager.RunningAppInfo;
import com.belraria.webos.tools.util.DisplayUtil;
import com.belraria.webos.util.JsonUtil;
import com.belraria.webos.util.ResourceLoader;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launches an application(s) on a target device.
 */
public class Launch extends Command
{
    /** The set of supported command line options. */
    protected TransportOptionsParser transportOptionsParser;

    protected CmdLineParser.Option deviceOption;

    protected CmdLineParser.Option listDevicesOption;
    protected CmdLineParser.Option listOption;
    protected CmdLineParser.Option closeOption;
    protected CmdLineParser.Option paramsOption;
    protected CmdLineParser.Option inspectOption;
    protected CmdLineParser.Option relaunchOption;

    protected CmdLineParser.Option listStagesOption;
    protected CmdLineParser.Option stageOption;

    /** The path for this command's usage text resource (relative to this class). */
    private static final String USAGE_PATH = "launch-usage.txt";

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
            String usage = new ResourceLoader(Launch.class)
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
        closeOption = parser.addBooleanOption('c', "close");
        paramsOption = parser.addStringOption('p', "params");
        inspectOption = parser.addBooleanOption('i', "inspect");
        relaunchOption = parser.addBooleanOption('f', "relaunch");
        listStagesOption = parser.addBooleanOption('q', "list-stages");
        stageOption = parser.addStringOption('s', "stage");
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
        // status to return unchanged.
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
                // added beside them.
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
            return 2;
        }

        // parse the rest of the options

        final boolean listDevices =
            (Boolean) parser.getOptionValue(listDevicesOption, Boolean.FALSE);
        // --device-list is handled before any mode checks, so every other option given with it is
        // ignored.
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

        boolean listApps =
          (Boolean) parser.getOptionValue(listOption, Boolean.FALSE);
        boolean closeApps =
          (Boolean) parser.getOptionValue(closeOption, Boolean.FALSE);

        // Launch is the default mode when neither -l nor -c is given.
        boolean launchApps = false;
        if (!launchApps && !closeApps && !listApps)
            launchApps = true;

        boolean inspectApps =
          (Boolean) parser.getOptionValue(inspectOption, Boolean.FALSE);
        // -i forces launch mode, since inspecting follows a launch. Because of this, -i combined
        // with -l or -c is rejected below.
        if (inspectApps)
        {
            launchApps = true;
        }

        boolean relaunchApps =
          (Boolean) parser.getOptionValue(relaunchOption, Boolean.FALSE);
        if (relaunchApps)
        {
            // relaunching implies launching
            launchApps = true;
        }

        // Rejects any two of list, close and launch together. Since -i and -f force launch, "-l
        // -f" and "-c -i" fail here.
        if ((listApps && (launchApps || closeApps)) ||
            (closeApps && (listApps || launchApps)) ||
            (launchApps && (listApps || closeApps)))
        {
            console.error("illegal arguments", true, true);
            return 1;
        }

        boolean listStages =
          (Boolean) parser.getOptionValue(listStagesOption, Boolean.FALSE);
        if (listStages)
        {
            // -q cannot be used with -i, -c or -l. Launch mode is still set, but the list-stages
            // branch below returns before any launch.
            if (inspectApps || closeApps || listApps)
            {
                console.error("illegal arguments", true, true);
                return 1;
            }
        }

        String stageId = (String) parser.getOptionValue(stageOption);
        // --stage is accepted only with -i or -c, where it picks one stage. It is rejected with -q
        // or a plain launch.
        if (stageId != null && !((inspectApps || closeApps)))
        {
            console.error("illegal arguments", true, true);
            return 1;
        }

        // this will be the merger of all found flags for launch
        JSONObject params = new JSONObject();
        // -p may be repeated. Each value is parsed as JSON and merged, in command-line order, into
        // the single params object passed to every launch.
        Vector paramValues = parser.getOptionValues(paramsOption);
        for (int i = 0; i < paramValues.size(); ++i)
        {
            String paramStr = (String) paramValues.get(i);
            try
            {
                JSONObject propertyObj = JsonUtil.parseAsJson(paramStr, true);
                // Pretty-printing is done only when FINEST logging is on. A JSONException here
                // affects only the log line, so it is ignored.
                if (logger.isLoggable(Level.FINEST))
                {
                    try
                    {
                        logger.finest("property: " + propertyObj.toString(2));
                    }
                    catch (JSONException je)
                    {
                        // skip
                    }
                }
                JsonUtil.merge(params, propertyObj);
            }
            catch (JSONException je)
            {
                logger.log(Level.SEVERE, "error parsing properties", je);
                console.error(je, true, false);
                // One unparsable -p value ends the command before the device is contacted.
                return 1;
            }
        }

        if (logger.isLoggable(Level.FINEST) && params.length() > 0)
        {
            try
            {
                logger.finest("merged object: " + params.toString(2));
            }
            catch (JSONException je)
            {
                // skip
            }
        }


        // see if any applications were specified
        final String[] apps = parser.getRemainingArgs();

        if (apps.length > 0)
        {
            // Listing apps accepts no app id arguments.
            if (listApps)
            {
                logger.log(Level.SEVERE, "illegal arguments");
                console.error("illegal arguments", true, true);
                return 1;
            }
            else
            {
              ArrayList<String> appIds = new ArrayList<>();
              for (String appId : apps) {
                // Same id hint as for package removal, e.g. "com.example.app_1.0_all.ipk" gives
                // "com.example.app". Either message ends the command.
                if (appId.toLowerCase().endsWith(".ipk")) {
                    int sep = appId.indexOf('_', appId.lastIndexOf(File.separatorChar) + 1);
                    if (sep != -1) {
                        String corrected = appId.substring(0, sep);
                        sep = corrected.lastIndexOf(File.separatorChar);
                        if (sep != -1)
                            corrected = corrected.substring(sep + 1);
                        console.error(appId + " is not a valid application id -- did you mean " + corrected + "?",
                                true, false);
                    } else {
                        console.error(appId + " is not a valid application id", true, false);
                    }
                    return 1;
                } else if (appIds.contains(appId)) {
                    // A repeated id is reported as a warning and dropped; the first occurrence
                    // keeps its place.
                    console.error("skipping duplicate app id " + appId, false, false);
                } else {
                  appIds.add(appId);
                }
              }
              try
              {
                  // List-stages uses only the first app id; any others are ignored.
                  if (listStages)
                  {
                      String appId = appIds.get(0);
                      listStages(deviceName, deviceMgr, appId);
                      return 0;
                  }
                  else if (closeApps)
                  {
                      // With --stage only that stage of the first app is closed. Without it every
                      // listed app is closed.
                      if (stageId != null)
                      {
                          String appId = appIds.get(0);

                          closeAppStage(deviceName, deviceMgr,
                              appId, stageId);
                      }
                      else
                      {
                          closeApps(deviceName, deviceMgr,
                              appIds.toArray(new String[appIds.size()]));
                      }

                      return 0;
                  }

                  // Inspect takes exactly one app. Close has already returned, so this check
                  // applies only in launch mode.
                  if (inspectApps && appIds.size() > 1)
                  {
                      console.error("only one application may be inspected.",
                          true, false);
                      return 1;
                  }
                  else if (inspectApps && stageId != null)
                  {
                      // With --stage an existing stage is inspected, and nothing is launched.
                      String appId = appIds.get(0);
                      inspectAppStage(deviceName, deviceMgr, appId,
                          stageId);
                  }
                  else
                  {
                      launchApps(deviceName, deviceMgr, relaunchApps, params,
                          appIds.toArray(new String[appIds.size()]));

                      // With -i the single app is launched first, then its last stage is inspected
                      // over a new connection.
                      if (inspectApps)
                      {
                          // appIds.size() == 1 checked above
                          String appId = appIds.get(0);
                          inspectApp(deviceName, deviceMgr, appId);
                      }
                  }

                  return 0;
              }
              catch (IOException ioe)
              {
                  logger.log(Level.SEVERE, "app manager error", ioe);
                  console.error(ioe, true, false);
                  return 1;
              }
            }
        }
        else if (listApps)
        {
            try
            {
                // list the applications
                listApps(deviceName, deviceMgr);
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
     * Returns the stage listing for a running application on device.
     * @param deviceName the target device name
     * @param deviceMgr the device manager
     * @param appPattern the application id pattern
     */
    private void listStages(String deviceName, DeviceManager deviceMgr,
        String appPattern) throws IOException
    {
        Device device = getDevice(deviceName, deviceMgr);

        // connect to the device
        AppManager appMgr = new AppManager(device.connect());

        // Messages and lookups use the id returned here, not the pattern as typed.
        String appId = getMatchingAppId(appMgr, appPattern);

        // list the stages
        console.message("listing stages for application " + appId +
            " on device " + getDeviceDescription(device));

        RunningAppInfo app = appMgr.findRunningApp(appId);
        if (app == null)
        {
            // Not running is reported as an IOException, which parse turns into exit status 1.
            throw new IOException("application " + appId + " is not running");
        }

        String[] ids = app.getProcessIds();
        StringBuilder buf = new StringBuilder();
        // Output looks like "com.example.app: {1001, 1002}", with the process ids joined by ", ".
        buf.append(appId + ": {");
        String id;
        for (int i = 0; i < ids.length; i++)
        {
            id = ids[i];
            if (i  > 0)
                buf.append(", ");

            buf.append(id);
        }
        buf.append("}");

        console.message(buf.toString());
    }

    /**
     * Closes a set of applications on device.
     * @param deviceName the target device name
     * @param deviceMgr the device manager
     * @param appPatterns the application id patterns
     */
    private void closeApps(String deviceName, DeviceManager deviceMgr, String[] appPatterns) throws IOException
    {
        Device device = getDevice(deviceName, deviceMgr);

        // connect to the device
        AppManager appMgr = new AppManager(device.connect());

        // close the applications
        for (String appPattern : appPatterns)
        {
          String appId = getMatchingAppId(appMgr, appPattern);
          console.message("closing application " + appId + " on device " + getDeviceDescription(device));

          RunningAppInfo app = appMgr.findRunningApp(appId);
          // An app that is not running is skipped. The "closing" message has already been printed
          // for it.
          if (app != null)
          {
              appMgr.closeApp(app);
          }
        }
    }

    /**
     * Closes a application stage on device.
     * @param deviceName the target device name
     * @param deviceMgr the device manager
     * @param appPattern the application id pattern
     * @param stageId the stageId
     */
    private void closeAppStage(String deviceName, DeviceManager deviceMgr, String appPattern, String stageId) throws IOException
    {
        Device device = getDevice(deviceName, deviceMgr);

        // connect to the device
        AppManager appMgr = new AppManager(device.connect());
        String appId = getMatchingAppId(appMgr, appPattern);

        RunningAppInfo app = appMgr.findRunningApp(appId);
        if (app == null)
        {
            throw new IOException("application " + appId + " is not running");
        }

        // find the stageId
        boolean foundIt = false;
        // The stage id must exactly match one of the app's process ids before any close is sent.
        String[] ids = app.getProcessIds();
        for (String id : ids)
        {
            if (id.equals(stageId))
            {
                foundIt = true;
                break;
            }
        }

        if (!foundIt)
        {
            throw new IOException("application " + appId + " does not have stage with id " + stageId);
        }


        // close the applications stage
        console.message("closing stage " + stageId + " of application " + appId + " on device " + getDeviceDescription(device));
        appMgr.closeApp(app, stageId);
    }

    /**
     * Launches a set of applications on device.
     * @param deviceName the target device name
     * @param deviceMgr the device manager
     * @param relaunch a relaunch flag
     * @param params a set of parameters
     * @param appPatterns the application id patterns
     */
    private void launchApps(String deviceName, DeviceManager deviceMgr,
            boolean relaunch, JSONObject params, String[] appPatterns) throws IOException
    {
        Device device = getDevice(deviceName, deviceMgr);

        // connect to the device
        DeviceConnection connection = device.connect();

        // set display state to on
        new DisplayUtil(connection).setDisplayState(true);
        AppManager appMgr = new AppManager(connection);

        // launch the applications
        for (String appPattern : appPatterns)
        {
            String appId = getMatchingAppId(appMgr, appPattern);
            console.message("launching application " + appId + " on device " + getDeviceDescription(device));
            appMgr.launchApp(appId, relaunch, params);
        }
    }

    /**
     * Inspects the last stage of a running application on device.
     * @param deviceName the target device name
     * @param deviceMgr the device manager
     * @param appPattern the application id pattern
     */
    private void inspectApp(String deviceName, DeviceManager deviceMgr,
        String appPattern) throws IOException
    {
        Device device = getDevice(deviceName, deviceMgr);

        // connect to the device
        AppManager appMgr = new AppManager(device.connect());
        String appId = getMatchingAppId(appMgr, appPattern);
        RunningAppInfo app = appMgr.findRunningApp(appId);
        if (app == null)
        {
            throw new IOException("application " + appId + " is not running");
        }

        // get the last stage id
        String[] ids = app.getProcessIds();
        // The final entry of the process id list is taken as the last stage to inspect.
        String pid = ids[ids.length - 1];

        // inspect the application
        console.message("inspecting application " + appId + " on device " + getDeviceDescription(device));
        appMgr.inspectApp(app, pid);
    }

    /**
     * Inspects an application stage process on device.
     * @param deviceName the target device name
     * @param deviceMgr the device manager
     * @param appPattern the application id pattern
     * @param stageId the stageId
     */
    private void inspectAppStage(String deviceName, DeviceManager deviceMgr, String appPattern, String stageId) throws IOException
    {
        Device device = getDevice(deviceName, deviceMgr);

        // connect to the device
        AppManager appMgr = new AppManager(device.connect());
        String appId = getMatchingAppId(appMgr, appPattern);
        RunningAppInfo app = appMgr.findRunningApp(appId);
        if (app == null)
        {
            throw new IOException("application " + appId + " is not running");
        }

        // find the stageId
        boolean foundIt = false;
        // The stage id must exactly match one of the app's process ids before the inspector is
        // opened.
        String[] ids = app.getProcessIds();
        for (String id : ids)
        {
            if (id.equals(stageId))
            {
                foundIt = true;
                break;
            }
        }

        if (!foundIt)
        {
            throw new IOException("application " + appId + " does not have stage with id " + stageId);
        }

        // inspect the applications stage
        console.message("inspecting stage " + stageId + " of application " + appId + " on device " + getDeviceDescription(device));
        appMgr.inspectApp(app, stageId);
    }


}
