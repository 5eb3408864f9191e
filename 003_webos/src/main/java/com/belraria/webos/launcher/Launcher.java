package com.belraria.webos.launcher;

import com.belraria.novacom.INovacomDevice;
import com.belraria.webos.tools.VersionInfo;
import com.belraria.webos.util.AppManagerUtil;
import com.belraria.webos.util.CmdLineUtil;
import com.belraria.webos.util.JsonUtil;
import com.belraria.webos.util.Logging;
import com.belraria.webos.util.NovacomHelper;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher.
 */
public class Launcher
{
	/**
	 * Lets main handle every app-manager or JSON failure with a single catch type.
	 */
	public static class LauncherException extends Exception
	{
		private static final long serialVersionUID = -1566013206142862749L;

		public LauncherException(String message)
		{
			super(message);
		}

		public LauncherException(Throwable t)
		{
			super(t);
		}
	}

	/**
	 * Name shown in usage, error and status output; can be overridden with the palm.command system
	 * property.
	 */
	private static final String COMMAND = System.getProperty("palm.command", "launcher");

	private static void usage()
	{
		CmdLineUtil.printUsage(COMMAND, Launcher.class.getResourceAsStream("/com/belraria/webos/launcher/Usage.txt"));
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

	private static void version()
	{
		String version = VersionInfo.BUILD_INFO.getVersionString();

		if (version != null)
		{
			CmdLineUtil.printMessage(COMMAND, version);
		}
	}

	// Always allow deprecated options.
	private static boolean allowDeprecatedOptions = true;

	private static NovacomHelper novacomHelper = new NovacomHelper();

	/**
	 * Launcher driver.
	 * <p>
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		// With no arguments at all, print usage and exit with status 0.
		if (args.length == 0)
		{
			usage();
			System.exit(0);
		}

		CmdLineParser parser = new CmdLineParser();

		// discoverable options
		CmdLineParser.Option optHelp = parser.addBooleanOption("help");
		CmdLineParser.Option optVersion = parser.addBooleanOption("version");
		CmdLineParser.Option optList = parser.addBooleanOption('l', "list");
		CmdLineParser.Option optClose = parser.addBooleanOption('c', "close");
		CmdLineParser.Option optParams = parser.addStringOption('p', "params");
		CmdLineParser.Option optInspect = parser.addBooleanOption('i', "inspect");
		CmdLineParser.Option optRelaunch = parser.addBooleanOption('f', "relaunch");

		// novacom options
		novacomHelper.addNovacomOptions(parser);

		// deprecated options
		CmdLineParser.Option optOpen = null;
		// --open is registered only here; when it is not registered, optOpen stays null and the
		// guard below keeps it from being queried.
		if (allowDeprecatedOptions)
		{
			optOpen = parser.addBooleanOption('o', "open");
		}

		// add the logging options
		Logging.resetLogging();
		CmdLineParser.Option[] logOpts = Logging.addLoggingOptions(parser);

		try
		{
			parser.parse(args);
			Logging.parseLoggingOptions(parser, logOpts);
		}
		catch (CmdLineParser.OptionException e)
		{
			Logging.getLogger().log(Level.SEVERE, "error parsing command line options", e);
			error(e, true);
			// Exit status 2 is used for option and novacom setup errors, 1 for bad arguments or
			// device failures, and 0 for success.
			System.exit(2);
		}

		if (Logging.getLogger().isLoggable(Level.CONFIG))
		{
			Logging.getLogger().log(Level.CONFIG, VersionInfo.BUILD_INFO.getVersionString());
		}

		// check to see if help was requested
		Boolean help = (Boolean) parser.getOptionValue(optHelp, Boolean.FALSE);

		if (help)
		{
			usage();
			System.exit(0);
		}

		// check to see if version was requested
		Boolean showVersion = (Boolean) parser.getOptionValue(optVersion, Boolean.FALSE);

		if (showVersion)
		{
			version();
			System.exit(0);
		}

		// NovacomOptions
		NovacomHelper.NovacomOptions options = null;

		try
		{
			options = novacomHelper.getNovacomOptions(parser);

			// Listing devices ends the run before any app options are checked or a device is
			// connected.
			if (options.isListDevices())
			{
				String[] devices = novacomHelper.listDevices(options);
				for (String device : devices)
				{
					message(device);
				}
				System.exit(0);
			}
		}
		catch (NovacomHelper.NovacomHelperException e)
		{
			Logging.getLogger().log(Level.SEVERE, "novacom exception", e);
			error(e, true);
			System.exit(2);
		}

		// check to see if just list applications was requested
		Boolean list = (Boolean) parser.getOptionValue(optList, Boolean.FALSE);

		// check to see if application(s) were to be close, the default is to
		// launch application(s)
		Boolean close = (Boolean) parser.getOptionValue(optClose, Boolean.FALSE);

		// check for deprecated options
		Boolean launch = Boolean.FALSE;
		if (allowDeprecatedOptions)
		{
			launch = (Boolean) parser.getOptionValue(optOpen, Boolean.FALSE);
		}

		// default to launch
		if (!launch && !close && !list)
		{
			launch = Boolean.TRUE;
		}

		// check if to inspect mode was requested
		Boolean inspect = (Boolean) parser.getOptionValue(optInspect, Boolean.FALSE);
		// Inspect and relaunch both imply launch, so combining either with --close or --list is
		// rejected below.
		if (inspect)
		{
			launch = Boolean.TRUE;
		}

		// check if to relaunch mode was requested
		Boolean relaunch = (Boolean) parser.getOptionValue(optRelaunch, Boolean.FALSE);
		if (relaunch)
		{
			launch = Boolean.TRUE;
		}

		// check for incompatible options
		if ((list && (launch || close)) || (close && (list || launch)) || (launch && (list || close)))
		{
			error("illegal arguments", true);
			System.exit(1);
		}

		// make sure no duplicate application ids
		ArrayList<String> apps = new ArrayList<String>();

		String[] remainingArgs = parser.getRemainingArgs();
		for (String arg : remainingArgs)
		{
			if (!apps.contains(arg))
			{
				apps.add(arg);
			}
		}

		// --list takes no application ids.
		if (list && apps.size() > 0)
		{
			error("illegal arguments", true);
			System.exit(1);
		}

		// validate application ids
		for (String app : apps)
		{
			// A package filename is rejected, case-insensitively; the text before the file name's
			// first underscore is suggested, so "com.x.app_1.0_all.ipk" suggests "com.x.app".
			// Exits on the first bad id.
			if (app.toLowerCase().endsWith(".ipk"))
			{
				int index = app.indexOf('_', app.lastIndexOf(File.separatorChar) + 1);

				if (index != -1)
				{
					String appId = app.substring(0, index);
					error(app + " is not a valid application id -- did you mean " + appId + "?", false);
				}
				else
				{
					error(app + " is not a valid application id", false);
				}

				System.exit(1);
			}
		}

		// get the parameters, if any
		JSONObject params = new JSONObject();

		@SuppressWarnings("unchecked")
		Vector<String> paramsList = parser.getOptionValues(optParams);

		// make sure parameters are only used in conjunction with the open
		// command
		if (paramsList.size() > 0 && !launch)
		{
			error("illegal arguments", true);
			System.exit(1);
		}

		// Each -p value must be a JSON object, and the values are merged into one object in the
		// order given. Any parse error exits with status 1.
		for (int i = 0; i < paramsList.size(); i++)
		{
			String paramsStr = paramsList.get(i);

			try
			{
				JSONObject paramObj = JsonUtil.parseAsJson(paramsStr, true);

				if (Logging.getLogger().isLoggable(Level.FINEST))
				{
					try
					{
						// toString(2) may throw; this is only logging, so the failure is ignored.
						Logging.getLogger().finest("param: " + paramObj.toString(2));
					}
					catch (JSONException e)
					{
						// no-op
					}
				}

				JsonUtil.merge(params, paramObj);
			}
			catch (JSONException e)
			{
				Logging.getLogger().log(Level.SEVERE, "error parsing command line options", e);
				error(e, false);
				System.exit(1);
			}
		}

		if (Logging.getLogger().isLoggable(Level.FINEST) && params.length() > 0)
		{
			try
			{
				Logging.getLogger().finest("merged object: " + params.toString(2));
			}
			catch (JSONException e)
			{
				// no-op
			}
		}

		// connect to the device
		INovacomDevice device = null;
		// The device is connected only after all argument validation, so bad arguments fail
		// without a connection.
		try
		{
			String deviceName = novacomHelper.getDeviceName(options);
			message("connecting to device " + deviceName);
			device = novacomHelper.connectDevice(options);
		}
		catch (NovacomHelper.NovacomHelperException e)
		{
			Logging.getLogger().log(Level.SEVERE, "novacom exception", e);
			error(e, false);
			System.exit(1);
		}

		// Apps are handled in order; the first failure exits with status 1 and leaves the rest
		// untouched. Relaunch closes before launching, and inspect runs after the launch.
		if (!apps.isEmpty())
		{
			for (String app : apps)
			{
				try
				{
					if (close)
					{
						message("closing application " + app);
						closeApp(device, app);
					}
					else
					{
						if (relaunch)
						{
							message("closing application " + app);
							closeApp(device, app);
						}
						message("launching application " + app);
						launchApp(device, app, params);
						if (inspect)
						{
							message("inspecting application " + app);
							inspectApp(device, app);
						}
					}
				}
				catch (LauncherException e)
				{
					Logging.getLogger().log(Level.SEVERE, "Launcher exception", e);
					error(e, false);
					System.exit(1);
				}
			}
			System.exit(0);
		}

		// was the --list command line option used
		if (list)
		{
			try
			{
				message("listing applications");
				listApps(device);
				System.exit(0);
			}
			catch (LauncherException e)
			{
				Logging.getLogger().log(Level.SEVERE, "Launcher exception", e);
				error(e, false);
				System.exit(1);
			}
		}

		// Reached only with no app ids and without --list, which is a launch with nothing to
		// launch. Usage is printed after connecting, and the exit status is 0.
		usage();
		System.exit(0);
	}

	/**
	 * Launch an app.
	 * <p>
	 * 
	 * @param device
	 *            a Novacom device interface
	 * @param id
	 *            the id of app to launch
	 * @param params
	 *            the app parameters
	 * @throws LauncherException
	 */
	public static void launchApp(INovacomDevice device, String id, JSONObject params) throws LauncherException
	{
		// Wraps the app-manager failure so main sees only LauncherException.
		try {
			AppManagerUtil.launchApp(device, id, params);
		} catch (AppManagerUtil.AppManagerException e) {
			throw new LauncherException(e);
		}
	}

	/**
	 * Open the inspector.
	 * <p>
	 * 
	 * @param device
	 *            a Novacom device interface
	 * @param id
	 *            the id of the application to inspect
	 * @throws LauncherException
	 */
	public static void inspectApp(INovacomDevice device, String id) throws LauncherException
	{
		try {
			AppManagerUtil.inspectApp(device, id);
		} catch (AppManagerUtil.AppManagerException e) {
			throw new LauncherException(e);
		}
	}

	/**
	 * Close an app.
	 * <p>
	 * 
	 * @param device
	 *            a Novacom device interface
	 * @param id
	 *            the id of the app to close
	 * @throws LauncherException
	 */
	public static void closeApp(INovacomDevice device, String id) throws LauncherException
	{
		try {
			AppManagerUtil.closeApp(device, id);
		} catch (AppManagerUtil.AppManagerException e) {
			throw new LauncherException(e);
		}
	}

	/**
	 * List applications.
	 * <p>
	 * 
	 * @param device
	 *            a Novacom device interface
	 * @throws LauncherException
	 */
	public static void listApps(INovacomDevice device) throws LauncherException
	{
		try
		{
			JSONArray apps = AppManagerUtil.listApps(device);
			JSONArray runningApps = AppManagerUtil.listRunningApps(device);

			for (int i = 0; i < apps.length(); i++)
			{
				// Each app prints as `id version "title"`, prefixed with "* " when its id is in
				// the running list, for example `* com.x.app 1.0 "X"`.
				JSONObject o = (JSONObject) apps.get(i);
				String title = o.getString("title");
				String id = o.getString("id");
				String version = o.optString("version", null);
				if (version == null)
				{
					version = "?";
				}
				boolean running = false;

				for (int j = 0; j < runningApps.length(); j++)
				{
					JSONObject runningApp = (JSONObject) runningApps.get(j);
					String runningId = runningApp.getString("id");
					if (id.equals(runningId))
					{
						running = true;
						break;
					}
				}

				String line = "";
				if (running)
				{
					line = "* ";
				}
				message(line + id + " " + version + " \"" + title + "\"");
			}
		}
		catch (AppManagerUtil.AppManagerException e)
		{
			throw new LauncherException(e);
		}
		catch (JSONException e)
		{
			throw new LauncherException(e);
		}
	}
}
