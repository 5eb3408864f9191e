package com.belraria.webos.tools.internal.generator;

import com.belraria.webos.tools.generator.GeneratorException;
import com.belraria.webos.tools.util.StringUtil;

/**
 * Properties used by the Generator in order to create a new scene.
 */
public class SceneProperties extends PropertyStore
{
    /**
     * Create a SceneProperties property store.
     * 
     * @throws GeneratorException if an error occurs
     */
    public SceneProperties() throws GeneratorException
    {
        setDefaults();
    }

    /**
     * Set a string property. Setting the "name" property computes all
     * derived scene values from it.
     * 
     * @param property the name of the property
     * @param value the value of the property
     * @throws GeneratorException if an error occurs
     */
    @Override
    public void setValue(String property, String value) throws GeneratorException
    {
        if (property.equals("name"))
        {
        	// Setting name overwrites all five derived keys, including any assistant or view
        	// values set earlier.
        	computeValues(value);
        }
        else
        {
        	super.setValue(property, value);
        }
    }

    /**
     * Scenes have no default values.
     * 
     * @throws GeneratorException if an error occurs
     */
    protected void setDefaults() throws GeneratorException
    {
    }
    
    private static String sanitizeSceneName(String name)
    {
        String newName = name.replaceAll("[^a-zA-Z0-9]", "-");
        // Runs of dashes collapse and edge dashes are stripped, with case kept: " My Scene!! "
        // becomes "My-Scene".
        newName = newName.replaceAll("([-]+)", "-");
        newName = newName.replaceAll("^([-]+)", "");
        newName = newName.replaceAll("([-]+)$", "");
        return newName;
    }

    protected void computeValues(String name) throws GeneratorException
    {
        // super.setValue skips the name override above, so this cannot recurse.
        super.setValue("name", makeSceneName(name));
        super.setValue("assistant.name", makeAssistantName(name));
        super.setValue("assistant.path", makeAssistantPath(name));
        super.setValue("view.name", makeViewName(name));
        super.setValue("view.path", makeViewPath(name));
    }

    public static String makeSceneName(String name) throws GeneratorException
    {
    	return sanitizeSceneName(name);
    }

    public static String makeAssistantName(String name) throws GeneratorException
    {
    	name = sanitizeSceneName(name);
    	String assistant = StringUtil.camelize(name, false);
        assistant += "Assistant";
        return assistant; 
    }

    public static String makeAssistantPath(String name) throws GeneratorException
    {
    	name = sanitizeSceneName(name);
        // Example: "My Scene" gives app/assistants/My-Scene-assistant.js, and input with no
        // letters or digits gives app/assistants/-assistant.js.
        return "app/assistants/" + name + "-assistant.js";
    }

    public static String makeViewName(String name) throws GeneratorException
    {
    	name = sanitizeSceneName(name);
    	
        return name + "View";
    }

    public static String makeViewPath(String name) throws GeneratorException
    {
    	name = sanitizeSceneName(name);
    	
        // The sanitized name is both the folder and the file prefix:
        // app/views/My-Scene/My-Scene-scene.html.
        return "app/views/" + name + "/" + name + "-scene.html";
    }
}
