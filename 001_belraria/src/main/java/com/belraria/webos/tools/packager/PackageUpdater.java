package com.belraria.webos.tools.packager;

import com.belraria.webos.ipkbuilder.Contents;
import com.belraria.webos.ipkbuilder.Manifest;
import com.belraria.webos.ipkbuilder.Path;
import com.belraria.webos.ipkbuilder.StringContents;
import com.belraria.webos.tools.internal.packager.AccountsHelper;
import com.belraria.webos.tools.internal.packager.AccountsHelper.AccountDetails;
import com.belraria.webos.tools.internal.packager.AppHelper;
import com.belraria.webos.tools.internal.packager.AppHelper.AppDetails;
import com.belraria.webos.tools.internal.packager.PackageConstants;
import com.belraria.webos.tools.internal.packager.PackageInfoHelper;
import com.belraria.webos.tools.internal.packager.PackageInfoHelper.PackageInfoDetails;
import com.belraria.webos.tools.internal.packager.ServiceHelper;
import com.belraria.webos.tools.internal.packager.ServiceHelper.ServiceDetails;
import com.belraria.webos.tools.validator.Validator;
import com.belraria.webos.util.JsonUtil;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the details of processing an application, service, and/or packageinfo.json.
 */
public class PackageUpdater {
	private PackageConfig config;
	private PackageContents contents;

	public PackageUpdater(PackageConfig config, PackageContents contents) {
		this.config = config;
		this.contents = contents;
	}

	/**
	 * Generates the packageinfo.json files if not already present and completes the localized files.
	 * If generating a manifest, assumes the application to be first in the list.
	 * @throws PackagerException if data is missing, invalid, or conflicting
	 * @throws JSONException if the user specified properties are invalid
	 */
	public void update(long modTime) throws PackagerException, JSONException {
		// Copy properties from the build
		JSONObject properties = new JSONObject();
		if (config.getProperties() != null) {
			JsonUtil.copy(config.getProperties(), properties, false);
		}

		Manifest pkgInfoFiles = contents.getPackageInfoFiles();
		Manifest[] appFiles = contents.getApplicationFiles();
		Manifest[] serviceFiles = contents.getServiceFiles();
		Manifest[] accountFiles = contents.getAccountFiles();

		// Complete the localized application values
		for (Manifest filesForApp : appFiles) {
			// Runs before packageinfo generation, so generation reads the completed localized
			// appinfo.json files.
			fixAppLocalization(filesForApp);
		}

		// Create packageinfo.json if needed
		if (pkgInfoFiles == null) {
			// Generated only when no source folder supplied packageinfo.json. A supplied one is
			// kept and only localized below.
			pkgInfoFiles = generatePackageInfoFiles(properties, appFiles, serviceFiles, accountFiles, modTime);
			contents.setPackageInfoFiles(pkgInfoFiles);
		}

		// Complete the localized packageinfo values
		fixPackageInfoLocalization(pkgInfoFiles);

		// Store the ID and version for the ipk
		PackageInfoHelper.PackageInfoDetails pkgInfoDetails = getPackageInfo(pkgInfoFiles);
		// getString throws JSONException when id or version is absent, and readContents turns that
		// into a PackagerException.
		contents.setPackageId(pkgInfoDetails.getInfo().getString("id"));
		contents.setPackageVersion(pkgInfoDetails.getInfo().getString("version"));
	}


	/**
	 * Validates the appinfo.json source for an application and returns a structured version.
	 * @param appFiles Files under the app folder
	 * @return Structured app details
	 * @throws PackagerException if the data is incomplete or incorrect
	 */
	private AppDetails getAppInfo(Manifest appFiles) throws PackagerException {
		AppHelper appHelper = new AppHelper(appFiles);
		AppDetails appDetails = appHelper.getDetails();

		return appDetails;
	}

	private ServiceDetails getServiceInfo(Manifest serviceFiles) throws PackagerException {
		ServiceHelper serviceHelper = new ServiceHelper(serviceFiles);
		ServiceDetails serviceDetails = serviceHelper.validate();

		return serviceDetails;
	}

	private AccountDetails getAccountInfo(Manifest accountFiles)  throws PackagerException {
		AccountsHelper accountHelper = new AccountsHelper(accountFiles);
		AccountDetails accountDetails = accountHelper.validate();

		return accountDetails;
	}

	private PackageInfoDetails getPackageInfo(Manifest pkgInfoFiles) throws PackagerException {
		PackageInfoHelper pkgInfoHelper = new PackageInfoHelper(pkgInfoFiles);
		PackageInfoDetails pkgInfoDetails = pkgInfoHelper.getDetails();

		return pkgInfoDetails;
	}

