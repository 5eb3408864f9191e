package com.belraria.webos.generator.internal;

/**
 * Routines for sanitizing strings for valid usage.
 */
public class Sanitize {
    private Sanitize() { }

    /**
     * Sanitize a string for application id.
     *
     * Basically lowercase and replace any invalid chars with a "-".
     */
    public static String sanitizeAppId(String text) {
        // Dots are kept so package-style ids survive. Each other invalid character becomes its own
        // "-", for example "com.Foo Bar!" becomes "com.foo-bar-".
        return text.toLowerCase().replaceAll("[^a-zA-Z0-9\\.]","-");
    }

    /**
     * Sanitize a string for stage id.
     *
     * This is equivalent to sanitizeName followed with sanitizePathSegment.
     */
    public static String sanitizeStageId(String text) {
        return sanitizePathSegment(sanitizeName(text));
    }

    /**
     * Sanitize a string for scene id.
     *
     * This is equivalent to sanitizeName followed with sanitizePathSegment.
     */
    public static String sanitizeSceneId(String text) {
        return sanitizePathSegment(sanitizeName(text));
    }

    /**
     * Sanitize a string for stylesheet id.
     *
     * This is equivalent to sanitizeName followed with sanitizePathSegment.
     */
    public static String sanitizeStylesheetId(String text) {
        // For example "My app" becomes "MyApp" and then "myapp".
        return sanitizePathSegment(sanitizeName(text));
    }

    /**
     * Sanitize a string for a path segment. Allows only alpha-numberics. For example,
     * it can be used with a file name, directory name, etc.
     *
     * This basically lowercases the string and replaces any invalid chars with a "-".
     */
    public static String sanitizePathSegment(String text) {
        // Unlike sanitizeAppId, dots are also replaced, so "a.b c" becomes "a-b-c".
        return text.toLowerCase().replaceAll("[^a-zA-Z0-9]","-");
    }

    /**
     * Sanitize a string for a name. Allows only alpha-numerics. For example,
     * it can be used for javascript stage names, variable names, etc. This method will remove
     * spaces and convert to camelcase.
     *
     * In computing, Camel Case (also known as CamelCase, CamelBack or InterCaps) refers to
     * the practice of writing compound words or phrases such that each next word or abbreviation
     * begins with a capital letter. Common examples include PowerPoint and FedEx.
     *
     * This code translates the input string into "camel case," as a best effort. For example:
     *   - will convert "foo" -> "Foo".
     *   - will convert "foo bar" -> "FooBar"
     *   - will remove all invalid chars and underscores
     */
    public static String sanitizeName(String text) {
        // Non-alphanumeric characters become "_" and are then dropped in the loop below, where
        // they only mark word breaks. An empty input gives "".
        String cleaned = text.replaceAll("[^a-zA-Z0-9]","_");

        boolean capsNeeded = true;
        StringBuilder buf = new StringBuilder(cleaned.length());
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);

            if (c == '_') {
                // skip underscores and capitalize the next letter
                capsNeeded = true;
                continue;
            } else {
                // uppercase the letter after numbers
                if (Character.isDigit(c)) {
                    // Digits are kept, and the letter after them is capitalized, so "web2go"
                    // becomes "Web2Go".
                    capsNeeded = true;
                } else if (Character.isLetter(c)) {
                    // raise the case of the beginning of each word
                    if (capsNeeded && Character.isLowerCase(c)) {
                        c = Character.toUpperCase(c);
                    }
                    capsNeeded = false;
                }
                buf.append(c);
            }
        }

        return buf.toString();
    }

}
