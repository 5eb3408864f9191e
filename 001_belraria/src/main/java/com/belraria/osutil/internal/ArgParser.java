/*
 * Splits a command line into arguments. Whitespace separates them, and a double-quoted run becomes
 * one argument with its inner spaces kept. An unclosed quote takes the rest of the line as one
 * argument.
 */
package com.belraria.osutil.internal;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class ArgParser {
    private static final String DELIMS = " \t\r\n\"";

    private ArgParser() {}

    public static String[] parseArgs(String command) {
        ArrayList<String> args = new ArrayList<String> ();

        String currentDelims = DELIMS;
        StringTokenizer parser = new StringTokenizer(command, currentDelims, true);

        String token = null;
        while (parser.hasMoreTokens()) {
            token = parser.nextToken(currentDelims);

            // a quote switches between splitting on whitespace and
            // reading everything up to the closing quote as one argument
            if (token.equals("\"")) {
                currentDelims = (currentDelims.equals(DELIMS)) ? "\"" : DELIMS;
                continue;
            }

            // Delimiters come back as tokens because of the true flag. Whitespace tokens trim to
            // empty and are dropped, so a "b c" d yields a, b c and d, while an empty pair of
            // quotes yields nothing.
            token = token.trim();
            if (token.length() > 0) {
                args.add(token);
            }
        }

        return args.toArray(new String[args.size()]);
    }
}
