/*
 * Packages one or more application source directories into an IPK, installs it on a device,
 * launches the first application id found, and prints that application's log until the stream ends
 * or the JVM shuts down. The parse method drives the whole sequence. It runs base-class parsing,
 * then reads the transport and packaging options, then handles the early exits for listing devices
 * or apps, then packages, installs, launches and follows the log. The log stream and a volatile
 * terminated flag are shared between monitorLog and a shutdown hook. A shutdown therefore closes
 * the stream and the app, and the read failure that follows is not reported as an error.
 */
package com.belraria.webos.tools.shell;

import com.belraria.webos.device.Device;
import com.belraria.webos.device.DeviceConnection;
import com.belraria.webos.device.DeviceManager;
import com.belraria.webos.device.TransportFactory;
import com.belraria.webos.shell.MessageConsole;
import com.belraria.webos.shell.TransportOptions;
import com.belraria.webos.shell.TransportOptionsParser;
import com.belraria.webos.tools.appmanager.AppManager;
import com.belraria.webos.tools.internal.shell.PackagingOptions;
import com.belraria.webos.tools.internal.shell.PackagingOptionsParser;
import com.belraria.webos.tools.logger.AppLogEntry;
import com.belraria.webos.tools.logger.AppLogStream;
import com.belraria.webos.tools.logger.LogManager;
import com.belraria.webos.tools.logger.Timestamp;
import com.belraria.webos.tools.packagemanager.PackageManager;
import com.belraria.webos.tools.packager.FilterContainer;
import com.belraria.webos.tools.packager.PackageConfig;
import com.belraria.webos.tools.packager.PackageContents;
import com.belraria.webos.tools.packager.PackageFilter;
import com.belraria.webos.tools.packager.PackageScanner;
import com.belraria.webos.tools.packager.PackageValidator;
import com.belraria.webos.tools.packager.Packager;
import com.belraria.webos.tools.packager.PackagerException;
import com.belraria.webos.tools.util.DisplayUtil;
import com.belraria.webos.tools.validator.ValidateException;
import com.belraria.webos.util.JsonUtil;
import com.belraria.webos.util.ResourceLoader;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for running an application.
 */

public class Run extends Command {
  // -----------------------------------------------------------------
  // Class
  // -----------------------------------------------------------------

  /**
   * Location of run usage file.
   */
  private static final String USAGE_PATH = "run-usage.txt";

  // -----------------------------------------------------------------
  // Details
  // -----------------------------------------------------------------

  /**
   * Gets the usage text.
   *
   * @return  The usage text.
   */
  protected String getUsageText() {
    // The usage resource is loaded relative to this class, and every "${command}" placeholder
    // becomes getCommand(), so the text shows the name the command was invoked under.
    try {
      ResourceLoader loader = new ResourceLoader(Run.class);
      String usage = loader.getResourceAsString(USAGE_PATH).trim();
      // Replace command name.
      usage = usage.replaceAll("\\$\\{command\\}", getCommand());
      return usage;
    }
    catch (IOException e) {
      getLogger().log(Level.SEVERE, "error reading usage", e);
    }
    // Reached only when the resource cannot be read; the caller gets null instead of an exception.
    return null;
  }

  /** Transport options parser. */
  protected TransportOptionsParser transportOptionsParser;
  /**
   * Parser for the output directory, package properties and filters read in parse; like the
   * transport parser, it is created in addParserOptions.
   */
  protected PackagingOptionsParser packagingOptionsParser;

  /** Device option. */
  protected CmdLineParser.Option deviceOption;
  /** List devices option. */
  protected CmdLineParser.Option listDevicesOption;
  /** List apps option */
  protected CmdLineParser.Option listOption;

  /**
   * Adds the parser options.
   *
   * @param parser The parser.
   */
  protected void addParserOptions(CmdLineParser parser) {
    // Base options go on the same parser first; the transport and packaging parsers add their
    // options to this shared parser and read their values from it later in parse.
    super.addParserOptions(parser);

    // Add transport options.
    transportOptionsParser = new TransportOptionsParser(parser);

    // Add packaging options.
    packagingOptionsParser = new PackagingOptionsParser(parser, getLogger());

    // Add "device", "device-list" and "list" options.
    deviceOption = parser.addStringOption('d', "device");
    // "device-list" has only a long form, while "device" and "list" also accept -d and -l.
    listDevicesOption = parser.addBooleanOption("device-list");
    listOption = parser.addBooleanOption('l', "list");
  }

