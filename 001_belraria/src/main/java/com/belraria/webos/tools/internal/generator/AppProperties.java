package com.belraria.webos.tools.internal.generator;

import com.belraria.webos.tools.generator.GeneratorException;
import com.belraria.webos.tools.validator.Validator;
import com.belraria.webos.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppProperties extends PropertyStore {

    private File location;

    private Validator validator = new Validator();
    private final Logger logger = Logger.getLogger("com.belraria.webos.tools");
    
    /**
     * @param location Location of the webOS application directory.
     * @throws GeneratorException
     */
    public AppProperties(File location) throws GeneratorException {
    	this.location = location;
        setDefaults();
    }

    /**
     * The file is read into a fresh store, so this store's property values stay as they are.
     */
    public boolean isValid() {
    	// no folder
    	if (!location.exists()) {
    		return false;
    	}
    	File appInfoFile = new File(location.getAbsolutePath() + "/appinfo.json");    	
    	// no appinfo.json
    	if (!appInfoFile.exists()) {
    		return false;
    	}

    	// error reading file
		try {
			// A fresh reader, so the values set on this object stay as they are.
			new AppProperties(location).readAppInfo(appInfoFile);

		} catch (GeneratorException e) {
			return false;

		} catch (JSONException e) {
			return false;

		} catch (IOException e) {
			return false;

		}
    	
    	return true;
    }

    /**
     * @return Directory location of app.
     */
    public File getLocation() {
        return location;
    }

    @Override
    public void setValue(String key, String value) throws GeneratorException {
        // Only id, title and version are validated; other keys are stored as given. A rejected
        // value throws and leaves the old value.
        if (key.equals("id")) {
        	if (value == null || !validator.validPackageId(value)) {
        		throw new GeneratorException("invalid app id");
        	}
        }
        if (key.equals("title")) {
        	if (value == null || !validator.validAppTitle(value)) {
        		throw new GeneratorException("invalid app title");
        	}
            // update app kind and stylesheet names based on app title
            computeValues(value);
        }
        if (key.equals("version")) {
        	if (value == null || !validator.validPackageVersion(value)) {
        		throw new GeneratorException("invalid app version");
        	}
        }

        super.setValue(key, value);
    }

    /**
     * Default values for app properties. If 'appinfo.json' file is found in 'location' it is loaded
     * and its values override these defaults.
     * @throws GeneratorException
     */
    protected void setDefaults() throws GeneratorException {

    	String title = location.getAbsoluteFile().toPath().normalize().toFile().getName();
        String id = Sanitize.sanitizeAppId(title);
        String appId = Sanitize.sanitizeAppId("com.yourdomain." + id);

        // these should match file properties
        setValue("title", title);
        setValue("id", appId);
        setValue("version", "1.0.0");
        setValue("vendor", "My Company");
        setValue("type", "web");
        setValue("main", "index.html");
        setValue("icon", "icon.png");

        String stageName = "Stage";
        String sanitizedName = Sanitize.sanitizeName(stageName);
        String stageId = Sanitize.sanitizeStageId(sanitizedName);
        String assistantName = sanitizedName + "Assistant";
        String assistantPath = "app/assistants/" + stageId + "-assistant.js";
        setValue("stage.name", stageId);
        setValue("stage.assistant.name", assistantName);
        setValue("stage.assistant.path", assistantPath);
        setValue("app.assistant.name", "AppAssistant");
        setValue("app.assistant.path", "app/assistants/app-assistant.js");

        computeValues(title);

        // use appinfo.json if present and populate properties from json
		File appInfoFile = new File(location.getAbsolutePath() + "/appinfo.json");
		// Read and parse errors are only logged, so defaults remain. Values that fail validation
		// still throw GeneratorException.
		if (appInfoFile.exists()) {
			try {
				readAppInfo(appInfoFile);
			} catch (JSONException e) {
				logger.log(Level.WARNING, "error reading appinfo.json", e);
			} catch (IOException e) {
				logger.log(Level.WARNING, "error reading appinfo.json", e);
			}
			// if the app title has changed, auto-update dependent properties
	        String newTitle = getValue("title");
	        if (newTitle != null && !newTitle.equals(title)) {
	        	computeValues(newTitle);
	        }
		}
        
    }

    /**
     * Update values depending on 'title' value.
     */
    protected void computeValues(String title) throws GeneratorException {

        String kindId = Sanitize.sanitizeName(title);
        String stylesheetId = Sanitize.sanitizeStylesheetId(title);
        String stylesheetPath = "stylesheets/" + stylesheetId + ".css";

        setValue("stylesheet.name", stylesheetId);
        setValue("stylesheet.path", stylesheetPath);
        setValue("kind.name", kindId);
    }

    /**
     * Only non-empty keys with non-empty values are applied, and each goes through setValue, so
     * id, title and version are validated.
     */
    protected void readAppInfo(File appInfoFile) throws JSONException, IOException, GeneratorException {
        JSONObject info = JsonUtil.readJSONObject(appInfoFile);
        Iterator<String> it = info.keys();
        while (it.hasNext()) {
        	String key = it.next();
        	if (key != null && key.length() > 0) {
        		String value = info.optString(key, (String) null);
        		if (value != null && value.length() > 0) {
        			setValue(key, value);
        		}
        	}
        }
    }
}
