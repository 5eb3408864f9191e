package com.belraria.webos.tools.internal.generator;

/**
 * Utility class to sanitize identifiers such as application ids.
 */
public class Sanitize
{
    /**
     * Sanitize the specified application id, id, or pkg.
     * 
     * @param value value to sanitize
     * @return the sanitized string
     */
    public static String sanitizeAppId(String value)
    {
        // Lowercases first, then keeps only letters, digits and dots: "My App_2" becomes
        // "my-app-2".
        return value.toLowerCase().replaceAll("[^a-zA-Z0-9\\.]", "-");
    }

    /**
     * Sanitize the specified stage id.
     * 
     * @param value value to sanitize
     * @return the sanitized stage id
     */
    public static String sanitizeStageId(String value)
    {
        // sanitizeName leaves only letters and digits, so the second step just lowercases: "my
        // scene" gives "MyScene", then "myscene".
        return sanitizePathSegment(sanitizeName(value));
    }

    /**
     * Sanitize the specified scene id.
     * 
     * @param value the value to sanitize
     * @return the sanitized scene id 
     */
    public static String sanitizeSceneId(String value)
    {
        return sanitizePathSegment(sanitizeName(value));
    }

    /**
     * Sanitize the specified stylesheet id.
     * 
     * @param value the value to sanitize
     * @return the sanitized stylesheet id
     */
    public static String sanitizeStylesheetId(String value)
    {
        return sanitizePathSegment(sanitizeName(value));
    }

    /**
     * Sanitize the specified path segment so that it will work on all platforms.
     * 
     * @param value the value to sanitize
     * @return the sanitized path segment
     */
    public static String sanitizePathSegment(String value)
    {
        // Unlike sanitizeAppId, this replaces dots too: "a.b c" becomes "a-b-c".
        return value.toLowerCase().replaceAll("[^a-zA-Z0-9]", "-");
    }

    /**
     * Sanitize the specified name so that it will work on all platform. This result is
     * usually simply used as part of a capitalized identifier, such as a scene ID.
     * 
     * @param value the value to be sanitized
     * @return the sanitized name
     */
    public static String sanitizeName(String value)
    {
        // Cleaning leaves only ASCII letters, digits and underscores, so every character falls
        // into one of the branches below.
        String cleaned = value.replaceAll("[^a-zA-Z0-9]", "_");
        
        boolean capsNeeded = true;
        StringBuilder buf = new StringBuilder(cleaned.length());
        for (int ii = 0; ii < cleaned.length(); ii++)
        {
            char c = cleaned.charAt(ii);
            // Underscores are dropped, and a letter after an underscore or a digit is capitalized:
            // "my scene 2nd" becomes "MyScene2Nd". Existing capitals are kept.
            if (c == '_')
            {
                capsNeeded = true;
            }
            else
            {
                if (Character.isDigit(c))
                {
                    capsNeeded = true;
                }
                else if (Character.isLetter(c))
                {
                    if (capsNeeded)
                    {
                        if (Character.isLowerCase(c))
                        {
                            c = Character.toUpperCase(c);
                        }
                    }
                    capsNeeded = false;
                }
                buf.append(c);
            }
        }
        return buf.toString();
    }
    
    //
    // utility class
    //
    
    private Sanitize()
    {
    }
}