	/**
	 * Generates the packageinfo.json and the localized packageinfo.json manifests.
	 * @param properties configured package properties
	 * @param appFilesArray application file list
	 * @param serviceFilesArray service file list
	 * @param accountFilesArray account file list
	 * @return Manifest containing the packageinfo files
	 * @throws PackagerException if the operation failed
	 */
	private Manifest generatePackageInfoFiles(JSONObject properties, Manifest[] appFilesArray, Manifest[] serviceFilesArray, Manifest[] accountFilesArray, long modTime) throws PackagerException {
		Manifest newFiles = new Manifest();

		try {
			// Save all of the packageinfo fields into the output
			JSONObject pkgInfo = new JSONObject();
			JsonUtil.copy(properties, pkgInfo, false);

			AppDetails appDetails = null;
			// Only the first app is read. With several apps, its id becomes the package's app and
			// its icons are used.
			if (appFilesArray.length > 0) {
				appDetails = getAppInfo(appFilesArray[0]);
			}

			// Only merge app details if this is the one and only application in this package
			boolean mergeAppInfo = appFilesArray.length == 1
				&& serviceFilesArray.length == 0
				&& accountFilesArray.length == 0;
			// The app's fields are merged only when it is alone in the package. Otherwise id and
			// version must come from the configured properties, or update fails at getString.
			if (mergeAppInfo && appDetails != null) {
				// Grab the application metadata for all of the required fields
				JSONObject appInfo = appDetails.getAppInfo();
				JsonUtil.copy(appInfo, "id", pkgInfo, "id", false);
				JsonUtil.copy(appInfo, "version", pkgInfo, "version", false);
				JsonUtil.copy(appInfo, "title", pkgInfo, "loc_name", false);
				JsonUtil.copy(appInfo, "vendor", pkgInfo, "vendor", false);
				JsonUtil.copy(appInfo, "vendorurl", pkgInfo, "vendorurl", false);
			}

			// Generate the remaining fields
			// Note that the order of the keys within the JSONObject may be different than 
			// declared above.
			pkgInfo.put("package_format_version", getPackageFormatVersion());
			if (appDetails != null) {
				pkgInfo.put("app", appDetails.getAppId());
			}

			// Save the service details, if any
			if (serviceFilesArray.length > 0) {
				JSONArray serviceRefs = new JSONArray();

				for (Manifest serviceFiles : serviceFilesArray) {
					// Each service manifest is validated here, and one invalid service aborts
					// generation.
					ServiceDetails serviceDetails = getServiceInfo(serviceFiles);
					serviceRefs.put(serviceDetails.getServiceId()); 
				}

				pkgInfo.put("services", serviceRefs);
			}

			// Save the account details, if any
			if (accountFilesArray.length > 0) {
				JSONArray accountRefs = new JSONArray();

				for (Manifest accountFiles : accountFilesArray) {
					AccountDetails accountDetails = getAccountInfo(accountFiles);
					accountRefs.put(accountDetails.getId());
				}

				pkgInfo.put("accounts", accountRefs);
			}

			if (appDetails != null) {
				JSONObject appInfo = appDetails.getAppInfo();

				// Copy app's default icons as package's icons
				if (pkgInfo.optString("icon", null) == null) {
					JsonUtil.copy(appInfo, "icon", pkgInfo, "icon", false);
					// Copy app's icon if it exists
					String iconPath = appInfo.optString("icon", null);
					if (iconPath != null) {
						Contents iconData = appDetails.getManifest().getContents(new Path(iconPath).normalize());
						if(iconData != null) {
							newFiles.add(new Path(iconPath), iconData);
						}
						//Add the 1.5 version if it exists
						String icon15Dir = new Path(iconPath).normalize().getParent().toString();
						// Also copies a sibling 1.5 variant if present: images/icon.png looks for
						// images/1.5/icon.png, and a bare icon.png looks for 1.5/icon.png. The
						// empty check avoids a leading slash.
						if(!icon15Dir.isEmpty()) {
							icon15Dir = icon15Dir + "/";
						}
						String icon15Path = icon15Dir + "1.5/" + new Path(iconPath).normalize().getName().toString();
						iconData = appDetails.getManifest().getContents(new Path(icon15Path).normalize());
						if(iconData != null) {
							newFiles.add(new Path(icon15Path), iconData);
						}
					}
				}
				// The mini icon follows the icon rules but has no 1.5 variant.
				if (pkgInfo.optString("miniicon", null) == null) {
					JsonUtil.copy(appInfo, "miniicon", pkgInfo, "miniicon", false);
					// Copy app's mini icon if it exists
					String iconPath = appInfo.optString("miniicon", null);
					if (iconPath != null) {
						Contents iconData = appDetails.getManifest().getContents(new Path(iconPath).normalize());
						if(iconData != null) {
							newFiles.add(new Path(iconPath), iconData);
						}
					}
				}
			}
			
			// Add packageinfo.json to the files
			StringContents packageInfoData = new StringContents(pkgInfo.toString(2), "UTF-8", modTime);
			// Serialized with two-space indentation and the shared modTime. The locale copies
			// below are cloned from this same object.
			newFiles.add(new Path("packageinfo.json"), packageInfoData);

			// Generate the localized packageinfo.json files
			if (appDetails != null) {
				Manifest appFiles = appDetails.getManifest();
				// Localized packageinfo.json files are derived only from the app's resources
				// folder; services and accounts contribute none.
				Contents resourceData = appFiles.getContents(new Path("resources"));

				if (resourceData != null) {
					Path[] resourceLayout = appFiles.getFileLayout(new Path("resources"));

					for (Path locale : resourceLayout) {
						Path locAppInfoPath = locale.append("appinfo.json");
						Contents locAppInfoData = appFiles.getContents(locAppInfoPath);
						if (locAppInfoData != null) {
							String locAppLocation = locAppInfoData.getSourceLocation();

							try {
								JSONObject locAppInfo = JsonUtil.readJSONObject(locAppInfoData.getInputStream());

								// Only generate a file if there actually is a title to go with it
								String title = locAppInfo.optString("title", null);
								// A locale whose appinfo.json has no title gets no generated
								// packageinfo.json here.
								if (title != null) {
									// Copy off important fields that are the same regardless of localization
									JSONObject locPkgInfo = JsonUtil.clone(pkgInfo);
									locPkgInfo.put("loc_name", title);

									// Save it to the output file list
									StringContents locPkgInfoData = new StringContents(locPkgInfo.toString(2), "UTF-8", modTime);
									// Placed beside the localized appinfo.json, in the same locale
									// folder.
									Path locPkgInfoPath = locAppInfoPath.getParent().append("packageinfo.json");
									newFiles.add(locPkgInfoPath, locPkgInfoData);
								}
							} catch (JSONException ex) {
								throw Validator.jsonParseException(ex, locAppLocation);
							} catch (IOException ex) {
								throw Validator.ioException(ex, locAppLocation);
							}
						}
					}
				}
			}
		} catch (JSONException ex) {
			throw new PackagerException(ex);
		}

		return newFiles;
	}

