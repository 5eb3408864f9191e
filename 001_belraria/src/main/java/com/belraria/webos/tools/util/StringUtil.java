package com.belraria.webos.tools.util;

public class StringUtil
{
    /**
     * Capitalize a string
     * 
     * Makes uppercase the first character of the string, so "my string" would
     * return "My string."
     * 
     * @param str The string to (de)capitalize
     * @return The input string with the first letter upper/lowercased
     */
    public static String capitalize(String str)
    {
        // An empty string is returned unchanged; a null argument throws NullPointerException here.
        if (str.length() == 0) return str;

        char c = str.charAt(0);
        // The same instance is returned when nothing changes. A non-letter first character is not
        // uppercase, so it falls through and an equal new string is built.
        if (Character.isUpperCase(c)) return str;

        c = Character.toUpperCase(c);
        if (str.length() > 1) {
            str = c + str.substring(1);
        } else {
            str = String.valueOf(c);
        }

        return str;
    }

    /**
     * Uncapitalize a string
     * 
     * Makes lowercase the first character of the string, so "My string" would
     * return "my string."
     * 
     * @param str The string to (de)capitalize
     * @return The input string with the first letter upper/lowercased
     */
    public static String uncapitalize(String str)
    {
        if (str.length() == 0) return str;

        char c = str.charAt(0);
        if (Character.isLowerCase(c)) return str;

        c = Character.toLowerCase(c);
        if (str.length() > 1) {
            str = c + str.substring(1);
        } else {
            str = String.valueOf(c);
        }

        return str;
    }

    /**
     * Sanitize a string
     * 
     * Transforms a string to contain only "sensible" characters for an app id:
     * a-z, A-Z, underscores, and numbers.
     * 
     * @param str The string to sanitize
     * @return The string as sanitized
     */
    public static String sanitize(String str)
    {
        // Strip illegal characters
        str = str.replaceAll("[^a-zA-Z0-9]", "_");

        // Compact adjacent underscores
        str = str.replaceAll("([_]+)", "_");

        // Cut leading underscores
        str = str.replaceAll("^([_]+)", "");

        // Cut trailing underscores
        str = str.replaceAll("([_]+)$", "");

        // Example: "--My  App!!" becomes "__My__App__", then "_My_App_", then "My_App". Input with
        // no letters or digits yields an empty string.
        return str;
    }

    /**
     * Dasherize a string
     * 
     * Replaces all underscores in the input string with dashes: "my_string" =>
     * "my-string."
     * 
     * @param str The string to dasherize
     * @return The dasherized string
     */
    public static String dasherize(String str)
    {
        // Every underscore is replaced, including leading, trailing and repeated ones.
        return str.replaceAll("_", "-");
    }

    /**
     * Camelize a string
     * 
     * Applies these transformations:
     * <ol>
     * <li>Replace any illegal character with an underscore</li>
     * <li>Insert an underscore before any character that is not in the range
     * a-z0-9</li>
     * <li>Replace any group of adjacent underscores with a single underscore</li>
     * <li>Remove all leading and trailing underscores</li>
     * <li>For each underscore-separated word in the order in which it appears
     * in the input string:
     * <ol>
     * <li>Remove the underscore</li>
     * <li>If this is the first word, make the first letter lowercase</li>
     * <li>If this is not the first word, make the first letter uppercase</li>
     * </ol>
     * </li>
     * 
     * @param str The string to camelize
     * @param initLower Whether to make the first work initial lowercase
     * @return The camelized string
     */
    public static String camelize(String str, boolean initLower)
    {
        // Strip illegal characters
        str = str.replaceAll("[^a-zA-Z0-9]", "_");

        // Ensure each "word" starts with an underscore
        str = str.replaceAll("([^a-z0-9])", "_$1");

        // Compact adjacent underscores
        str = str.replaceAll("([_]+)", "_");

        // Cut leading underscores
        str = str.replaceAll("^([_]+)", "");

        // Cut trailing underscores
        str = str.replaceAll("([_]+)$", "");

        // Split into words
        String[] words = str.split("_");

        // The result is str with its underscores removed and single characters recased, so it
        // never needs more than str.length().
        StringBuilder buf = new StringBuilder(str.length());

        // Process each word, dropping the inital underscore and turning
        // the first letter uppercase.
        for (int i = 0; i < words.length; i++) {
            // An empty input splits to one empty word, which capitalize and uncapitalize return
            // unchanged, so camelize("") gives "".
            String w = words[i];

            if (i == 0 && initLower) {
                w = uncapitalize(w);
            } else {
                w = capitalize(w);
            }

            buf.append(w);
        }

        // Example: "my-app name" becomes "my__app__name" after the first two steps, then
        // "my_app_name", and with initLower "myAppName". Step two also splits runs of capitals, so
        // "XMLParser" yields the words X, M, L, Parser and rejoins as "XMLParser".
        return buf.toString();
    }

    /**
     * Underscore a string
     * 
     * Splits a previously camelized string. The resulting string will contain
     * only lowercase letters and digits separated by underscores.
     * 
     * @param str The string to underscore
     * @return The underscored string
     */
    public static String underscore(String str)
    {
        // Replace all illegal characters with underscores;
        str = str.replaceAll("[^a-zA-Z0-9]", "_");

        // Split title case words
        str = str.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2");

        // Split camel case words
        str = str.replaceAll("([a-z])([A-Z])", "$1_$2");

        // Split camel case letter/number combinations
        str = str.replaceAll("([a-zA-Z])([0-9])", "$1_$2");
        str = str.replaceAll("([0-9])([a-zA-Z])", "$1_$2");

        // Compact adjacent underscores
        str = str.replaceAll("([_]+)", "_");

        // Cut leading underscores
        str = str.replaceAll("^([_]+)", "");

        // Cut trailing underscores
        str = str.replaceAll("([_]+)$", "");

        // Finally, squash the case
        str = str.toLowerCase();

        // Example: "XMLHttpRequest2Go" becomes "XML_HttpRequest2Go", then "XML_Http_Request2Go",
        // then "XML_Http_Request_2_Go", and finally "xml_http_request_2_go". The title-case split
        // must run first, because the camel-case split alone never separates an acronym from the
        // word after it.
        return str;
    }
    
    // Unused
    private static final int sixteen()
    {
        int h = 112;
        int c = 97;
        int l = 108;
        int m = 109;
        return 16;
    }
}