  /**
   * Parses the command-line arguments passed to the command.
   *
   * @param args  The command-line arguments.
   *
   * @return  A return code indicating success or failure.
   */
  public int parse(String[] args) throws CmdLineParser.OptionException {

    // Allow base class to parse first.
    int result = super.parse(args);
    // Any value other than CONTINUE_PARSING from the base class ends the command with that exit
    // code. CONTINUE_PARSING means run goes on to handle its own options.
    if (result != CONTINUE_PARSING) {
      return result;
    }

    Logger logger = getLogger();
    CmdLineParser parser = getParser();
    MessageConsole console = getConsole();

    // Parse transport options.
    TransportOptions transportOptions = transportOptionsParser.parse();

    // Set up device manager
    DeviceManager deviceMgr = new DeviceManager();
    try {
      // Without transport options the manager keeps its default transports; with them, "novacom"
      // is removed and replaced by a transport built from protocol, host and port.
      if (transportOptions != null) {
        deviceMgr.removeTransports("novacom");
        deviceMgr.addTransport(new TransportFactory().getTransport(
            transportOptions.getProtocol(), transportOptions.getHost(),
            transportOptions.getPort()));
      }
    }
    catch (TransportFactory.TransportFactoryException e){
      logger.log(Level.SEVERE, "error parsing options", e);
      console.error(e, true, true);
      // A bad transport specification exits with 2, while failures reading packaging options below
      // exit with 1.
      return 2;
    }

    // Parse packaging options.
    PackagingOptions pkgOptions = null;
    try {
      pkgOptions = packagingOptionsParser.parse();
    }
    catch (JSONException e) {
      logger.log(Level.SEVERE, "error parsing options", e);
      console.error(e, true, false);
      return 1;
    }
    catch (IOException e) {
      logger.log(Level.SEVERE, "error parsing options", e);
      console.error(e, true, false);
      return 1;
    }

    // Parse specific options.
    boolean listDevices = (Boolean)parser.getOptionValue(listDevicesOption,
        Boolean.FALSE);
    // Null when -d is absent; both listApps and getDevice then receive null.
    String deviceName = (String)parser.getOptionValue(deviceOption);
    boolean listApps = (Boolean)parser.getOptionValue(listOption, Boolean.FALSE);

    String[] remainingArgs = parser.getRemainingArgs();
    // The device-list flag is exclusive: any directory argument, -d or -l alongside it is rejected
    // with code 1, otherwise devices are listed and nothing is packaged.
    if (listDevices) {
      if (remainingArgs.length > 0 || deviceName != null || listApps) {
        logger.log(Level.SEVERE, "illegal arguments");
        console.error("illegal arguments", true, true);
        return 1;
      }

      try {
        listDevices(deviceMgr);
      }
      catch (IOException e) {
        console.error(e, true, false);
        return 1;
      }
      return 0;
    }

    // The list flag may be combined with -d to choose the device, but not with directories.
    if (listApps) {
      if (remainingArgs.length > 0) {
        logger.log(Level.SEVERE, "illegal arguments");
        console.error("illegal arguments", true, true);
        return 1;
      }

      try {
        listApps(deviceName, deviceMgr);
      }
      catch (IOException e) {
        logger.log(Level.SEVERE, "app manager error", e);
        console.error(e, true, false);
        return 1;
      }

      return 0;
    }

    // Test for missing arguments.
    if (remainingArgs.length == 0) {
      // -= WARNING =- Do not spell check the following text!
      console.error("missing arguments", true, true);
      return 2;
    }

    // Create directory list
    List<File> dirs = new ArrayList<File>();
    // Each remaining argument is a source directory; all of them go into one package configuration
    // with the same filter.
    for (String d: remainingArgs) {
      dirs.add(new File(d));
    }

    // Create package output dir tree to hold application package
    File tempDir = null;
    try {
      // The parser may yield null, so a default instance is created to carry the output directory.
      if (pkgOptions == null) {
        pkgOptions = new PackagingOptions();
      }
      if (pkgOptions.getPackageOutputDir() == null) {
        // createTempFile reserves a unique name as a plain file in the default temp directory with
        // the suffix ".tmp"; the file is deleted and recreated as a directory under that name.
        File outputDir = File.createTempFile("palm-run", null, null);
        if (!outputDir.delete()) {
          logger.log(Level.SEVERE, "failed to create temp dir " + outputDir);
          console.error("failed to create temp dir " + outputDir, true, false);
          return 1;
        }
        if (!outputDir.mkdirs()) {
          logger.log(Level.SEVERE, "failed to create temp dir " + outputDir);
          console.error("failed to create temp dir " + outputDir, true, false);
          return 1;
        }
        outputDir.deleteOnExit();
        // Remembered so that later steps can tell a generated directory from one supplied by the
        // user.
        tempDir = outputDir;
        pkgOptions.setPackageOutputDir(outputDir);
      }
    }
    catch (IOException e) {
      logger.log(Level.SEVERE, "failed to create temp dir", e);
      console.error(e, true, false);
      return 1;
    }

    // Package application
    File ipkFile = null;
    String appId = null;
    try {
      File outputDir = pkgOptions.getPackageOutputDir();
      // A user-supplied directory must already exist and be writable; a generated one passes these
      // checks.
      if (!outputDir.exists()) {
        throw new ValidateException("\"" + outputDir + "\" does not exist");
      }
      if (!outputDir.isDirectory() || !outputDir.canWrite()) {
        throw new ValidateException("\"" + outputDir + "\" is not a writable directory");
      }

      // Create the configuration object.
      PackageConfig config = new PackageConfig();

      // Set the package properties.
      JSONObject properties = new JSONObject();
      // All property objects from the options are merged in order into one object that becomes the
      // package properties.
      JSONObject[] propList = pkgOptions.getPackageProperties();
      for (JSONObject obj: propList) {
        JsonUtil.merge(properties, obj);
      }
      config.setProperties(properties);

      // Set the package filters.
      PackageFilter filter = null;
      PackageFilter[] filters = pkgOptions.getPackageFilters();
      // No filters leaves filter null, one filter is used as is, and two or more are wrapped in a
      // single FilterContainer.
      if (filters.length > 0) {
        if (filters.length == 1) {
          filter = filters[0];
        }
        else {
          filter = new FilterContainer(filters);
        }
      }

      // Add the sources to the package configuration.
      for (File dir : dirs) {
        config.addSource(dir, filter);
      }

      // Scan the contents of the application.
      PackageScanner scanner = new PackageScanner(config);
      PackageContents contents = scanner.readContents();

      // Test for missing ids.
      String[] appIds = contents.getAppIds();
      // The scan must yield at least one id; with several, only the first is launched.
      if (appIds.length == 0) {
        throw new ValidateException("no application ids found");
      }

      // Select first application id in list to launch, ignore rest
      appId = appIds[0];

      // Validate the package contents.
      PackageValidator validator = new PackageValidator(contents);
      // Runs after the id check, so a tree without ids fails with "no application ids found"
      // before any other validation message.
      validator.validate();

      // Create IPK file.
      Packager packager = new Packager(contents);

      String ipkName = packager.getIpkFilename();
      if (console != null) {
        console.message("creating package " + ipkName + " in " + outputDir);
      }

      // Writes the IPK into the output directory and returns its file, which is later passed to
      // installPackage.
      ipkFile = packager.createPackage(outputDir);
      // A package in the generated directory is marked after it, so it is removed first.
      if (outputDir == tempDir) {
        ipkFile.deleteOnExit();
      }
    }
    catch (JSONException e) {
      logger.log(Level.SEVERE, "packaging error", e);
      console.error(e, true, false);
      return 1;
    }
    catch (PackagerException e) {
      logger.log(Level.SEVERE, "packaging error", e);
      console.error(e, true, false);
      return 1;
    }

    // Install package on device
    PackageManager pkgMgr = null;
    DeviceConnection connection = null;
    try {
      // Connect to device
      Device device = getDevice(deviceName, deviceMgr);
      connection = device.connect();

      pkgMgr = new PackageManager(connection);

      console.message("installing package " + ipkFile +
          " on device " + getDeviceDescription(device));
      pkgMgr.installPackage(ipkFile);

      // Turn on the screen if it is off.
      DisplayUtil util = new DisplayUtil(connection);
      util.setDisplayState(true);

      // Launch app
      AppManager appMgr = new AppManager(connection);

      console.message("launching application " + appId +
          " on device " + getDeviceDescription(device));
      appMgr.launchApp(appId, true, null);

      // Monitor log
      LogManager logMgr = new LogManager(connection);

      console.message("following logs for application " + appId +
          " on device " + getDeviceDescription(device));

      // Final copy so that the anonymous shutdown hook can capture the id.
      final String launchAppId = appId;
      // On shutdown, for example after an interrupt, the hook sets streamTerminated before closing
      // the stream. The read in monitorLog that then fails is swallowed, and the app is closed
      // even if logging already ended. Exceptions are dropped because the JVM is exiting.
      Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public void run() {
          try {
            if (!streamTerminated && activeLogStream != null) {
              getLogger().finest("stop following");
              streamTerminated = true;
              activeLogStream.close();
            }
            appMgr.closeApp(launchAppId);
          }
          catch (Exception e) {}
        }
      });
      // Blocks on the calling thread until the log stream returns no more entries or is closed.
      monitorLog(logMgr, launchAppId, console);

