/*
 * Reads packageinfo.json from a package manifest and, in validate, checks its id, its version and
 * any localized copies under resources. validatePackageId and validatePackageVersion first apply
 * local rules, a minimum length and three numeric parts. They then pass the value to a throwaway
 * PackageBuilder, whose rejection is rewrapped as a ValidateException.
 * validatePackageInfoProperties combines the two and adds the file's location to any
 * ValidateException they raise.
 */
package com.belraria.webos.tools.internal.packager;

import com.belraria.webos.ipkbuilder.Contents;
import com.belraria.webos.ipkbuilder.Manifest;
import com.belraria.webos.ipkbuilder.PackageBuilder;
import com.belraria.webos.ipkbuilder.PackageBuilderException;
import com.belraria.webos.ipkbuilder.Path;
import com.belraria.webos.tools.packager.PackagerException;
import com.belraria.webos.tools.validator.ValidateException;
import com.belraria.webos.tools.validator.Validator;
import com.belraria.webos.util.JsonUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PackageInfo helper for package validation and packaging.
 */
public class PackageInfoHelper {

  /**
   * PackageInfo details.
   */
  public static class PackageInfoDetails {
    private Manifest manifest;
    private JSONObject info;
    private String id;

    public final Manifest getManifest() {
      return this.manifest;
    }

    public final JSONObject getInfo() {
      return this.info;
    }

    public final String getId() {
      return this.id;
    }
  }

  private Manifest manifest;

  public PackageInfoHelper(Manifest manifest) {
    this.manifest = manifest;
  }

  /**
   * Parses without checking properties; getString throws JSONException for a missing or non-string
   * id, which is reported as a parse error at the file's location.
   */
  public PackageInfoDetails getDetails() throws PackagerException {
    PackageInfoDetails details = new PackageInfoDetails();
    details.manifest = this.manifest;

    JSONObject info = null;
    Contents infoData = this.manifest.getContents(
        new Path(PackageConstants.PACKAGEINFO_FILENAME));
    if (infoData != null) {
      String location = infoData.getSourceLocation();
      try {
        info = JsonUtil.readJSONObject(infoData.getInputStream());
        details.info = info;
        details.id = info.getString("id");
      } catch (JSONException e) {
        throw Validator.jsonParseException(e, location);
      } catch (IOException e) {
        throw Validator.ioException(e, location);
      }
    }
    if (info == null) {
      throw new PackagerException(
          "missing " + PackageConstants.PACKAGEINFO_FILENAME);
    }
    return details;
  }

