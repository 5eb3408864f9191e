package com.belraria.webos.tools.internal.generator;

import com.belraria.webos.tools.generator.GeneratorException;

import java.util.HashMap;
import java.util.Map;

/**
 * A store of flat, dotted property keys and their string values. Subclasses set their own
 * defaults.
 */
public class PropertyStore
{
    private final Map<String, String> properties = new HashMap<String, String>();

    /**
     * Set a string property.
     * 
     * @param property the name of the property
     * @param value the value of the property
     * @throws GeneratorException if an error occurs
     */
    public void setValue(String property, String value) throws GeneratorException
    {
        properties.put(property, value);
    }

    /**
     * @param property the name of the property
     * @return the value of the property, or null if it is not set
     */
    public String getValue(String property)
    {
        return properties.get(property);
    }

    /**
     * @return the properties, keyed by name
     */
    public Map<String, String> getProperties()
    {
        return properties;
    }
}
