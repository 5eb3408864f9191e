/*
 * Reads the account template JSON from a package manifest and returns it with its template id.
 * getDetails returns the file as it is, while validate first runs the Validator's account checks
 * on it. Both look up the file at the manifest root and parse it. Parse and read failures are
 * reported against the file's source location, and both fail when the file is absent or its
 * template id is missing or empty.
 */
package com.belraria.webos.tools.internal.packager;

import com.belraria.webos.ipkbuilder.Contents;
import com.belraria.webos.ipkbuilder.Manifest;
import com.belraria.webos.ipkbuilder.Path;
import com.belraria.webos.tools.packager.PackagerException;
import com.belraria.webos.tools.validator.Validator;
import com.belraria.webos.util.JsonUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accounts helper for package validation and packaging.
 */
public class AccountsHelper {

  /**
   * Accounts details.
   */
  public static class AccountDetails {
    /**
     * Filled only by AccountsHelper, which sets manifest first, then info once the file parses,
     * then id once it is known to be non-empty; a caller receives the object only after all three
     * are set.
     */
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

  public AccountsHelper(Manifest manifest) {
    this.manifest = manifest;
  }

  /**
   * Parses the template without checking its properties; a JSON syntax error and an I/O failure
   * are both rethrown through Validator with the file's source location, so messages point at the
   * file the content came from.
   */
  public AccountDetails getDetails() throws PackagerException {
    AccountDetails details = new AccountDetails();
    details.manifest = this.manifest;

    JSONObject info = null;
    Contents infoData = this.manifest.getContents(
        new Path(PackageConstants.ACCOUNTINFO_FILENAME));
    if (infoData != null) {
      String location = infoData.getSourceLocation();
      try {
        info = JsonUtil.readJSONObject(infoData.getInputStream());
        details.info = info;
      } catch (JSONException e) {
        throw Validator.jsonParseException(e, location);
      } catch (IOException e) {
        throw Validator.ioException(e, location);
      }
    }
    // info is assigned only inside the branch above, so null here means the manifest has no
    // template at that root path.
    if (info == null) {
      throw new PackagerException(
          "missing " + PackageConstants.ACCOUNTINFO_FILENAME);
    }

    // optString with a null default returns null for an absent key, so an absent templateId and an
    // empty one give the same error.
    String id = info.optString(PackageConstants.ACCOUNTINFO_ID_PROPERTY, null);
    if (id == null || id.length() == 0) {
      throw new PackagerException("missing id");
    }
    details.id = id;
    return details;
  }

  /**
   * Follows the same steps as getDetails, but runs validateAccountInfoProperties between parsing
   * and storing, so details.info is set only for a template that passed those checks.
   */
  public AccountDetails validate() throws PackagerException {
    AccountDetails details = new AccountDetails();
    details.manifest = this.manifest;

    Validator validator = new Validator();
    JSONObject info = null;
    Contents infoData = this.manifest.getContents(
        new Path(PackageConstants.ACCOUNTINFO_FILENAME));
    if (infoData != null) {
      String location = infoData.getSourceLocation();
      try {
        info = JsonUtil.readJSONObject(infoData.getInputStream());
        validator.validateAccountInfoProperties(info, location);
        details.info = info;
      } catch (JSONException e) {
        throw Validator.jsonParseException(e, location);
      } catch (IOException e) {
        throw Validator.ioException(e, location);
      }
    }
    if (info == null) {
      throw new PackagerException(
          "missing " + PackageConstants.ACCOUNTINFO_FILENAME);
    }
    String id = info.optString(PackageConstants.ACCOUNTINFO_ID_PROPERTY, null);
    if (id == null || id.length() == 0) {
      throw new PackagerException("missing id");
    }
    details.id = id;
    return details;
  }
}
