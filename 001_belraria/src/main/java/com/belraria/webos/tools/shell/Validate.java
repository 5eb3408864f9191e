package com.belraria.webos.tools.shell;

import com.belraria.webos.shell.MessageConsole;
import com.belraria.webos.tools.packager.PackageConfig;
import com.belraria.webos.tools.packager.PackageContents;
import com.belraria.webos.tools.packager.PackageScanner;
import com.belraria.webos.tools.packager.PackageValidator;
import com.belraria.webos.tools.packager.PackagerException;
import com.belraria.webos.tools.validator.ValidateException;
import com.belraria.webos.util.ResourceLoader;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility for validating basic app structure.
 */

public class Validate extends Command {

    // ----------------------------------------------------------------
    // Class
    // ----------------------------------------------------------------

    /** Location of validate usage file. */
    private static final String USAGE_PATH = "validate-usage.txt";

    // ----------------------------------------------------------------
    // Details
    // ----------------------------------------------------------------

    /**
     * Gets the usage text.
     * 
     * @return The usage text.
     */
    protected String getUsageText() {
        try {
            ResourceLoader loader = new ResourceLoader(Validate.class);
            String usage = loader.getResourceAsString(USAGE_PATH).trim();
            // Replace command name.
            usage = usage.replaceAll("\\$\\{command\\}", getCommand());
            return usage;
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "error reading usage", e);
        }
        return null;
    }

    /**
     * Adds the parser options.
     * 
     * @param parser
     *            The parser.
     */
    protected void addParserOptions(CmdLineParser parser) {
        super.addParserOptions(parser);
    }

    /**
     * Parses the command-line arguments passed to the command.
     * 
     * @param args
     *            The command-line arguments.
     * 
     * @return A return code indicating success or failure.
     */
    public int parse(String[] args) throws CmdLineParser.OptionException {

        // Allow base class to parse first.
        int result = super.parse(args);
        // Any value other than CONTINUE_PARSING from the base class ends the command with that
        // code.
        if (result != CONTINUE_PARSING) {
            return result;
        }
        Logger logger = getLogger();
        CmdLineParser parser = getParser();
        MessageConsole console = getConsole();

        String[] appDirs = parser.getRemainingArgs();
        // Only the first directory is validated. Extra arguments are reported but do not stop
        // validation.
        if (appDirs.length > 0) {
            // Test for extra arguments.
            if (appDirs.length > 1) {
                // Complain about extra arguments.
                StringBuilder buf = new StringBuilder();
                for (int i = 1; i < appDirs.length; i++) {
                    buf.append(" " + appDirs[i]);
                }
                console.error("ignoring extra arguments" + buf, true, false);
            }
            try {
            	File appDir = new File(appDirs[0]);
        	    validateit(appDir);
        	    return 0;
            } catch (ValidateException e) {
                logger.log(Level.SEVERE, "validation error", e);
                console.error(e, true, false);
                return 1;
            } catch (PackagerException e) {
                logger.log(Level.SEVERE, "package error", e);
                console.error(e, true, false);
                return 1;
            }
        } else if (args.length > 0) {
            // Test for missing arguments.
            // -= WARNING =- Do not spell check the following text!
            console.error("missing arguments", true, true);
            return 2;
        }
        // CONTINUE_PARSING tells the caller that this command did not handle the arguments.
        return CONTINUE_PARSING;
    }

    /**
     * The directory must exist and be a readable directory before it is scanned. Failures here
     * surface as a ValidateException, which parse reports with exit code 1.
     */
    private void validateit(File appDir) throws PackagerException {
        console.message("validating application in " + appDir);
        if (!appDir.exists()) {
            throw new ValidateException("\"" + appDir + "\" does not exist");
        }
        if (!appDir.isDirectory() || !appDir.canRead()) {
            throw new ValidateException("\"" + appDir + "\" is not a valid application");
        }

        PackageConfig config = new PackageConfig();
        // A single source is added with no filter, unlike run, which takes several directories and
        // the packaging filters.
        config.addSource(appDir);
        PackageScanner scanner = new PackageScanner(config);
        PackageContents contents = scanner.readContents();

        // Do package validation check
        PackageValidator validator = new PackageValidator(contents);
        validator.validate();
        // This message is printed only when validate() returns without throwing.
        console.message("no problems detected");
    }
}