	/**
	 * Ensures each localized appinfo.json includes the core id and version
	 * and the missing fields of the main appinfo.json.
	 * Merges the updated files into the given manifest.
	 * @throws PackagerException if the operation failed
	 */
	private void fixAppLocalization(Manifest appFiles) throws PackagerException {
		// Load the main appinfo.json first
		Contents appInfoData = appFiles.getContents(new Path("appinfo.json"));
		// An app manifest without appinfo.json is left unchanged.
		if (appInfoData == null) {
			return;
		}

		String appInfoLocation = appInfoData.getSourceLocation();
		JSONObject appInfo;
		try {
			appInfo = JsonUtil.readJSONObject(appInfoData.getInputStream());
		} catch (JSONException ex) {
			throw Validator.jsonParseException(ex, appInfoLocation);
		} catch (IOException ex) {
			throw Validator.ioException(ex, appInfoLocation);
		}

		// Rewritten files are merged only after every locale has parsed, so one bad localized file
		// leaves appFiles untouched.
		Manifest newFiles = new Manifest();
		Contents resourceData = appFiles.getContents(new Path("resources"));
		if (resourceData == null) {
			// No resources, so we're done
		} else {
			Path[] resourceLayout = appFiles.getFileLayout(new Path("resources"));
			for (Path locale : resourceLayout) {
				Path locAppInfoPath = locale.append("appinfo.json");
				Contents locAppInfoData = appFiles.getContents(locAppInfoPath);
				if (locAppInfoData != null) {
					String locAppLocation = locAppInfoData.getSourceLocation();

					try {
						JSONObject locAppInfo = JsonUtil.readJSONObject(locAppInfoData.getInputStream());

						// Transfer the core ID and version
						JsonUtil.copy(appInfo, "id", locAppInfo, "id", true);
						JsonUtil.copy(appInfo, "version", locAppInfo, "version", true);

						// Copy the rest of the fields, but don't do a complete copy
						JsonUtil.copy(appInfo, locAppInfo, false);

						// Add to the output files Manifest
						newFiles.add(locAppInfoPath, new StringContents(locAppInfo.toString(2), "UTF-8", locAppInfoData.getModTime()));
					} catch (JSONException ex) {
						throw Validator.jsonParseException(ex, locAppLocation);
					} catch (IOException ex) {
						throw Validator.ioException(ex, locAppLocation);
					}
				}
			}
		}

		// Save all of the localization changes
		appFiles.merge(newFiles);
	}

