package com.belraria.webos.tools.internal.generator;

import com.belraria.webos.tools.generator.GeneratorException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PalmProperties extends PropertyStore
{
	private final Logger logger = Logger.getLogger("com.belraria.webos.tools");

	private static final String DEFAULT_MOJO_FRAMEWORK_VERSION = "1";
	private static final String DEFAULT_MOJO_FRAMEWORK_PATH = "/usr/palm/frameworks/mojo/mojo.js";
	
	private static final String DEFAULT_ENYO_FRAMEWORK_VERSION = "1.0";
	private static final String DEFAULT_ENYO_FRAMEWORK_PATH = "/usr/palm/frameworks/enyo";

	public PalmProperties() throws GeneratorException
	{
		setDefaults();
	}
	
	private boolean isEnyoDirectory(String baseDir)
	{
		// Looks for enyo.js under the version folder: /usr/palm/frameworks/enyo becomes
		// /usr/palm/frameworks/enyo/1.0/framework/enyo.js.
		String enyoFilePath = baseDir + File.separator + DEFAULT_ENYO_FRAMEWORK_VERSION  + File.separator + "framework" + File.separator + "enyo.js";
		File enyoFile = new File(enyoFilePath);
		return enyoFile.exists();
	}
	
	/**
	 * Set the default framework paths and versions for Mojo and Enyo.
	 * 
	 * @throws GeneratorException if an error occurs
	 */
	protected void setDefaults() throws GeneratorException
	{
		// Mojo
		String mojoFrameworkPath = DEFAULT_MOJO_FRAMEWORK_PATH;
		String mojoFrameworkVersion = DEFAULT_MOJO_FRAMEWORK_VERSION;
		// The Mojo path and version are fixed defaults, and nothing is probed on disk.
		setValue("framework.path", mojoFrameworkPath);
		setValue("framework.version", mojoFrameworkVersion);
		
		// Enyo
		String enyoFrameworkVersion = DEFAULT_ENYO_FRAMEWORK_VERSION;
		
		// First attempt to derive the enyo framework path relative to the location of apollo.jar.... that 
		// is ${apollo}\..\share\framework\enyo
		
		// The location is a URL, so it is turned into a file path through its URI, which decodes
		// escapes such as %20.
		String apolloJarPath;
		try {
			apolloJarPath = (new File(AppProperties.class.getProtectionDomain().getCodeSource().getLocation().toURI())).toString();
		} catch (URISyntaxException e) {
			throw new GeneratorException(e);
		}
		
		logger.log(Level.INFO, "Jar path is: " + apolloJarPath);
		
		// share/framework/enyo is appended to the code-source location and canonicalized to
		// collapse the "..". If that fails, the raw path is still tested below.
		String absFilePath = apolloJarPath + File.separator + ".." + File.separator + "share" + File.separator + "framework" + File.separator + "enyo";
		
		logger.log(Level.INFO, "Enyo abs path is: " + absFilePath );

		String enyoFrameworkPath = null;

		try 
		{
			enyoFrameworkPath = (new File(absFilePath)).getCanonicalPath();
		} catch (IOException e) {
			logger.log(Level.INFO, "getCanonicalPath failed: " + e.toString() );
			enyoFrameworkPath = absFilePath;
		}
		
		// Next attempt a path prefixed by the %PalmSDK% environment variable
		if (!isEnyoDirectory(enyoFrameworkPath))
		{
			// System.getenv returns null when PalmSDK is unset, which selects the /opt path.
			String palmSdkPath = System.getenv("PalmSDK");
			
			if (palmSdkPath != null)
			{
				// Map a Windows path containing \HP\ to the \HP webOS\ directory
				if (palmSdkPath.contains("\\HP\\"))
				{
					palmSdkPath = palmSdkPath.replace("\\HP\\", "\\HP webOS\\");
				}
				enyoFrameworkPath = palmSdkPath + File.separator + "share" + File.separator + "framework" + File.separator + "enyo";
			} 
			else 
			{
				// Without the environment variable, try the /opt/PalmSDK install location
				enyoFrameworkPath = "/opt/PalmSDK/Current/share/framework/enyo";
			}
		}

		// Candidates are tried in order: the path relative to the code source, then PalmSDK or
		// /opt/PalmSDK. The built-in default is used without checking that it exists.
		if (!isEnyoDirectory(enyoFrameworkPath))
		{
			enyoFrameworkPath = DEFAULT_ENYO_FRAMEWORK_PATH;
		}

		logger.log(Level.INFO, "Setting enyo.framework.path to " + enyoFrameworkPath );

		// Save modified enyo framework path
		setValue("enyo.framework.path", enyoFrameworkPath);
		// Save enyo framework version
		setValue("enyo.framework.version", enyoFrameworkVersion);
	}
}