  /**
   * The package info itself is checked by this class's own validatePackageInfoProperties, while
   * the Validator instance serves only the localized files; a ValidateException from the former is
   * not caught here and leaves this method as thrown.
   */
  public PackageInfoDetails validate() throws PackagerException {
    PackageInfoDetails details = new PackageInfoDetails();
    details.manifest = this.manifest;

    Validator validator = new Validator();
    JSONObject info = null;

    // Validate packageinfo.json
    Contents infoData = this.manifest.getContents(
        new Path(PackageConstants.PACKAGEINFO_FILENAME));
    if (infoData != null) {
      String location = infoData.getSourceLocation();
      try {
        info = JsonUtil.readJSONObject(infoData.getInputStream());
        validatePackageInfoProperties(info, location);
        details.info = info;
        details.id = info.getString("id");
      } catch (JSONException e) {
        throw Validator.jsonParseException(e, location);
      } catch (IOException e) {
        throw Validator.ioException(e, location);
      }
    }
    if (info == null) {
      throw new PackagerException(
          "missing " + PackageConstants.PACKAGEINFO_FILENAME);
    }

    // Validate localized info files
    Contents resourceData = this.manifest.getContents(
        new Path(PackageConstants.RESOURCES_FOLDERNAME));
    if (resourceData != null) {
      Path[] locales = this.manifest.getFileLayout(
          new Path(PackageConstants.RESOURCES_FOLDERNAME));
      // Only packageinfo.json is looked up in each locale folder; it is checked against the base
      // info and its location, and infoData is non-null here because info was set only when that
      // file existed.
      for (Path locale : locales) {
        // Validate localized info file
        Path locAppInfoPath = locale.append(
            PackageConstants.PACKAGEINFO_FILENAME);
        Contents locAppInfoData = this.manifest.getContents(locAppInfoPath);
        if (locAppInfoData != null) {
          String location = locAppInfoData.getSourceLocation();
          try {
            JSONObject locInfo = JsonUtil.readJSONObject(
                locAppInfoData.getInputStream());
            validator.validateLocaleInfoProperties(locInfo, location,
                info, infoData.getSourceLocation());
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

  /**
   * Checks id before version, so a file missing both reports only id; ValidateExceptions raised by
   * the static checks carry no location, which the catch adds before rethrowing.
   */
  public void validatePackageInfoProperties(JSONObject info,
      String sourceLocation) throws ValidateException {
    try {
      String id = info.optString("id", null);
      if (id == null || id.length() == 0) {
        throw Validator.missingPropertyException("id", sourceLocation);
      }
      PackageInfoHelper.validatePackageId(id);

      String version = info.optString("version", null);
      if (version == null || version.length() == 0) {
        throw Validator.missingPropertyException("version", sourceLocation);
      }
      PackageInfoHelper.validatePackageVersion(version);
    } catch (ValidateException e) {
      e.setLocation(sourceLocation);
      throw e;
    }
  }

  /**
   * A two-character id such as "ab" is rejected before PackageBuilder sees it; "abc" passes this
   * check.
   */
  private static final int MIN_PACKAGE_ID_LENGTH = 3;

  public static void validatePackageId(String packageId)
      throws ValidateException {
    if (packageId.length() < MIN_PACKAGE_ID_LENGTH) {
      throw new ValidateException(
          "package id must be at least 3 characters long");
    }
    try {
      // The builder is created only to run its name rules on the id and is then dropped.
      PackageBuilder builder = new PackageBuilder();
      builder.setName(packageId);
    } catch (PackageBuilderException e) {
      throw new ValidateException(e);
    }
  }

  /**
   * For example, "1.2.3" splits into three parts that all parse and is then passed to
   * PackageBuilder.setVersion. "1.2" has two parts and "1.-2.3" has a negative part, so both are
   * rejected. A part too large for int, such as in "1.2.9999999999", makes Integer.valueOf throw
   * NumberFormatException, which ends with the same message.
   */
  public static void validatePackageVersion(String packageVersion)
      throws ValidateException {
    final int MAX_VERSION_NUM = Integer.MAX_VALUE;
    final String VERSION_ERROR_MSG = "package version must be of " +
        "the form: major#.minor#.revision#";
    final int MAJOR_VERSION = 0;
    final int MINOR_VERSION = 1;
    final int REVISION_VERSION = 2;
    // split drops trailing empty strings, so "1.2." yields two parts and fails the count check,
    // while "1..3" keeps an empty middle part that fails to parse.
    String[] version = packageVersion.split("\\.");
    if (version.length != 3) {
      throw new ValidateException(VERSION_ERROR_MSG);
    }
    try {
      // Only non-negative integers up to the maximum are allowed
      int major = Integer.valueOf(version[MAJOR_VERSION]).intValue();
      if (major < 0 || major > MAX_VERSION_NUM) {
        throw new ValidateException(VERSION_ERROR_MSG);
      }
      int minor = Integer.valueOf(version[MINOR_VERSION]).intValue();
      if (minor < 0 || minor > MAX_VERSION_NUM) {
        throw new ValidateException(VERSION_ERROR_MSG);
      }
      int rev = Integer.valueOf(version[REVISION_VERSION]).intValue();
      if (rev < 0 || rev > MAX_VERSION_NUM) {
        throw new ValidateException(VERSION_ERROR_MSG);
      }
    } catch (NumberFormatException e) {
      throw new ValidateException(VERSION_ERROR_MSG);
    }
    try {
      PackageBuilder builder = new PackageBuilder();
      builder.setVersion(packageVersion);
    } catch (PackageBuilderException e) {
      throw new ValidateException(e);
    }
  }
}
