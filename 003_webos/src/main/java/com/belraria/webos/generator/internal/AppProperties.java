/*
 * Holds the property values for one application directory. The constructor first fills defaults
 * derived from the directory name, then overlays any values found in its appinfo.json. Every write
 * goes through setValue, which sanitizes id and version and refreshes the stylesheet values
 * whenever a title is set, so defaults, file values and later edits all follow the same rules.
 * isValid re-reads appinfo.json on a separate instance to report whether the directory holds a
 * readable app.
 */
package com.belraria.webos.generator.internal;

import com.belraria.webos.generator.Generator;
import com.belraria.webos.util.JsonUtil;
import com.belraria.webos.util.Logging;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Properties for an application.
 *
 * This class also allows the detection of and update of existing application directories.
 */
public class AppProperties extends PropertyStore {
    private File location;

    private final static int MAX_VERSION_NUM = Integer.MAX_VALUE;

    public AppProperties(File location) throws Generator.GeneratorException {
        // location must be assigned before setDefaults runs, because every default and the
        // appinfo.json lookup are derived from it.
        this.location = location;
        setDefaults();
    }

    /**
     * True only when the directory exists, holds appinfo.json and that file reads and parses; a
     * parse, read or generator failure returns false instead of propagating.
     */
    public boolean isValid() {
        if (!location.exists()) {
            return false;
        }
        File appInfoFile = new File(location.getAbsolutePath() + "/appinfo.json");
        if (!appInfoFile.exists()) {
            return false;
        }
        try {
            // A fresh reader, so the values set on this object stay as they are.
            new AppProperties(location).readAppInfo(appInfoFile);
        } catch (Generator.GeneratorException e) {
            return false;
        } catch (JSONException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public File getLocation() {
        return location;
    }

    @Override
    public void setValue(String property, String value) throws Generator.GeneratorException {
        if (property.equals("id")) {
            value = Sanitize.sanitizeAppId(value);
        }
        if (property.equals("title")) {
            computeValues(value);
        }
        if (property.equals("version")) {
            value = sanitizeVersion(value);
        }
        super.setValue(property, value);
    }

    private static String sanitizeVersion(String appVersion) {
        String[] segments = appVersion.split("\\.");
        int major = 1;
        int minor = 0;
        int rev = 0;

        if (segments.length >= 1) {
            try {
                String num = segments[0].replaceAll("[^0-9]", "");
                major = Integer.valueOf(num);
                if (major < 0) major = 0;
                if (major > MAX_VERSION_NUM) major = MAX_VERSION_NUM;
            } catch (NumberFormatException e) {
                major = 1;
            }
        }
        if (segments.length >= 2) {
            try {
                String num = segments[1].replaceAll("[^0-9]", "");
                minor = Integer.valueOf(num);
                if (minor < 0) minor = 0;
                if (minor > MAX_VERSION_NUM) minor = MAX_VERSION_NUM;
            } catch (NumberFormatException e) {
                minor = 0;
            }
        }
        if (segments.length >= 3) {
            try {
                String num = segments[2].replaceAll("[^0-9]", "");
                rev = Integer.valueOf(num);
                if (rev < 0) rev = 0;
                if (rev > MAX_VERSION_NUM) rev = MAX_VERSION_NUM;
            } catch (NumberFormatException e) {
                rev = 0;
            }
        }

    	return major + "." + minor + "." + rev;
    }

    protected void setDefaults() throws Generator.GeneratorException {
        String title = location.getName();
        // For a directory named "My App" this gives id "my-app" and appId "com.yourdomain.my-app".
        String id = Sanitize.sanitizeAppId(title);
        String appId = Sanitize.sanitizeAppId("com.yourdomain." + id);

        setValue("title", title);
        setValue("id", appId);
        setValue("version", "1.0.0");
        setValue("vendor", "My Company");
        setValue("type", "web");
        setValue("main", "index.html");
        setValue("icon", "icon.png");

        // "Stage" passes through sanitizeName unchanged and becomes "stage" as a path segment.
        // This yields stage.name "stage" and assistant "StageAssistant" at
        // "app/assistants/stage-assistant.js".
        String stageName = "Stage";                         // camelize
        String sanitizedName = Sanitize.sanitizeName(stageName);
        String stageId = Sanitize.sanitizeStageId(sanitizedName);
        String assistantName = sanitizedName + "Assistant";
        String assistantPath = "app/assistants/" + stageId +"-assistant.js";

        setValue("stage.name", stageId);
        setValue("stage.assistant.name", assistantName);
        setValue("stage.assistant.path", assistantPath);

        // compute the remaining stylesheet, etc
        computeValues(title);

        // create app from appinfo.json
        File appInfoFile = new File(location.getAbsolutePath() + "/appinfo.json");
        // A bad or unreadable appinfo.json is only logged and the defaults stay in place; a
        // GeneratorException from setValue still propagates.
        if (appInfoFile.exists()) {
            try {
                readAppInfo(appInfoFile);
            } catch (JSONException e) {
                Logging.getLogger().log(Level.WARNING, "error reading appinfo.json", e);
            } catch (IOException e) {
                Logging.getLogger().log(Level.WARNING, "error reading appinfo.json", e);
            }
            // recompute
            String newTitle = getValue("title");
            if (newTitle != null && !newTitle.equals(title)) {
                computeValues(newTitle);
            }
        }
    }

    protected void computeValues(String title) throws Generator.GeneratorException {
        String stylesheetId = Sanitize.sanitizeStylesheetId(title);
        String stylesheetPath = "stylesheets/" + stylesheetId + ".css";
        setValue("stylesheet.name", stylesheetId);
        setValue("stylesheet.path", stylesheetPath);
    }

    /**
     * Initialize from an existing appinfo.json file.
     */
    protected void readAppInfo(File appInfoFile) throws JSONException, IOException, Generator.GeneratorException {
        // Each non-empty key with a non-empty value goes through setValue, so file values override
        // defaults and get the same sanitizing. optString turns non-string values into their text
        // form, and an empty string leaves the default untouched.
        JSONObject info = JsonUtil.readJSONObject(appInfoFile);
        Iterator<String> it = info.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (key == null || key.length() <= 0) {
                continue;
            }
            String value = info.optString(key);
            if (value != null && value.length() > 0) {
                setValue(key, value);
            }
        }
    }
}
