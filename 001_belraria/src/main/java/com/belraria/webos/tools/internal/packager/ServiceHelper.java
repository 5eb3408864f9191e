/*
 * Loads services.json from a package manifest and returns it with the service id. validate also
 * runs the Validator's service info checks and checks sources.json when it is present. Each parse
 * or read failure is reported against the source location of the file being read, and a missing
 * services.json makes both paths fail.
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
 * Service helper for package validation and packaging.
 */
public class ServiceHelper {

  /**
   * Service details.
   */
  public static class ServiceDetails {
    /**
     * Filled only by ServiceHelper; serviceInfo is set once services.json parses, and in validate
     * only after it passes its checks.
     */
    private Manifest manifest;
    private JSONObject serviceInfo;
    private String serviceId;

    public final Manifest getManifest() {
      return this.manifest;
    }

    public final JSONObject getServiceInfo() {
      return this.serviceInfo;
    }

    public final String getServiceId() {
      return this.serviceId;
    }
  }

  private Manifest manifest;

  public ServiceHelper(Manifest manifest) {
    this.manifest = manifest;
  }

  /**
   * Requires a non-empty id: optString with a null default returns null for an absent key, so an
   * absent id and an empty one both give "missing service id".
   */
  public ServiceDetails getDetails() throws PackagerException {
    ServiceDetails details = new ServiceDetails();
    details.manifest = this.manifest;

    JSONObject serviceInfo = null;
    Contents serviceInfoData = this.manifest.getContents(
        new Path(PackageConstants.SERVICEINFO_FILENAME));
    if (serviceInfoData != null) {
      String location = serviceInfoData.getSourceLocation();
      try {
        serviceInfo = JsonUtil.readJSONObject(serviceInfoData.getInputStream());
        details.serviceInfo = serviceInfo;
      } catch (JSONException e) {
        throw Validator.jsonParseException(e, location);
      } catch (IOException e) {
        throw Validator.ioException(e, location);
      }
    }
    if (serviceInfo == null) {
      throw new PackagerException(
          "missing " + PackageConstants.SERVICEINFO_FILENAME);
    }

    String serviceId = serviceInfo.optString(
        PackageConstants.SERVICEINFO_ID_PROPERTY, null);
    if (serviceId == null || serviceId.length() == 0) {
      throw new PackagerException("missing service id");
    }
    details.serviceId = serviceId;
    return details;
  }

  /**
   * Unlike getDetails, this also checks sources.json, which is optional: when it is absent no
   * check runs, and the parsed array is never kept in the returned details.
   */
  public ServiceDetails validate() throws PackagerException {
    ServiceDetails details = new ServiceDetails();
    details.manifest = this.manifest;

    Validator validator = new Validator();
    JSONObject serviceInfo = null;
    Contents serviceInfoData = this.manifest.getContents(
        new Path(PackageConstants.SERVICEINFO_FILENAME));
    if (serviceInfoData != null) {
      String location = serviceInfoData.getSourceLocation();
      try {
        serviceInfo = JsonUtil.readJSONObject(serviceInfoData.getInputStream());
        validator.validateServiceInfoProperties(serviceInfo, location);
        details.serviceInfo = serviceInfo;
      } catch (JSONException e) {
        throw Validator.jsonParseException(e, location);
      } catch (IOException e) {
        throw Validator.ioException(e, location);
      }
    }
    if (serviceInfo == null) {
      throw new PackagerException(
          "missing " + PackageConstants.SERVICEINFO_FILENAME);
    }

    // Taken with optString and a null default, so getServiceId returns null if services.json has
    // no id key and the checks above accepted it.
    details.serviceId = serviceInfo.optString(
        PackageConstants.SERVICEINFO_ID_PROPERTY, null);

    JSONArray sources = null;
    Contents sourcesData = this.manifest.getContents(
        new Path(PackageConstants.SOURCES_FILENAME));
    if (sourcesData != null) {
      String location = sourcesData.getSourceLocation();
      try {
        // sources.json is read as a JSON array, while services.json is read as a JSON object.
        sources = JsonUtil.readJSONArray(sourcesData.getInputStream());
        validator.validateServiceSourcesProperties(sources, location);
      } catch (JSONException e) {
        throw Validator.jsonParseException(e, location);
      } catch (IOException e) {
        throw Validator.ioException(e, location);
      }
    }
    return details;
  }
}
