/*
 * Turns a webOS application directory into an ipk package. getIpkFilename builds the package name
 * from the id and version in appinfo.json. createPackageFromApp validates the directory, checks
 * the required appinfo.json fields, and builds control data with fixed description, maintainer,
 * architecture "all", section "misc" and priority "optional". It then writes the archive through
 * WebOSPackageBuilder. Files are chosen by the caller's PackageFilter, with the output file and
 * package.properties always left out. When package.properties exists, it sets file modes for the
 * paths it lists. Checked exceptions from validation and building reach callers wrapped in
 * Packager.PackagerException.
 */
package com.belraria.webos.packager;

import com.belraria.webos.jpkg.FileFilter;
import com.belraria.webos.jpkg.PackageBuilder;
import com.belraria.webos.jpkg.PackageBuilderException;
import com.belraria.webos.jpkg.PathPermissions;
import com.belraria.webos.jpkg.ipk.ControlDataInvalidException;
import com.belraria.webos.jpkg.ipk.PackageArchitecture;
import com.belraria.webos.jpkg.ipk.PackageDescription;
import com.belraria.webos.jpkg.ipk.PackageInfo;
import com.belraria.webos.jpkg.ipk.PackageMaintainer;
import com.belraria.webos.jpkg.ipk.PackageName;
import com.belraria.webos.jpkg.ipk.PackagePriority;
import com.belraria.webos.jpkg.ipk.PackageSection;
import com.belraria.webos.jpkg.ipk.PackageVersion;
import com.belraria.webos.jpkg.ipk.WebOSPackageBuilder;
import com.belraria.webos.util.JsonUtil;
import com.belraria.webos.validator.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageUtil {
	/**
	 * Optional file in the application directory; read for file modes and never packed.
	 */
	private static final String	PACKAGE_PROPERTIES_FILE	= "package.properties";

	/**
	 * Example: id "com.example.app" and version "1.0.0" give "com.example.app_1.0.0_all.ipk"; the
	 * architecture part is always "all".
	 */
	public static String getIpkFilename(File appDir) throws Packager.PackagerException {
		File appInfoFile = new File(FilenameUtils.normalize(appDir.getAbsolutePath() + "/appinfo.json"));
		if (!appInfoFile.canRead()) {
			throw new Packager.PackagerException(appDir + " does not contain a webOS application");
		}
		String appId = null;
		String appVersion = null;
		String arch = "all";
		try {
			JSONObject info = JsonUtil.readJSONObject(appInfoFile);
			// In org.json, optString yields "" for an absent key, so the length checks below catch
			// missing properties.
			appId = info.optString("id");
			appVersion = info.optString("version");
		} catch (JSONException e) {
			throw new Packager.PackagerException(e);
		} catch (IOException e) {
			throw new Packager.PackagerException(e);
		}
		if (appId == null || appId.length() == 0) {
			throw new Packager.PackagerException("missing required property \"id\" in " + appInfoFile);
		}
		if (appVersion == null || appVersion.length() == 0) {
			throw new Packager.PackagerException("missing required property \"version\" in " + appInfoFile);
		}
		if (!Validator.validAppId(appId)) {
			throw new Packager.PackagerException(appInfoFile + " does not contain a valid application id");
		}
		if (!Validator.validAppVersion(appVersion)) {
			throw new Packager.PackagerException(appInfoFile + " does not contain a valid application version");
		}
		return appId + "_" + appVersion + "_" + arch + ".ipk";
	}

	public static void createPackageFromApp(PackageFilter filter, File appDir, File ipkFile) throws Packager.PackagerException {
		try {
			// Validation runs before any packaging starts, so a bad directory fails without the
			// builder being created.
			Validator.checkApp(appDir);
		} catch (Validator.BadAppException e) {
			throw new Packager.PackagerException(e);
		}
		try {
			doPackageItUp(filter, appDir, ipkFile);
		} catch (ControlDataInvalidException e) {
			throw new Packager.PackagerException(e);
		} catch (PackageBuilderException e) {
			throw new Packager.PackagerException(e);
		} catch (IOException e) {
			throw new Packager.PackagerException(e);
		}
	}

	public static void checkApp(File appDir) throws Packager.PackagerException {
		try {
			Validator.checkApp(appDir);
		} catch (Validator.BadAppException e) {
			throw new Packager.PackagerException(e);
		}
	}

	/**
	 * Reads appinfo.json independently of getIpkFilename. It requires non-empty id, version,
	 * title, type, vendor and main, plus a type that Validator accepts. Only id and version reach
	 * the control data; the rest are checked only.
	 */
	private static void doPackageItUp(PackageFilter filter, File appDir, File ipkFile) throws PackageBuilderException,
	    IOException, ControlDataInvalidException {

		File appInfoFile = new File(FilenameUtils.normalize(appDir.getAbsolutePath() + "/appinfo.json"));
		if (!appInfoFile.canRead()) {
			throw new PackageBuilderException(appDir + " does not contain a webOS application");
		}
		String appId = null;
		String appVersion = null;
		String appTitle = null;
		String appType = null;
		String appVendor = null;
		String appMain = null;

		try {
			JSONObject info = JsonUtil.readJSONObject(appInfoFile);
			appId = info.optString("id");
			appVersion = info.optString("version");
			appTitle = info.optString("title");
			appType = info.optString("type");
			appVendor = info.optString("vendor");
			appMain = info.optString("main");
		} catch (JSONException e) {
			throw new PackageBuilderException(e);
		} catch (IOException e) {
			throw new PackageBuilderException(e);
		}
		if (appId == null || appId.length() == 0) {
			throw new PackageBuilderException("missing required property \"id\" in " + appInfoFile);
		}
		if (appVersion == null || appVersion.length() == 0) {
			throw new PackageBuilderException("missing required property \"version\" in " + appInfoFile);
		}
		if (appTitle == null || appTitle.length() == 0) {
			throw new PackageBuilderException("missing required property \"title\" in " + appInfoFile);
		}
		if (appType == null || appType.length() == 0) {
			throw new PackageBuilderException("missing required property \"type\" in " + appInfoFile);
		}
		if (!Validator.validAppType(appType)) {
			throw new PackageBuilderException("invalid value for property \"type\" in " + appInfoFile);
		}
		if (appVendor == null || appVendor.length() == 0) {
			throw new PackageBuilderException("missing required property \"vendor\" in " + appInfoFile);
		}
		if (appMain == null || appMain.length() == 0) {
			throw new PackageBuilderException("missing required property \"main\" in " + appInfoFile);
		}
		PackageName name = null;
		PackageVersion version = null;

		try {
			// The builder's own exception is replaced by a message naming appinfo.json.
			name = new PackageName(appId);
		} catch (ControlDataInvalidException e) {
			throw new PackageBuilderException(appInfoFile + " does not contain a valid application id");
		}
		try {
			version = new PackageVersion(appVersion);
		} catch (ControlDataInvalidException e) {
			throw new PackageBuilderException(appInfoFile + " does not contain a valid application version");
		}

		// These control fields are the same for every application; the literals passed to
		// getSection and getPriority are among the accepted values, so those calls succeed.
		PackageDescription description = new PackageDescription("This is a webOS application.");
		PackageMaintainer maintainer = new PackageMaintainer("N/A", "nobody@example.com");
		PackageArchitecture architecture = new PackageArchitecture("all");
		PackageSection section = getSection("misc");
		PackagePriority priority = getPriority("optional");

		PackageInfo info = new PackageInfo(name, version, architecture, maintainer, description, section, priority);

		packageIt(filter, appDir, appId, ipkFile, info);
	}

	private static File packageIt(PackageFilter filter, File appDir, String appId, File ipkFile, PackageInfo info)
	    throws PackageBuilderException, IOException {
		// Drops directories cached during an earlier run with this filter, so they cannot affect
		// this tree.
		filter.clearCache();
		// Both paths are normalized and absolute so the File.equals checks in the filter below,
		// which compare path strings, see the same form the builder is given.
		final File outputFile = new File(FilenameUtils.normalize(ipkFile.getAbsolutePath()));
		appDir = new File(FilenameUtils.normalize(appDir.getAbsolutePath()));
		final File packagePropertiesFile = new File(appDir + "/" + PACKAGE_PROPERTIES_FILE);
		// Modes are added to info before the builder is created from it.
		if (packagePropertiesFile.exists()) {
			applyPackageProperties(packagePropertiesFile, info);
		}
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file, File rootDir) {
				// Keeps the archive out of itself when ipkFile lies inside appDir.
				if (file.equals(outputFile)) {
					return false;
				}
				if (file.equals(packagePropertiesFile)) {
					return false;
				}
				return filter.accept(file, rootDir);
			}
		};
		PackageBuilder builder = new WebOSPackageBuilder(appId, info, new FileFilter[] { fileFilter });
		builder.write(outputFile, appDir);
		return outputFile;
	}

	/**
	 * Reads keys of the form filemode.<octal> whose values are comma-separated paths. Example:
	 * "filemode.755=bin/run,scripts/" gives mode 493 for "bin/run" and "scripts". Other keys and
	 * non-octal suffixes are skipped, and Properties.load reads the stream as ISO-8859-1.
	 */
	private static void applyPackageProperties(File propertiesFile, PackageInfo info) throws IOException {
		FileInputStream input = null;
		try {
			input = new FileInputStream(propertiesFile);
			Properties props = new Properties();
			props.load(input);

			for (Map.Entry<Object, Object> entry : props.entrySet()) {
				String key = (String) entry.getKey();
				if (!key.startsWith("filemode.")) {
					continue;
				}
				// 9 is the length of "filemode.".
				String mode = key.substring(9);
				int filemode = 0;
				try {
					filemode = Integer.parseInt(mode, 8);
				} catch (NumberFormatException e) {
					continue;
				}
				String pathString = (String) entry.getValue();
				// Paths are not trimmed, so a space after a comma stays part of the next path.
				String[] paths = pathString.split(",");
				for (String p : paths) {
					// Removes one trailing slash so a directory path is stored without it.
					if (p.endsWith("/")) {
						p = p.substring(0, p.length() - 1);
					}
					PathPermissions perms = new PathPermissions(filemode, false);
					info.addPathPermissions(p, perms);
				}
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Matches the five names case-insensitively; any other value throws.
	 */
	private static PackagePriority getPriority(String priority) throws ControlDataInvalidException {
		if (priority.equalsIgnoreCase("required")) {
			return PackagePriority.REQUIRED;
		}
		if (priority.equalsIgnoreCase("important")) {
			return PackagePriority.IMPORTANT;
		}
		if (priority.equalsIgnoreCase("standard")) {
			return PackagePriority.STANDARD;
		}
		if (priority.equalsIgnoreCase("optional")) {
			return PackagePriority.OPTIONAL;
		}
		if (priority.equalsIgnoreCase("extra")) {
			return PackagePriority.EXTRA;
		}
		throw new ControlDataInvalidException(
		    "Priority must be one of: required, important, standard, optional, extra");
	}

	/**
	 * Accepts fourteen names case-insensitively and keeps the caller's casing: "MISC" yields a
	 * PackageSection built from "MISC". Any other value throws.
	 */
	private static PackageSection getSection(String section) throws ControlDataInvalidException {
		if (section.equalsIgnoreCase("admin")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("base")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("comm")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("editors")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("extras")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("games")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("graphics")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("kernel")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("libs")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("misc")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("net")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("text")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("web")) {
			return new PackageSection(section);
		}
		if (section.equalsIgnoreCase("x11")) {
			return new PackageSection(section);
		}
		throw new ControlDataInvalidException(
		    "Section must be one of: admin, base, comm, editors, extras, games, graphics, kernel, libs, misc, net, text, web, x11");
	}
}
