/*
 * Checks webOS application directories from the command line. main reads the help, version and
 * logging options, then calls checkApp on each remaining argument. checkApp reads the root
 * appinfo.json into a JSONObject and passes it to validateAppInfo, which checks required fields
 * and values, and then to checkLocalization, which compares the non-localized keys of each
 * resources/<locale>/appinfo.json with the root file. Exit code 0 means success, help or version;
 * 2 means a usage error; 1 means an invalid application.
 */
package com.belraria.webos.validator;

import com.belraria.webos.jpkg.ipk.ControlDataInvalidException;
import com.belraria.webos.jpkg.ipk.PackageName;
import com.belraria.webos.jpkg.ipk.PackageVersion;
import com.belraria.webos.tools.VersionInfo;
import com.belraria.webos.util.CmdLineUtil;
import com.belraria.webos.util.JsonUtil;
import com.belraria.webos.util.Logging;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;
import jargs.gnu.CmdLineParser.OptionException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Validator {

	/**
	 * The base failure for an invalid application; it carries either a message or a wrapped IO or
	 * JSON error as its cause.
	 */
	public static class BadAppException extends Exception {
		private static final long serialVersionUID = -6573754431128828889L;
		public BadAppException(String message) { super(message); }
		public BadAppException(Throwable t) { super(t); }
	}
	
	public static class AppInfoException extends BadAppException {
		private static final long serialVersionUID = -771860879254886874L;
		public AppInfoException(String message) { super(message); }
		public AppInfoException(Throwable t) { super(t); }
	}
	
	/**
	 * Keys that a locale's appinfo.json may contain only if their string value matches the root
	 * file; checkLocalization selects them through isAppInfoField(key, false).
	 */
	private static final String[] APPINFO_NON_LOCALIZED_FIELDS = {
		"id",
		"version",
		"type",
		"theme",
		"noDeprecatedStyles",
		"noWindow"
	};
	
	/**
	 * The list that isAppInfoField scans when it is called with localized set to true.
	 */
	private static final String[] APPINFO_LOCALIZED_FIELDS = {
		"title",
		"main",
		"icon",
		"vendor",
		"vendorurl",
		"miniicon"
	};
	
	/**
	 * Each key must give a non-empty string from optString, so a missing key fails just as an
	 * empty value does.
	 */
	private static final String[] APPINFO_REQUIRED_FIELDS = {
		"id",
		"version",
		"title",
		"type",
		"vendor",
		"main"
	};
	
	/**
	 * validAppType matches these case-insensitively, so "Web" and "NATIVE" are accepted.
	 */
	private static final String[] SUPPORTED_TYPES = {
		"web",
		"game",
		"native"
	};

	/**
	 * The command name printed in every usage, error and message line; the palm.command system
	 * property can override it.
	 */
	private static final String COMMAND = System.getProperty("palm.command", "validator");
	    
    /**
     * Ids shorter than this, such as "ab", fail in validAppId before PackageName is tried.
     */
    private static final int MIN_APP_ID_LENGTH = 3;
    
    private static void usage() {
    	CmdLineUtil.printUsage(COMMAND, Validator.class.getResourceAsStream("/com/belraria/webos/validator/Usage.txt"));
    }

    private static void error(String message, boolean showUsage) {
    	CmdLineUtil.printError(COMMAND, message, showUsage);
    }
    
    private static void error(Throwable t, boolean showUsage) {
    	CmdLineUtil.printError(COMMAND, t, showUsage);
    }
    
    private static void message(String message) {
    	CmdLineUtil.printMessage(COMMAND, message);
    }
    
    private static void version() {
    	String version = VersionInfo.BUILD_INFO.getVersionString();
    	if (version != null) {
    		CmdLineUtil.printMessage(COMMAND, version);
    	}
    }

	public static void main(String[] args)
	{
		// With no arguments at all, main prints usage and exits 0, just as it does for --help.
		if (args.length == 0) {
			usage();
			System.exit(0);
		}

		CmdLineParser parser = new CmdLineParser();
		Option helpOption = parser.addBooleanOption("help");
		Option versionOption = parser.addBooleanOption("version");
		
		Logging.resetLogging();
		// The logging options must be registered before parse so that the parser accepts them and
		// parseLoggingOptions can read their values.
		Option[] loggingOptions = Logging.addLoggingOptions(parser);
		
		try {
			parser.parse(args);
			Logging.parseLoggingOptions(parser, loggingOptions);
		} 
		catch (OptionException e) {
			Logging.getLogger().log(Level.SEVERE, "error parsing command line options", e);
			error(e, true);
			System.exit(2);
		}
		
		if (Logging.getLogger().isLoggable(Level.CONFIG)) {
			Logging.getLogger().log(Level.CONFIG, VersionInfo.BUILD_INFO.getVersionString());
		}
		
		// The Boolean.FALSE default means the unboxing cast sees a value even when the flag is
		// absent.
		boolean help = (Boolean) parser.getOptionValue(helpOption, Boolean.FALSE);
		if (help) {
			usage();
			System.exit(0);
		}
		
		boolean showVersion = (Boolean) parser.getOptionValue(versionOption, Boolean.FALSE);
		if (showVersion)
		{
			version();
			System.exit(0);
		}
		
		// Every argument that is not an option is treated as an application directory.
		String[] appDirs = parser.getRemainingArgs();
		
		if (appDirs.length == 0) {
			error("an application directory must be specified", true);
			System.exit(2);
		}
		
		// The first directory that fails ends the process with exit 1, so the directories after it
		// are never checked.
		for (String d : appDirs)
		{
			File dir = new File(d);
			try {
				checkApp(dir);
			}
			catch (BadAppException e) {
				Logging.getLogger().log(Level.SEVERE, "Validator exception", e);
				error(e, false);
				System.exit(1);
			}
		}
		
		message("no errors");
		System.exit(0);
	}
	
	public static void checkApp(File appDir)
	throws BadAppException 
	{
		// Normalizing folds "." and ".." segments, so "apps/x/../y" is checked and reported as
		// ".../apps/y".
		appDir = new File(FilenameUtils.normalize(appDir.getAbsolutePath()));
		if (!appDir.isDirectory()
		 || !appDir.canRead())
		{
			throw new BadAppException("error reading " + appDir);
		}
		
		// An appinfo.json that is absent or unreadable is reported as "does not contain a webOS
		// application", not as a read error.
		File appInfoFile = new File(appDir.getAbsolutePath() + "/appinfo.json");
		if (!appInfoFile.canRead()) {
			throw new BadAppException(appDir + " does not contain a webOS application");
		}
		JSONObject info;
		try {
			info = JsonUtil.readJSONObject(appInfoFile);
		} 
		catch (IOException e) {
			throw new BadAppException(e);
		}
		catch (JSONException e) {
			throw new BadAppException(e);
		}
		// The root file is validated first because checkLocalization compares locale values
		// against it.
		validateAppInfo(info, appInfoFile);
		checkLocalization(info, appInfoFile, appDir);
	}
	
	private static void validateAppInfo(JSONObject info, File appInfoFile) 
	throws BadAppException
	{
		for (String field : APPINFO_REQUIRED_FIELDS) {
			String value = info.optString(field);
			if ((value == null)
			 || (value.length() == 0))
			{
				throw new BadAppException("missing required property \"" + field + "\" in " + appInfoFile);
			}
		}
		
		// The required-field loop has already run, so every value checked below is non-empty when
		// it reaches its validator.
		String appId = info.optString("id");
		if (appId != null
		 && !validAppId(appId))
		{
			throw new BadAppException("invalid value for property \"id\" in " + appInfoFile);
		}

		String appVersion = info.optString("version");
		if (appVersion != null
		 && !validAppVersion(appVersion))
		{
			throw new BadAppException("invalid value for property \"version\" in " + appInfoFile);
		}

		String appType = info.optString("type");
		if (appType != null
		 && !validAppType(appType))
		{
			throw new BadAppException("invalid value for property \"type\" in " + appInfoFile);
		}

		String appTitle = info.optString("title");
		if (appTitle != null
		 && !validAppTitle(appTitle))
		{
			throw new BadAppException("invalid value for property \"title\" in " + appInfoFile);
		}

		String appVendor = info.optString("vendor");
		if (appVendor != null
		 && !validAppVendor(appVendor))
		{
			throw new BadAppException("invalid value for property \"vendor\" in " + appInfoFile);
		}
	}
	
	public static boolean validAppId(String id)
	{
	    // For example, "ab" fails on length and "com.ex." fails on its last character; only ids
	    // that pass both checks reach PackageName.
	    if (id.length() < MIN_APP_ID_LENGTH) 
	    {
	        return false;
	    }
	    
	    // the last character of the app id must be a letter or digit
        if (!Character.isLetterOrDigit(id.charAt(id.length() - 1)))
        {
            return false;
        }
        
        // the PackageName class is used to validate the app id
	    try 
	    {
	        new PackageName(id);
	    }
	    catch (ControlDataInvalidException e)
	    {
	        return false;
	    }
        
		return true;
	}
	
	public static boolean validAppVersion(String version)
	{
	    // This bound equals the int maximum, so numbers beyond it are rejected by Integer.valueOf
	    // throwing NumberFormatException, not by the range tests.
	    final int MAX_VERSION_NUM = Integer.MAX_VALUE; 
	    
	    // version should be in the following format: major.minor.revision
	    String[] segments = version.split("\\.");
	    // String.split drops trailing empty parts, so "1.0." yields two segments and fails here;
	    // "1..0" yields three, and its empty middle segment fails in Integer.valueOf.
	    if (segments.length != 3)
	    {
	        return false;
	    }
	    
	    // all parts of the version must be integers between 0 and MAX_VERSION_NUM inclusive
	    try
	    {
	        int major = Integer.valueOf(segments[0]);
	        // Integer.valueOf accepts a minus sign, so "-1.0.0" gets past the split and is
	        // rejected by this range check.
	        if (major < 0
	         || major > MAX_VERSION_NUM)
	        {
	            return false;
            }
	        int minor = Integer.valueOf(segments[1]);
	        if (minor < 0
	         || minor > MAX_VERSION_NUM)
	        {
	            return false;
	        }
	        int rev = Integer.valueOf(segments[2]);
            if (rev < 0
             || rev > MAX_VERSION_NUM)
            {
                return false;
            }
	    }
	    catch (NumberFormatException e)
	    {
	        return false;
	    }
        
        // the PackageVersion class is used to validate the app version
	    try
	    {
	        // Three non-negative numbers must still pass the PackageVersion constructor.
	        new PackageVersion(version);
	    }
	    catch (ControlDataInvalidException e)
	    {
	        return false;
	    }
	    
	    return true;
	}
	
	public static boolean validAppType(String type)
	{
	    for (String t : SUPPORTED_TYPES)
	    {
	        // When type is null, equalsIgnoreCase returns false, so the result is false.
	        if (t.equalsIgnoreCase(type))
	        {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static boolean validAppTitle(String title)
	{
	    // validateAppInfo never reaches this with an empty string; the check matters only for
	    // other callers of this public method.
	    if (title.length() < 1)
	    {
	        return false;
	    }
	    return true;
	}
	
	public static boolean validAppVendor(String vendor)
	{
	    if (vendor.length() < 1)
	    {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Because of the star, the empty string matches, and matches() requires the whole name to
	 * consist of the listed characters.
	 */
	private static final Pattern SCENE_NAME_PATT = Pattern.compile("[a-zA-Z0-9-_\\.]*");
	
	public static boolean validSceneName(String name)
	{
	    return SCENE_NAME_PATT.matcher(name).matches();
	}

	private static boolean isAppInfoField(String key, boolean localized)
	{
		String[] fields;
		if (localized) {
			fields = APPINFO_LOCALIZED_FIELDS;
		}
		else {
			fields = APPINFO_NON_LOCALIZED_FIELDS;
		}
		// A linear, case-sensitive scan, so "ID" is not treated as a non-localized field.
		for (String s : fields) {
			if (s.equals(key)) {
				return true;
			}
		}
		return false;
	}
	
	private static void checkLocalization(JSONObject info, File appInfoFile, File appDir)
	throws BadAppException
	{
		File resourcesDir = new File(appDir.getAbsolutePath() + "/resources");
		// With no resources directory, no locale check runs and checkApp succeeds after
		// validateAppInfo.
		if (resourcesDir.exists()) {
			File[] locales = resourcesDir.listFiles();
			// listFiles returns null when listing fails; both that case and an empty directory
			// skip the locale loop.
			if (locales != null
			 && locales.length > 0)
			{
				for (File locale : locales) {
					// Plain files under resources are ignored, and so are locale directories that
					// have no appinfo.json.
					if (locale.isDirectory()) {
						File localeInfoFile = new File(locale.getAbsolutePath() + "/appinfo.json");
						if (localeInfoFile.exists()) {
							JSONObject localeInfo;
							try {
								localeInfo = JsonUtil.readJSONObject(localeInfoFile);
								Iterator<String> it = localeInfo.keys();
								while (it.hasNext()) {
									String key = it.next();
									// non-localized fields must have the same value as in the root appinfo.json
									if ((key != null)
									 && isAppInfoField(key, false))
									{
										String value = localeInfo.optString(key);
										String rootVal = info.optString(key);
										// Values are compared as optString text: a root "version"
										// of "1.0.0" against a locale value of "1.0.1" throws, and
										// a key missing from the root gives "", which any
										// non-empty locale value fails to match.
										if ((value == null)
										 || (rootVal == null)
										 || !value.equals(rootVal))
										{
											throw new BadAppException("\"" + key + "\" in " + localeInfoFile + " must match \"" 
													+ key + "\" in " + appInfoFile);
										}
									}
								}
							} 
							catch (IOException e) {
								// A locale file that cannot be read or parsed fails the whole
								// application, with the original exception as the cause.
								throw new BadAppException(e);
							}
							catch (JSONException e) {
								throw new BadAppException(e);
							}
						}
					}
				}
			}
		}
	}
}
