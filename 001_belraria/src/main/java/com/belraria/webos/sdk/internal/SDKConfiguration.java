/*
 * Answers SDK configuration queries for the host OS. The build version comes from a bundled
 * properties resource. Folders are built from the PalmSDK environment variable or per-OS helpers,
 * the versions text comes from the docs folder, and the host report comes from running OS tools.
 * The folder methods and getSystemInfo each switch on OSUtil.getOS() and return null for an
 * unrecognized OS code. The class keeps no state, so each call re-reads the environment, the
 * resource or the tools, and getSDKInfo follows getDocsFolder through getSDKVersionsFile.
 */
package com.belraria.webos.sdk.internal;

import com.belraria.osutil.OSUtil;
import com.belraria.osutil.ShellCommand;
import com.belraria.osutil.linux.LinuxEnvironment;
import com.belraria.osutil.macosx.MacOSXEnvironment;
import com.belraria.osutil.windows.WindowsEnvironment;
import com.belraria.webos.sdk.SDKInfo;
import com.belraria.webos.sdk.SDKVersion;
import com.belraria.webos.util.ResourceLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * The SDKConfiguration object provides the SDK configuration information.
 */
public class SDKConfiguration implements SDKInfo {
	/**
	 * Resource that getVersion loads through a ResourceLoader bound to this class; the four keys
	 * below are property names inside it.
	 */
	private static final String BUILD_PROPERTIES = "build.properties";
	
	private static final String BUILD_NUMBER = "number";
	private static final String BUILD_VERSION = "version";
	private static final String BUILD_TAG = "tag";
	private static final String BUILD_TIME = "time";
	
	/**
	 * get the SDK version string
	 * @return the SDK version string
	 * @throws IOException 
	 */
	public SDKVersion getVersion() throws IOException {
		ResourceLoader loader = new ResourceLoader(SDKConfiguration.class);
		Properties properties = loader.getResourceAsProperties(BUILD_PROPERTIES);
		
		// A key that is absent and one that is blank after trimming both count as missing; every
		// key read in this method gets the same two checks.
		String buildVersion = (String) properties.get(BUILD_VERSION);
		if (buildVersion == null) {
			throw new IOException("missing build version");
		}
		buildVersion = buildVersion.trim();
		if (buildVersion.length() == 0) {
			throw new IOException("missing build version");
		}

		String build = (String) properties.get(BUILD_NUMBER);
		if (build == null) {
			throw new IOException("missing build number");
		}
		build = build.trim();
		if (build.length() == 0) {
			throw new IOException("missing build number");
		}
		
		// if the build number is 0, use the build tag and time instead
		if (build.equals("0")) {
			// Tag and time are required only on this branch. The comparison runs on the trimmed
			// number, so " 0 " lands here too; for example version 2.1, tag dev and time 1200 give
			// "2.1 (dev-1200)".
			String tag = (String) properties.get(BUILD_TAG);
			if (tag == null) {
				throw new IOException("missing build tag");
			}
			
			tag = tag.trim();
			if (tag.length() == 0) {
				throw new IOException("missing build tag");
			}
			
			String time = (String) properties.get(BUILD_TIME);
			if (time == null) {
				throw new IOException("missing build time");
			}
			
			time = time.trim();
			if (time.length() == 0) {
				throw new IOException("missing build time");
			}
			
			return new SDKVersion(buildVersion + " (" + tag + "-" + time + ")");
		} else {
			// Any number other than the exact string "0" ends up here, including "00"; version 2.1
			// with number 37 gives "2.1b37".
			return new SDKVersion(buildVersion + "b" + build);			
		}
	}
	
	/**
	 * return the folder containing the SDK emulator images
	 * @return the folder containing the SDK emulator images
	 */
	public String getSDKImagesFolder() {
		// The PalmSDK environment variable overrides the default root. Windows has no default, so
		// an unset variable gives null there. Any other OS code also gives null.
		switch(OSUtil.getOS()) {
		case OSUtil.OS_LINUX:
			{
				String sdkPath = System.getenv("PalmSDK");			
				if (sdkPath == null) {
					sdkPath = "/opt/PalmSDK/Current";
				}
				return sdkPath + "/share/emulator/images";
			}
		case OSUtil.OS_MACOSX:
			{
				String sdkPath = System.getenv("PalmSDK");			
				if (sdkPath == null) {
					sdkPath = "/opt/PalmSDK/Current";
				}
				return sdkPath + "/share/emulator/images";
			}
		case OSUtil.OS_WINDOWS:
			{
				String sdkPath = System.getenv("PalmSDK");			
				if (sdkPath == null) {
					return null;
				}
				// The PalmSDK value is used as given, so any separator at its end stays in the
				// joined path.
				return sdkPath + "\\share\\emulator\\images";
			}
		default:
			return null;
		}
	}
	
