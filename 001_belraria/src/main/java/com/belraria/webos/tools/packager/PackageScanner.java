/*
 * Turns the configured source folders into package contents. Each folder is classified by the
 * first marker JSON file it holds, then scanned into a Manifest with the file modes from its
 * package.properties applied. The Manifest is filed as app, service, account or packageinfo files.
 * After every folder is scanned, PackageUpdater completes the contents.
 */
package com.belraria.webos.tools.packager;

import com.belraria.webos.ipkbuilder.Contents;
import com.belraria.webos.ipkbuilder.Manifest;
import com.belraria.webos.ipkbuilder.Path;
import com.belraria.webos.ipkbuilder.Permissions;
import com.belraria.webos.ipkbuilder.Scanner;
import com.belraria.webos.ipkbuilder.ScannerException;
import com.belraria.webos.tools.internal.packager.PackageConstants;
import com.belraria.webos.tools.internal.packager.PackagePropertiesFilter;
import com.belraria.webos.tools.validator.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;

public class PackageScanner {
	private PackageConfig config;

	public PackageScanner(PackageConfig config) {
		this.config = config;
	}

	public PackageContents readContents() throws PackagerException {
		PackageContents contents = new PackageContents();
		// Taken once and passed to both scanning and updating, so every generated file shares one
		// timestamp.
		long modTime = System.currentTimeMillis();
		try {
			scanSources(contents, modTime);

			PackageUpdater handler = new PackageUpdater(config, contents);
			handler.update(modTime);
		} catch (JSONException ex) {
			throw new PackagerException(ex);
		}

		return contents;
	}

	private void scanSources(PackageContents contents, long modTime) throws PackagerException {
		File[] sources = config.getSources();

		for (File dir : sources) {
			// May be null, in which case scanFolder adds only the properties filter.
			PackageFilter filter = config.getFilter(dir);

			if (!dir.exists()) {
				throw new PackagerException(dir + " does not exist");
			}
			if (!dir.isDirectory()) {
				throw new PackagerException(dir + " is not a folder");
			}

			// Markers are tested in a fixed order: appinfo.json, services.json,
			// account-template.json, then packageinfo.json. A folder holding several is classified
			// only by the first one found.
			File appInfo = new File(dir.getPath() + "/" + "appinfo.json");
			if (appInfo.exists()) {
				Manifest appFiles = scanFolder(dir, filter);
				contents.addApplicationFiles(appFiles);
				continue;
			}

			File serviceInfo = new File(dir.getPath() + "/" + "services.json");
			if (serviceInfo.exists()) {
				Manifest serviceFiles = scanFolder(dir, filter);
				contents.addServiceFiles(serviceFiles);
				continue;
			}

			File accountInfo = new File(dir.getPath() + "/" + "account-template.json");
			if (accountInfo.exists()) {
				Manifest accountFiles= scanFolder(dir, filter);
				contents.addAccountFiles(accountFiles);
				continue;
			}

			File pkgInfo = new File(dir.getPath() + "/" + "packageinfo.json");
			if (pkgInfo.exists()) {
				// Only one source folder may supply packageinfo.json; a second one aborts the scan
				// instead of replacing the first.
				if (contents.getPackageInfoFiles() != null) {
					throw new PackagerException(dir + " packageinfo.json already exists");
				}
				Manifest pkgInfoFiles = scanFolder(dir, filter);
				contents.setPackageInfoFiles(pkgInfoFiles);
				continue;
			}

			// A folder with none of the four markers aborts the whole scan, discarding what
			// earlier folders produced.
			throw new PackagerException(dir + " does not contain an app or service");
		}
	}

	private Manifest scanFolder(File folder, PackageFilter filter) throws PackagerException {
		Scanner scanner = new Scanner(folder);
		scanner.addFilter(new PackagePropertiesFilter());
		if (filter != null) {
			scanner.addFilter(filter);
		}

		Manifest files;
		try {
			files = scanner.scan();
		} catch (ScannerException ex) {
			throw new PackagerException(ex);
		}

		File pkgProps = new File(folder.getAbsolutePath() + "/" + "package.properties");
		if (pkgProps.exists()) {
			try {
				// Path.EMPTY as the root means names listed in package.properties are relative to
				// the scanned folder.
				applyPermissions(pkgProps, Path.EMPTY, files);
			} catch (IOException ex) {
				throw Validator.ioException(ex, pkgProps.getAbsolutePath());
			}
		}

		return files;
	}

	private void applyPermissions(File propertiesFile, Path root, Manifest files) throws IOException, PackagerException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(propertiesFile);
			Properties properties = new Properties();
			properties.load(in);

			Set<Map.Entry<Object, Object>> entries = properties.entrySet();
			for (Map.Entry<Object, Object> entry : entries) {
				String key = (String) entry.getKey();
				// Each matching key is the prefix followed by octal digits, and its value is a
				// comma-separated list of file names.
				if (key.startsWith(PackageConstants.PACKAGE_PROPERTIES_FILEMODE_PREFIX)) {
					String list = (String) entry.getValue();
					if (list != null) {
						list = list.trim();
					}
					if (list == null || list.length() == 0) {
						continue;
					}

					// The octal file mode follows the "filemode." prefix
					String modeString = key.substring(PackageConstants.PACKAGE_PROPERTIES_FILEMODE_PREFIX.length());
					int mode;
					try {
						// Radix 8: a suffix of 755 becomes 493 and 644 becomes 420. A digit 8 or
						// 9, or an empty suffix, throws.
						mode = Integer.parseInt(modeString, 8);
					} catch (NumberFormatException ex) {
						throw Validator.packagePropertiesParseException(ex, propertiesFile.getAbsolutePath());
					}

					// Entries left empty by stray commas, as in "a.js,,b.js", are skipped.
					for (String filename : list.split(",")) {
						String trimmedName = filename.trim();
						if (trimmedName.length() == 0) {
							continue;
						}
						Path filenamePath = root.append(trimmedName);
						Contents contents = files.getContents(filenamePath);
						// Every listed name must already be in the scanned manifest, so a
						// misspelled or filtered-out name fails the build.
						if (contents == null) {
							throw Validator.packagePropertiesMissingFileException(filename, propertiesFile.getAbsolutePath());
						}
						// If a file appears under two mode keys, the mode it keeps depends on the
						// Properties iteration order.
						files.setPermissions(filenamePath, new Permissions(mode));
					}
				}
			}
		} finally {
			if (in != null) {
				try {
					// A close failure is ignored so it cannot mask an exception thrown from the
					// try body.
					in.close();
				} catch (IOException ex) {
					// Ignore
				}
			}
		}
	}
}
