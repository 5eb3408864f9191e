/*
 * Holds the values for one scene, all derived from its name: setting "name" stores the sanitized
 * name together with assistant and view names and paths. Each static helper sanitizes the raw name
 * itself, so the helpers also work on unsanitized input outside a store.
 */
package com.belraria.webos.generator.internal;

import com.belraria.webos.generator.Generator;
import com.belraria.webos.util.StringUtil;

/**
 * Properties for a scene.
 */
public class SceneProperties extends PropertyStore {
    private AppProperties app;

    public SceneProperties(AppProperties app) throws Generator.GeneratorException {
        this.app = app;
        setDefaults();
    }

    @Override
    public void setValue(String property, String value) throws Generator.GeneratorException {
        if (property.equals("name")) {
            computeValues(value);
        } else {
            super.setValue(property, value);
        }
    }

    /**
     * Left empty, so a new scene has no values until a name is set.
     */
    protected void setDefaults() throws Generator.GeneratorException {
    }

    /**
     * Replaces each non-alphanumeric char with "-", collapses runs of "-" and trims them from both
     * ends, keeping letter case. For example "  My Scene! " becomes "--My-Scene--", then
     * "-My-Scene-", then "My-Scene".
     */
    private static String sanitizeSceneName(String name) {
        String newName = name.replaceAll("[^a-zA-Z0-9]","-");
        newName = newName.replaceAll("([-]+)","-");
        newName = newName.replaceAll("^([-]+)","");
        newName = newName.replaceAll("([-]+)$","");
        return newName;
    }

    protected void computeValues(String name) throws Generator.GeneratorException {
        super.setValue("name", makeSceneName(name));
        super.setValue("assistant.name", makeAssistantName(name));
        super.setValue("assistant.path", makeAssistantPath(name));
        super.setValue("view.name", makeViewName(name));
        super.setValue("view.path", makeViewPath(name));
    }

    /**** begin static helper methods ****/
    public static String makeSceneName(String name) throws Generator.GeneratorException {
        return sanitizeSceneName(name);
    }

    public static String makeAssistantName(String name) throws Generator.GeneratorException{
        // camelize
        name = sanitizeSceneName(name);
        String assistant = StringUtil.camelize(name, false);
        assistant = assistant + "Assistant";
        return assistant;
    }

    public static String makeAssistantPath(String name) throws Generator.GeneratorException {
        name = sanitizeSceneName(name);
        // For "My Scene" this is "app/assistants/My-Scene-assistant.js".
        return "app/assistants/" + name + "-assistant.js";
    }

    public static String makeViewName(String name) throws Generator.GeneratorException {
       name = sanitizeSceneName(name);
       // For "My Scene" this is "My-SceneView", keeping the hyphen.
       return name + "View";
    }

    public static String makeViewPath(String name) throws Generator.GeneratorException {
        name = sanitizeSceneName(name);
        // The scene file sits in a folder named after the scene, e.g.
        // "app/views/My-Scene/My-Scene-scene.html".
        return "app/views/" + name + "/" + name + "-scene.html";
    }
}
