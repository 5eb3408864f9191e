/*
 * Loads an app's appinfo.json from a package manifest. In validate, it also checks the optional
 * sources list, the framework configuration and the localized resource files with the Validator.
 * getDetails only parses appinfo.json and reads its id. validate parses the same file and runs the
 * app info checks, then visits the optional files in a fixed order and stops at the first failure.
 * Each parse or read failure is reported against the source location of the file that caused it.
 */
package com.belraria.webos.tools.internal.packager;

import com.belraria.webos.ipkbuilder.Contents;
import com.belraria.webos.ipkbuilder.Manifest;
import com.belraria.webos.ipkbuilder.Path;
import com.belraria.webos.tools.packager.PackagerException;
import com.belraria.webos.tools.validator.Validator;
import com.belraria.webos.util.JsonUtil;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App helper for package validation and packaging.
 */
public class AppHelper {

  /**
   * App details.
   */
  public static class AppDetails {
    /**
     * Set only by AppHelper: manifest always, and appInfo and appId once appinfo.json parses and,
     * in validate, passes its checks.
     */
    private Manifest manifest;
    private JSONObject appInfo;
    private String appId;

    public final Manifest getManifest() {
      return this.manifest;
    }

    public final JSONObject getAppInfo() {
      return this.appInfo;
    }

    public final String getAppId() {
      return this.appId;
    }
  }

  private Manifest manifest;

  public AppHelper(Manifest manifest) {
    this.manifest = manifest;
  }

  /**
   * getString throws JSONException when "id" is absent or not a string, so a missing id surfaces
   * as a parse error located at appinfo.json rather than as the missing-file error below.
   */
  public AppDetails getDetails() throws PackagerException {
    AppDetails details = new AppDetails();
    details.manifest = this.manifest;

    JSONObject appInfo = null;
    Contents appInfoData = this.manifest.getContents(
        new Path(PackageConstants.APPINFO_FILENAME));
    if (appInfoData != null) {
      String location = appInfoData.getSourceLocation();
      try {
        appInfo = JsonUtil.readJSONObject(appInfoData.getInputStream());
        details.appInfo = appInfo;
        details.appId = appInfo.getString("id");
      } catch (JSONException e) {
        throw Validator.jsonParseException(e, location);
      } catch (IOException e) {
        throw Validator.ioException(e, location);
      }
    }
    // appInfo is assigned only inside the branch above, so null here means the manifest has no
    // appinfo.json at its root.
    if (appInfo == null) {
      throw new PackagerException(
          "missing " + PackageConstants.APPINFO_FILENAME);
    }
    return details;
  }

  /**
   * appinfo.json is required; sources.json, framework_config.json and the resources folder are
   * optional and skipped when absent, and their parsed values only drive validation and are not
   * stored in the returned details.
   */
  public AppDetails validate() throws PackagerException {
    AppDetails details = new AppDetails();
    details.manifest = this.manifest;

    Validator validator = new Validator();
    JSONObject appInfo = null;
    Contents appInfoData = this.manifest.getContents(
        new Path(PackageConstants.APPINFO_FILENAME));
    if (appInfoData != null) {
      String location = appInfoData.getSourceLocation();
      try {
        appInfo = JsonUtil.readJSONObject(appInfoData.getInputStream());
        validator.validateAppInfoProperties(appInfo, location);
        details.appInfo = appInfo;
        details.appId = appInfo.getString("id");
      } catch (JSONException e) {
        throw Validator.jsonParseException(e, location);
      } catch (IOException e) {
        throw Validator.ioException(e, location);
      }
    }
    if (appInfo == null) {
      throw new PackagerException(
          "missing " + PackageConstants.APPINFO_FILENAME);
    }

    // The sources file is read as a JSON array, unlike the other files here, which are read as
    // JSON objects.
    JSONArray sources = null;
    Contents sourcesData = this.manifest.getContents(
        new Path(PackageConstants.SOURCES_FILENAME));
    if (sourcesData != null) {
      String location = sourcesData.getSourceLocation();
      try {
        sources = JsonUtil.readJSONArray(sourcesData.getInputStream());
        validator.validateAppSourcesProperties(sources, location);
      } catch (JSONException e) {
        throw Validator.jsonParseException(e, location);
      } catch (IOException e) {
        throw Validator.ioException(e, location);
      }
    }

    JSONObject frameworkConfig = null;
    Contents frameworkConfigData = this.manifest.getContents(
        new Path(PackageConstants.FRAMEWORK_CONFIG_FILENAME));
    if (frameworkConfigData != null) {
      String location = frameworkConfigData.getSourceLocation();
      try {
        frameworkConfig = JsonUtil.readJSONObject(
            frameworkConfigData.getInputStream());
        validator.validateFrameworkConfigProperties(frameworkConfig, location);
      } catch (JSONException e) {
        throw Validator.jsonParseException(e, location);
      } catch (IOException e) {
        throw Validator.ioException(e, location);
      }
    }

    // Validate locale info files
    Contents resourceData = this.manifest.getContents(
        new Path(PackageConstants.RESOURCES_FOLDERNAME));
    // Runs only when a resources entry exists in the manifest; each path listed under it is
    // treated as a locale folder, and its strings.json and appinfo.json are checked independently,
    // either one may be missing.
    if (resourceData != null) {
      Path[] locales = this.manifest.getFileLayout(
          new Path(PackageConstants.RESOURCES_FOLDERNAME));
      for (Path locale : locales) {
        // Validate localized strings file
        Path locStringsPath = locale.append(PackageConstants.STRINGS_FILENAME);
        Contents locStringsData = this.manifest.getContents(locStringsPath);
        if (locStringsData != null) {
          String location = locStringsData.getSourceLocation();
          try {
            JSONObject locStrings = JsonUtil.readJSONObject(
                locStringsData.getInputStream());
            validator.validateStringsProperties(locStrings, location);
          } catch (JSONException e) {
            throw Validator.jsonParseException(e, location);
          } catch (IOException e) {
            throw Validator.ioException(e, location);
          }
        }

        // Validate localized info file
        Path locAppInfoPath = locale.append(
            PackageConstants.APPINFO_FILENAME);
        Contents locAppInfoData = this.manifest.getContents(locAppInfoPath);
        if (locAppInfoData != null) {
          String location = locAppInfoData.getSourceLocation();
          try {
            JSONObject locInfo = JsonUtil.readJSONObject(
                locAppInfoData.getInputStream());
            // The localized info is checked together with the base appInfo and its location;
            // appInfoData cannot be null here because appInfo was only set when that file was
            // found.
            validator.validateLocaleInfoProperties(locInfo, location,
                appInfo, appInfoData.getSourceLocation());
          } catch (JSONException e) {
            throw Validator.jsonParseException(e, location);
          } catch (IOException e) {
            throw Validator.ioException(e, location);
          }
        }
      }
    }
    return details;
  }
}
