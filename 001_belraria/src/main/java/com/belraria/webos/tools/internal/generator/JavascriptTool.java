package com.belraria.webos.tools.internal.generator;

import org.json.JSONObject;

/**
 * Helper put into every template context as $JS.
 */
public class JavascriptTool
{
    /**
     * @param value a string
     * @return the string as a quoted JavaScript (and JSON) string literal
     */
    public String quote(String value)
    {
        return JSONObject.quote(value);
    }
}