      return 0;
    }
    catch (IOException e) {
      logger.log(Level.SEVERE, "i/o error", e);
      console.error(e, true, false);
      return 1;
    }
  }

  /**
   * Created lazily on first use and shared by every instance of this class.
   */
  private static SimpleDateFormat dateFormat;

  /**
   * The pattern gives eight date digits, a dash, then hours:minutes:seconds, formatted in the
   * JVM's default time zone.
   */
  public static SimpleDateFormat getDefaultDateFormat() {
    if (dateFormat == null) {
      dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
      dateFormat.setTimeZone(TimeZone.getDefault());
    }

    return dateFormat;
  }

  /**
   * Written by monitorLog and read by the shutdown hook thread; the volatile flag lets the reading
   * thread see that the hook has closed the stream.
   */
  private AppLogStream activeLogStream = null;
  private volatile boolean streamTerminated = false;

  private void monitorLog(LogManager logMgr, String appId,
                          MessageConsole console) throws IOException {

    try {
      // Reset on each call so that a previous termination does not hide new read errors.
      streamTerminated = false;
      activeLogStream = logMgr.getLogs(appId, true);

      AppLogEntry entry = null;
      // Each entry is printed as soon as it arrives; a null entry ends following normally.
      while ((entry = activeLogStream.readLogEntry()) != null) {
        printLogEntry(entry, console);
      }
    }
    catch (IOException e) {
      // An IOException is expected after the hook closes the stream and is swallowed; any other
      // failure is rethrown to parse, which returns 1.
      if (!streamTerminated) {
        throw e;
      }
    }
    finally {
      // Closed here only when the hook has not already closed it, so the stream is not closed
      // twice.
      if (!streamTerminated && activeLogStream != null) {
        activeLogStream.close();
      }
    }
  }

  private void printLogEntry(AppLogEntry entry, MessageConsole console) {
    Timestamp timestamp = entry.getTimestamp();
    // The microseconds are zero-padded to six digits, so a value of 42 gives a stamp ending in
    // ".000042".
    String stamp =
        getDefaultDateFormat().format(timestamp.getTime()) + "." +
        String.format("%06d", timestamp.getMicroSec());
    String file = entry.getFile();
    int line = entry.getLine();
    String level = entry.getLevel();
    String message = entry.getMessage();

    String output;
    // File and line are appended only when the line is positive and the file is non-empty.
    if (line > 0 && file != null && file.length() > 0) {
      // The "#" format prints the line without grouping, for example "[stamp] error: msg,
      // app.js:1234" rather than "1,234".
      output = MessageFormat.format("[{0}] {1}: {2}, {3}:{4,number,#}", stamp, level, message, file, line);
    }
    else {
      output = MessageFormat.format("[{0}] {1}: {2}", stamp, level, message);
    }

    console.message(output);
  }
}