	/**
	 * return the folder containing the user emulator images
	 * @return the folder containing the user emulator images
	 */
	public String getUserImagesFolder() {
		// Unlike the SDK folders, this folder never reads PalmSDK; each base folder comes from the
		// per-OS environment helper, and a null from the helper is returned as null.
		switch(OSUtil.getOS()) {
		case OSUtil.OS_LINUX:
			{
				String home = LinuxEnvironment.getHomeFolder();
				if (home == null) {
					return null;
				}
				return home + "/.Palm/SDK/Images";
			}
		case OSUtil.OS_MACOSX:
			{
				String applicationSupport = MacOSXEnvironment.getApplicationSupportFolder();
				if (applicationSupport == null) {
					return null;
				}
				return applicationSupport + "/Palm/SDK/Images";
			}
		case OSUtil.OS_WINDOWS:
			{
				String localAppData = WindowsEnvironment.getLocalAppDataFolder();
				if (localAppData == null) {
					return null;
				}
				
				return localAppData + "\\Palm\\SDK\\Images";
			}
		default:
			return null;
		}
	}
	
	/**
	 * return the folder containing the SDK documentation
	 * @return the folder containing the SDK documentation
	 */
	public String getDocsFolder() {
		// The docs root follows the same rules as getSDKImagesFolder, so on Windows an unset
		// PalmSDK gives null here as well.
		switch(OSUtil.getOS()) {
		case OSUtil.OS_LINUX:
			{
				String sdkPath = System.getenv("PalmSDK");			
				if (sdkPath == null) {
					sdkPath = "/opt/PalmSDK/Current";
				}
				return sdkPath + "/share/documentation";
			}
		case OSUtil.OS_MACOSX:
			{
				String sdkPath = System.getenv("PalmSDK");			
				if (sdkPath == null) {
					sdkPath = "/opt/PalmSDK/Current";
				}
				return sdkPath + "/share/documentation";
			}
		case OSUtil.OS_WINDOWS:
			{
				String sdkPath = System.getenv("PalmSDK");			
				if (sdkPath == null) {
					return null;
				}
				return sdkPath + "\\share\\documentation";
			}
		default:
			return null;
		}
	}
	
	/**
	 * Appends '/' on every OS, even after a Windows path built with backslashes. A null docs
	 * folder gives null, which getSDKInfo turns into a FileNotFoundException.
	 */
	protected String getSDKVersionsFile() {
		String docs = getDocsFolder();
		if (docs != null) {
			return docs + "/versions.txt";
		} else {
			return null;
		}
	}
	