	/**
	 * Clones the base packageinfo.json file to all available locales.
	 * Ensures each localized packageinfo.json includes the core id, version, and package_format_version.
	 * Merges the updated files into the given manifest.
	 * @throws PackagerException if the operation failed
	 */
	private void fixPackageInfoLocalization(Manifest packageInfoFiles) throws PackagerException {
		// Load the main packageinfo.json first
		// It is assumed the caller generated this file if it didn't already exist
		Path pkgInfoPath = new Path("packageinfo.json");

		Manifest newFiles = new Manifest();

		Contents pkgInfoData = packageInfoFiles.getContents(pkgInfoPath);
		if (pkgInfoData == null) {
			// No packageinfo.json, so don't touch anything else
			return;
		}

		String pkgInfoLocation = pkgInfoData.getSourceLocation();
		JSONObject pkgInfo;
		try {
			pkgInfo = JsonUtil.readJSONObject(pkgInfoData.getInputStream());
			// Forced to the packager's format version even when a supplied file states another
			// value.
			pkgInfo.put("package_format_version", getPackageFormatVersion());

			// The base file is rewritten too, keeping its original modification time.
			newFiles.add(pkgInfoPath, new StringContents(pkgInfo.toString(2), "UTF-8", pkgInfoData.getModTime()));
		} catch (JSONException ex) {
			throw Validator.jsonParseException(ex, pkgInfoLocation);
		} catch (IOException ex) {
			throw Validator.ioException(ex, pkgInfoLocation);
		}

		Contents resourceData = packageInfoFiles.getContents(new Path("resources"));
		if (resourceData == null) {
			// No resources, so we're done
		} else {
			Path[] resourceLayout = packageInfoFiles.getFileLayout(new Path("resources"));
			for (Path locale : resourceLayout) {
				Path locPkgInfoPath = locale.append("packageinfo.json");
				Contents locPkgInfoData = packageInfoFiles.getContents(locPkgInfoPath);
				if (locPkgInfoData != null) {
					// Add the current localized information on top of the core information
					String locPkgInfoLocation = locPkgInfoData.getSourceLocation();

					try {
						JSONObject locPkgInfo = JsonUtil.readJSONObject(locPkgInfoData.getInputStream());

						// Transfer the core ID, version, and package_format_version
						JsonUtil.copy(pkgInfo, "id", locPkgInfo, "id", true);
						JsonUtil.copy(pkgInfo, "version", locPkgInfo, "version", true);
						locPkgInfo.put("package_format_version", getPackageFormatVersion());

						// Copy the rest of the fields, but don't do a complete copy
						JsonUtil.copy(pkgInfo, locPkgInfo, false);

						newFiles.add(locPkgInfoPath, new StringContents(locPkgInfo.toString(2), "UTF-8", locPkgInfoData.getModTime()));
					} catch (JSONException ex) {
						throw Validator.jsonParseException(ex, locPkgInfoLocation);
					} catch (IOException ex) {
						throw Validator.ioException(ex, locPkgInfoLocation);
					}
				} else {
					// Transfer the core ID, version, and package_format_version
					try {
						// A locale without packageinfo.json gets one built wholly from the base
						// file, so every locale in the layout ends up with a packageinfo.json.
						JSONObject locPkgInfo = new JSONObject();
						JsonUtil.copy(pkgInfo, locPkgInfo, true);

						// Uses the base file's modification time and reports errors against the
						// base file's location.
						newFiles.add(locPkgInfoPath, new StringContents(locPkgInfo.toString(2), "UTF-8", pkgInfoData.getModTime()));
					} catch (JSONException ex) {
						throw Validator.jsonParseException(ex, pkgInfoLocation);
					} catch (IOException ex) {
						throw Validator.ioException(ex, pkgInfoLocation);
					}
				}
			}
		}

		// Save all of the localization changes
		packageInfoFiles.merge(newFiles);
	}

	/**
	 * Returns the current package format version supported by the packager
	 * @return package format version
	 */
	private int getPackageFormatVersion() {
		// Written into every packageinfo.json, base and localized, supplied or generated; changing
		// it changes all of them.
		return PackageConstants.PACKAGE_FORMAT_VERSION;
	}
}
