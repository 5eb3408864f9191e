/*
 * Checks the JSON metadata files of an app package against fixed rules and reports the first
 * problem found as a ValidateException. appinfo.json fields are checked against lists of known,
 * required and localizable names, with value rules for id, version, type, title and vendor. A
 * locale's appinfo.json is compared key by key with the root one, and packageinfo.json needs a
 * valid id and version. Id and version checks also pass the value to a fresh PackageBuilder, so
 * its setter rules apply as well. The static factories build the exception messages, adding file
 * locations when they are given.
 */
package com.belraria.webos.tools.validator;

import com.belraria.webos.ipkbuilder.PackageBuilder;
import com.belraria.webos.ipkbuilder.PackageBuilderException;

import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Validator
{
    /*
     * App Info
     * --------
     */
    
    private static final String APPINFO_KNOWN_FIELDS[] = new String[] {
        "icon",
        "id",
        "main",
        "miniicon",
        "noDeprecatedStyles",
        "noWindow",
        "theme",
        "title",
        "type",
        "vendor",
        "vendorurl",
        "version"
    };
    
    /**
     * Only these six fields raise missingPropertyException when absent or empty; the other known
     * fields may be left out.
     */
    private static final String APPINFO_REQUIRED_FIELDS[] = new String[] {
        "id",
        "version",
        "title",
        "type",
        "vendor",
        "main"
    };
    
    /**
     * Fields whose value in a locale's appinfo.json may differ from the root appinfo.json; every
     * other known field must match exactly.
     */
    private static final String APPINFO_LOCALIZABLE_FIELDS[] = new String[] {
        "icon",
        "main",
        "miniicon",
        "title",
        "vendor",
        "vendorurl"
    };
    
    /**
     * Accepted values of the "type" field, compared case-sensitively, so "Web" is rejected.
     */
    private static final String SUPPORTED_TYPES[] = new String[] {
        "web", "game", "native", "pdk"
    };
    
    /**
     * Validate appinfo.json file syntax
     * 
     * @param object The appinfo.json object
     * @throw ValidateException When the object does not meet requirements
     */
    public void validateAppInfoProperties(JSONObject object, String location)
            throws ValidateException
    {
        // Validate each of the possible values
        for (String key : APPINFO_KNOWN_FIELDS) {
            // Only names from APPINFO_KNOWN_FIELDS are read; keys outside that list are never
            // examined, so they neither fail nor pass. A missing key yields null here.
            String value = object.optString(key, null);
            
            // Check that if the field exists that it has a value
            if (value == null || value.length() == 0) {
                // An empty string counts as missing: {"title": ""} fails as missing rather than
                // illegal, because this runs before isValidAppInfoProperty. The first failure in
                // list order wins, so with both id and version missing the error names "id".
                if (isRequiredAppInfoField(key)) {
                    throw missingPropertyException(key, location);
                } else {
                    continue;
                }
            }
            
            // Check the field value
            if (!isValidAppInfoProperty(key, value)) {
                throw illegalPropertyException(key, location);
            }
        }
    }
    
    /**
     * Linear, case-sensitive name lookups over the field arrays; the three helpers differ only in
     * the array scanned.
     */
    private boolean isAppInfoField(String key)
    {
        for (String s : APPINFO_KNOWN_FIELDS) {
            if (s.equals(key)) return true;
        }
        
        return false;
    }
    
    private boolean isRequiredAppInfoField(String key)
    {
        for (String s : APPINFO_REQUIRED_FIELDS) {
            if (s.equals(key)) return true;
        }
        
        return false;
    }
    
    private boolean isLocalizableAppInfoField(String key)
    {
        for (String s : APPINFO_LOCALIZABLE_FIELDS) {
            if (s.equals(key)) return true;
        }
        
        return false;
    }
    
    /**
     * Dispatches by field name to the public valid* checks.
     */
    private boolean isValidAppInfoProperty(String key, String value)
    {
        if (key.equals("id")) {
            return validPackageId(value);
        }
        
        if (key.equals("version")) {
            return validPackageVersion(value);
        }
        
        if (key.equals("type")) {
            return validAppType(value);
        }
        
        if (key.equals("title")) {
            return validAppTitle(value);
        }
        
        if (key.equals("vendor")) {
            return validAppVendor(value);
        }
        
        // Known fields without a specific rule, e.g. icon, main or vendorurl, are accepted with
        // any non-empty value.
        return true;
    }
    
    
    /*
     * Service Info
     * ------------
     */

    /**
     * Validate serviceinfo.json syntax; currently performs no checks
     * 
     * @param object The serviceinfo.json object
     * @throw ValidateException When the object does not meet the
     * necessary requirements
     */
    public void validateServiceInfoProperties(JSONObject object, String location)
            throws ValidateException
    {
    }
    
    
    /*
     * Account Info
     * ------------
     */
    
    /**
     * Validate accountinfo.json syntax; currently performs no checks
     * 
     * @param object The accountinfo.json object
     * @throw ValidateException When the object does not meet the
     * necessary requirements
     */
    public void validateAccountInfoProperties(JSONObject object, String location)
            throws ValidateException
    {
    }
    
    
    /*
     * App Sources
     * -----------
     */

    /**
     * Validate appsources.json syntax; currently performs no checks
     * 
     * @param sources The appsources.json array
     * @throw ValidateException When the list does not meet the necessary
     * requirements
     */
    public void validateAppSourcesProperties(JSONArray sources, String location)
        throws ValidateException
    {
    }
    
    
    /*
     * Service Sources
     * ---------------
     */

    /**
     * Validate servicesources.json syntax; currently performs no checks
     * 
     * @param sources The servicesources.json array
     * @throw ValidateException When the list does not meet the necessary
     * requirements
     */
    public void validateServiceSourcesProperties(JSONArray sources,
            String location) throws ValidateException
    {
    }
    
    
    /*
     * Framework Config
     * ----------------
     */
    
    /**
     * Validate <framework>.json syntax; currently performs no checks
     * 
     * @param object The <framework>.json object
     * @throw ValidateException When the object does not meet the necessary
     * requirements
     */
    public void validateFrameworkConfigProperties(JSONObject object,
            String location) throws ValidateException
    {
    }
    

    /*
     * String sets
     * -----------
     */
    
    /**
     * Validate <locale>.json syntax; currently performs no checks
     * 
     * @param object The <locale>.json object
     * @throw ValidateException When the object does not meet the necessary
     * requirements
     */
    public void validateStringsProperties(JSONObject object, String location)
        throws ValidateException
    {
    }

    
    /*
     * Locale settings
     * ---------------
     */
    
    /**
     * Validate <locale>/appinfo.json syntax
     * 
     * @throws ValidateException
     * @throws JSONException
     */
    public void validateLocaleInfoProperties(JSONObject localeInfo,
            String localeInfoLocation, JSONObject appInfo, String appInfoLocation)
        throws ValidateException, JSONException
    {
        @SuppressWarnings("unchecked")
        Iterator<String> it = localeInfo.keys();
        // Walks the locale file's own keys, so fields present only in the root appinfo.json are
        // not compared.
        while (it.hasNext()) {
            String key = it.next();
            
            // Keys that are not known appinfo fields are skipped rather than rejected.
            if (!isAppInfoField(key)) {
                continue;
            }

            // Every known field in the locale file must also exist in the root file, localizable
            // or not; e.g. a locale "icon" with no root "icon" throws
            // localePropertyMissingFromAppInfoException.
            String rootVal = appInfo.optString(key, null);
            if (rootVal == null) {
                throw localePropertyMissingFromAppInfoException(
                        key, localeInfoLocation, appInfoLocation);
            }
            
            // Localizable fields only need to exist in the root; their values may differ.
            if (isLocalizableAppInfoField(key)) {
                continue;
            }
            
            // getString can throw JSONException, which this method passes on. Other fields must be
            // equal as strings, e.g. a locale "id" of "a.b.c" against a root "id" of "a.b.d"
            // throws localePropertyMismatchException.
            String localeValue = localeInfo.getString(key);
            if (!localeValue.equals(rootVal)) {
                throw localePropertyMismatchException(
                        key, localeInfoLocation, appInfoLocation);
            }
        }
    }

    
    /*
     * Package Info
     * ------------
     */

    /**
     * Validate packageinfo.json syntax
     *  
     * @throw ValidateException When the information does not meet the
     * necessary requirements.
     */
    public void validatePackageInfoProperties(JSONObject object, String location)
            throws ValidateException
    {
        // Same missing-before-illegal order as for appinfo.json: an absent or empty id is reported
        // as missing, and id is checked before version.
        String packageId = object.optString("id", null);
        if (packageId == null || packageId.length() == 0) {
            throw missingPropertyException("id", location);
        }
        if (!validPackageId(packageId)) {
            throw illegalPropertyException("id", location);
        }

        String packageVersion = object.optString("version", null);
        if (packageVersion == null || packageVersion.length() == 0) {
            throw missingPropertyException("version", location);
        }
        if (!validPackageVersion(packageVersion)) {
            throw illegalPropertyException("version", location);
        }
    }
    
    
    /*
     * Misc
     * ----
     */
    
    private static final int MIN_PACKAGE_ID_LENGTH = 3;

    public boolean validPackageId(String id)
    {
        // Ids shorter than three characters fail before PackageBuilder is consulted, e.g. "ab"; a
        // null id throws NullPointerException from length().
        if (id.length() < MIN_PACKAGE_ID_LENGTH) {
            return false;
        }
        
        // A new PackageBuilder per call serves only as a checker: the id is valid when setName
        // accepts it without PackageBuilderException, and the builder is then discarded.
        try {
            PackageBuilder builder = new PackageBuilder();
            builder.setName(id);
        } catch (PackageBuilderException e) {
            return false;
        }
        
        return true;
    }

    /**
     * App, service and account ids all share the package id rules.
     */
    public boolean validAppId(String id)
    {
        return validPackageId(id);
    }

    public boolean validServiceId(String id)
    {
        return validPackageId(id);
    }
    
    public boolean validAccountId(String id)
    {
        return validPackageId(id);
    }
    
    public boolean validPackageVersion(String version)
    {
        final int MAX_VERSION_NUM = Integer.MAX_VALUE;
        
        String[] segments = version.split("\\.");
        if (segments.length != 3) {
            return false;
        }
        
        // Each part must parse as a non-negative int: "1.x.0" and "99999999999.0.0" throw
        // NumberFormatException, and "1.-2.0" fails the lower bound, all returning false.
        try {
            int major = Integer.valueOf(segments[0]);
            if (major < 0 || major > MAX_VERSION_NUM) {
                return false;
            }

            int minor = Integer.valueOf(segments[1]);
            if (minor < 0 || minor > MAX_VERSION_NUM) {
                return false;
            }
            
            int rev = Integer.valueOf(segments[2]);
            if (rev < 0 || rev > MAX_VERSION_NUM) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        
        // After the numeric checks the version must also be accepted by PackageBuilder.setVersion,
        // in the same way ids go through setName.
        try {
            PackageBuilder builder = new PackageBuilder();
            builder.setVersion(version);
        } catch (PackageBuilderException e) {
            return false;
        }
        
        return true;
    }
    
    public boolean validAppType(String type)
    {
        for (String t : SUPPORTED_TYPES) {
            if (t.equals(type)) return true;
        }
        
        return false;
    }

    /**
     * Rejects only the empty string; any non-empty title, even whitespace, passes.
     */
    public boolean validAppTitle(String title)
    {
        if (title.length() < 1) {
            return false;
        }
        
        return true;
    }
    
    public boolean validAppVendor(String vendor)
    {
        if (vendor.length() < 1) {
            return false;
        }
        
        return true;
    }

    private static final Pattern SCENE_NAME_PATT =
        Pattern.compile("[a-zA-Z0-9-_\\.]*");

    /**
     * matches() requires the whole name to consist of the pattern's characters, so a name with a
     * space or slash fails; the star also accepts an empty name.
     */
    public boolean validSceneName(String name)
    {
        return SCENE_NAME_PATT.matcher(name).matches();
    }

    
    /*
     * Exceptions
     * ----------
     */
    
    public static ValidateException missingPropertyException(
            String prop, String location)
    {
        // With a location, e.g. ("id", "appinfo.json"), the message reads: missing required
        // property "id" in appinfo.json; with null the " in ..." part is left out. The next
        // factories follow the same pattern.
        if (location == null) {
            return new ValidateException(
                    "missing required property \"" + prop + "\"");
        } else {
            return new ValidateException(
                    "missing required property \"" + prop
                        + "\" in " + location);
        }
    }
    
    public static ValidateException illegalPropertyException(
            String prop, String location)
    {
        if (location == null) {
            return new ValidateException(
                    "illegal value for property \"" + prop + "\"");
        } else {
            return new ValidateException(
                    "illegal value for property \"" + prop + "\""
                        + " in " + location);
        }
    }
    
    public static ValidateException jsonParseException(
            JSONException e, String location)
    {
        if (location == null) {
            return new ValidateException("JSON error: " + e.getMessage());
        } else {
            return new ValidateException(
                    "JSON error in " + location + ": " + e.getMessage());
        }
    }
    
    /**
     * Only the IOException's message is copied into the text; the exception object itself is not
     * kept.
     */
    public static ValidateException ioException(IOException e,
            String location)
    {
        if (location == null) {
            return new ValidateException("I/O error: " + e.getMessage());
        } else {
            return new ValidateException(
                    "I/O error while reading " + location + ": "
                        + e.getMessage());
        }
    }
    
    /**
     * Both file names are optional and each is dropped on its own when null, e.g. ("icon", null,
     * "appinfo.json") gives: property "icon" does not exist in appinfo.json.
     */
    public static ValidateException localePropertyMissingFromAppInfoException(
            String key, String file, String appInfoFile)
    {
        return new ValidateException(
                "property \"" + key + "\"" + (file != null ? " in " + file : "") +
                " does not exist" +
                (appInfoFile != null ? " in " + appInfoFile : ""));
    }
    
    public static ValidateException localePropertyMismatchException(
            String key, String file, String appInfoFile)
    {
        return new ValidateException(
                "property \"" + key + "\"" + (file != null ? " in " + file : "") +
                " does not match" +
                (appInfoFile != null ? " in " + appInfoFile : ""));
    }
    
    /**
     * Takes any Exception but uses only its message, so the original exception is not attached as
     * a cause.
     */
    public static ValidateException packagePropertiesParseException(
            Exception e, String filename)
    {
        if (filename == null) {
            return new ValidateException("Parse error: " + e.getMessage());
        } else {
            return new ValidateException(
                    "Parse error while reading " + filename + ": "
                    + e.getMessage());
        }
    }
    
    /**
     * The name is the unknown file being reported, quoted in the message, while filename is the
     * file in which it was referenced.
     */
    public static ValidateException packagePropertiesMissingFileException(
            String name, String filename)
    {
        if (filename == null) {
            return new ValidateException(
                    "Parse error: unknown file \"" + name + "\"");
        } else {
            return new ValidateException(
                    "Parse error in " + filename + ": unknown file \"" + name
                        + "\"");
        }
    }
}