	public String getSDKInfo() throws IOException {
		String versions = getSDKVersionsFile();
		if (versions == null) {
			throw new FileNotFoundException("could not find versions file");
		}
		
		// Kept apart from the null check above, so the message can tell "no path" from "path given
		// but no file there".
		File versionsFile = new File(versions);
		if (!versionsFile.exists()) {
			throw new FileNotFoundException("could not find versions file at " + versionsFile.getAbsolutePath());
		}
		
		BufferedReader reader = null;
		try {
			InputStream input = new FileInputStream(versionsFile);
			// No charset is given, so the platform default decodes the file. Each line ends with
			// '\n' in the result, the last one included, and an empty file yields "".
			reader = new BufferedReader(new InputStreamReader(input));
			
			StringBuilder buf = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				buf.append(line);
				buf.append('\n');
			}
			
			return buf.toString();
		} finally {
			// Closing the reader also closes the FileInputStream under it. A close failure is
			// swallowed so it cannot replace the returned text or an exception already thrown.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * return system information
	 * @return system information
	 * @throws IOException
	 */
	public String getSystemInfo() throws IOException {
		// Each branch joins tool output lines with '\n' and trims the result, so leading and
		// trailing blank lines are dropped.
		switch(OSUtil.getOS()) {
		case OSUtil.OS_LINUX:
			{
				try {
					StringBuilder buf = new StringBuilder();
					
					// The three commands run one after another, and each waitForResult is called
					// before its getOutput. Their outputs are joined in order: uname, then
					// /etc/issue, then cpu and memory info.
					ShellCommand cmd = new ShellCommand(new String[] { "/bin/uname", "-a" });
					cmd.run();
					cmd.waitForResult();
					String[] output = cmd.getOutput();
					for (String line : output) {
						buf.append(line);
						buf.append('\n');
					}
					
					cmd = new ShellCommand(new String[] { "/bin/cat", "/etc/issue" });
					cmd.run();
					cmd.waitForResult();
					output = cmd.getOutput();
					for (String line : output) {
						buf.append(line);
						buf.append('\n');
					}
					
					cmd = new ShellCommand("/bin/cat", "/proc/cpuinfo", "/proc/meminfo");
					cmd.run();
					cmd.waitForResult();
					output = cmd.getOutput();
					for (String line : output) {
						buf.append(line);
						buf.append('\n');
					}
					
					return buf.toString().trim();
				} catch (ShellCommand.CommandException e) {
					// Only the message of the CommandException is kept in the IOException.
					throw new IOException(e.getMessage());
				}
			}
		case OSUtil.OS_MACOSX:
			{
				// Checked first, so a missing tool raises FileNotFoundException instead of a
				// command failure.
				File profiler = new File("/usr/sbin/system_profiler");
				if (!profiler.exists()) {
					throw new FileNotFoundException("could not find system_profiler");
				}
				
				try {
					ShellCommand cmd = new ShellCommand(profiler.getAbsolutePath(), "SPHardwareDataType", "SPSoftwareDataType");
					cmd.run();
					cmd.waitForResult();
					String[] output = cmd.getOutput();
					StringBuilder buf = new StringBuilder();
					for (String line : output) {
						buf.append(line);
						buf.append('\n');
					}
					return buf.toString().trim();
				} catch (ShellCommand.CommandException e) {
					throw new IOException(e.getMessage());
				}
			}
		case OSUtil.OS_WINDOWS:
			{
				// findMSInfo32 returns null for a non-Windows OS, an unknown program files folder
				// or a missing executable.
				File msInfo = findMSInfo32();
				if (msInfo == null || !msInfo.exists()) {
					throw new FileNotFoundException("could not find msinfo32.exe");
				}
				
				File summaryFile = File.createTempFile("system-summary", "txt");
				BufferedReader reader = null;
				try {
					// msinfo32 writes the System Summary report into the temp file, which is read
					// back only after waitForResult returns.
					ShellCommand cmd = new ShellCommand(msInfo.getAbsolutePath(), "/report", summaryFile.getAbsolutePath(), "/categories", "System Summary");
					cmd.run();
					cmd.waitForResult();
					
					// UTF-16 decoding lets a byte-order mark pick the byte order, and without one
					// it reads big-endian.
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(summaryFile), Charset.forName("UTF-16")));
					StringBuilder buf = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						buf.append(line);
						buf.append('\n');
					}
					return buf.toString().trim();
				} catch (ShellCommand.CommandException e) {
					throw new IOException(e.getMessage());
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							// ignore
						}
					}
					// Runs on every exit path, after the reader is closed, since an open file may
					// not be deletable on Windows. The result of delete is not checked.
					summaryFile.delete();
				}
			}
		default:
			return null;
		}
	}
	
	/**
	 * find msinfo32.exe in the common files of the program files folder
	 * @return msinfo32.exe, or null if it could not be found
	 */
	private static File findMSInfo32() {
		// Keeps the Windows-only program files lookup from running on other systems.
		if (OSUtil.getOS() != OSUtil.OS_WINDOWS) {
			return null;
		}
		
		String programFiles = WindowsEnvironment.getProgramFilesFolder();
		if (programFiles == null) {
			return null;
		}
		
		// A fixed location under Common Files of the program files folder; no other place is
		// searched.
		File exe = new File(programFiles + "\\Common Files\\Microsoft Shared\\MSInfo\\msinfo32.exe");
		if (!exe.exists()) {
			return null;
		}
		
		return exe;
	}
}
