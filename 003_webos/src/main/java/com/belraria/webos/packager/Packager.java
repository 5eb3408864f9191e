/*
 * Builds an application package from a directory, or with --check only validates it, as a
 * command-line tool. main registers the packaging, exclusion and logging options on one jargs
 * parser. It then turns the flags into a PackageFilter, checks that the application and output
 * directories are usable, and hands off to PackageUtil. Every failure prints a message and ends
 * the JVM with System.exit. createPackageFromApp offers the same packaging to callers in code,
 * using the default filters.
 */
package com.belraria.webos.packager;

import com.belraria.webos.tools.VersionInfo;
import com.belraria.webos.util.CmdLineUtil;
import com.belraria.webos.util.Logging;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.io.FilenameUtils;

public class Packager {
    /**
     * Checked failure of the packaging steps; main catches it, logs it at SEVERE and exits with
     * status 1.
     */
    public static class PackagerException extends Exception {
        private static final long serialVersionUID = 3958272264197450499L;

        public PackagerException(String message) {
            super(message);
        }

        public PackagerException(Throwable t) {
            super(t);
        }
    }

    /**
     * Read once when the class initializes, so the property must be set before that;
     * CommandLineParser sets it before calling main, and every message then carries that command
     * name.
     */
    private static final String COMMAND = System.getProperty("palm.command", "packager");

    private static void usage() {
        CmdLineUtil.printUsage(COMMAND, Packager.class.getResourceAsStream("/com/belraria/webos/packager/Usage.txt"));
    }

    private static void error(String message, boolean showUsage) {
        CmdLineUtil.printError(COMMAND, message, showUsage);
    }

    private static void error(Throwable t, boolean showUsage) {
        CmdLineUtil.printError(COMMAND, t, showUsage);
    }

    private static void message(String message) {
        CmdLineUtil.printMessage(COMMAND, message);
    }

    /**
     * Prints nothing if the build information gives no version string.
     */
    private static void version() {
        String version = VersionInfo.BUILD_INFO.getVersionString();
        if (version != null) {
            CmdLineUtil.printMessage(COMMAND, version);
        }
    }

    /**
     * The --exclude-dir option is registered and read only under this flag. When it is false the
     * option is never registered and stays null.
     */
    private static boolean allowDeprecatedOptions = true;

    /**
     * Exit statuses: 0 for usage, help or version, 2 for option errors or a missing application
     * argument, and 1 for file-system or packaging failures.
     */
    public static void main(String[] args) {
        // An empty command line only prints usage and never reaches option parsing.
        if (args.length == 0) {
            usage();
            System.exit(0);
        }

        CmdLineParser parser = new CmdLineParser();
        CmdLineParser.Option helpOption = parser.addBooleanOption("help");
        CmdLineParser.Option versionOption = parser.addBooleanOption("version");
        CmdLineParser.Option outputDirOption = parser.addStringOption('o', "outdir");
        CmdLineParser.Option noExcludeEclipseOption = parser.addBooleanOption("no-exclude-eclipse");
        CmdLineParser.Option noExcludeVcsOption = parser.addBooleanOption("no-exclude-vcs");
        CmdLineParser.Option noExcludeHiddenOption = parser.addBooleanOption("no-exclude-hidden");
        CmdLineParser.Option excludeFilesOption = parser.addStringOption("exclude");
        CmdLineParser.Option excludeFromOption = parser.addStringOption('X', "exclude-from");
        CmdLineParser.Option ignoreCaseOption = parser.addBooleanOption("ignore-case");
        CmdLineParser.Option checkOption = parser.addBooleanOption("check");

        CmdLineParser.Option deprecatedExcludeDirsOption = null;
        if (allowDeprecatedOptions) {
            deprecatedExcludeDirsOption = parser.addStringOption("exclude-dir");
        }

        Logging.resetLogging();
        // Logging options go on the same parser, so one parse call handles both sets.
        CmdLineParser.Option[] loggingOptions = Logging.addLoggingOptions(parser);

        try {
            parser.parse(args);
            // Logging is configured before the help and version checks, so the CONFIG version line
            // below already follows the chosen level.
            Logging.parseLoggingOptions(parser, loggingOptions);
        } catch (CmdLineParser.OptionException e) {
            Logging.getLogger().log(Level.SEVERE, "error parsing command line options", e);
            error(e, true);
            System.exit(2);
        }

        if (Logging.getLogger().isLoggable(Level.CONFIG)) {
            Logging.getLogger().log(Level.CONFIG, VersionInfo.BUILD_INFO.getVersionString());
        }

        // Help is checked before version, so passing both prints usage only.
        boolean help = (Boolean) parser.getOptionValue(helpOption, Boolean.FALSE);
        if (help) {
            usage();
            System.exit(0);
        }

        boolean showVersion = (Boolean) parser.getOptionValue(versionOption, Boolean.FALSE);
        if (showVersion) {
            version();
            System.exit(0);
        }

        boolean checkApp = (Boolean) parser.getOptionValue(checkOption, Boolean.FALSE);
        boolean noExcludeHidden = (Boolean) parser.getOptionValue(noExcludeHiddenOption, Boolean.FALSE);
        boolean noExcludeEclipse = (Boolean) parser.getOptionValue(noExcludeEclipseOption, Boolean.FALSE);
        boolean noExcludeVCS = (Boolean) parser.getOptionValue(noExcludeVcsOption, Boolean.FALSE);
        boolean excludeIgnoreCase = (Boolean) parser.getOptionValue(ignoreCaseOption, Boolean.FALSE);

        // Each --no-exclude-* flag turns off one default exclusion; with no flags, hidden, Eclipse
        // and VCS entries are all excluded.
        PackageFilter filter = new PackageFilter();
        filter.excludeHidden(!noExcludeHidden);
        if (!noExcludeEclipse) {
            filter.excludeEclipse();
        }
        if (!noExcludeVCS) {
            filter.excludeVCS();
        }
        filter.treatAsCaseInsensitive(excludeIgnoreCase);

        if (allowDeprecatedOptions) {
            Vector dirExclusions = parser.getOptionValues(deprecatedExcludeDirsOption);
            for (int i = 0; i < dirExclusions.size(); i++) {
                String exclude = (String) dirExclusions.get(i);
                // Routes each deprecated value by its form: "build" becomes a directory exclusion,
                // while "*.bak" or "lib" + File.separator + "x" becomes a file pattern.
                if (containsWildcards(exclude) || containsSeparators(exclude)) {
                    filter.excludeFilePattern(exclude);
                } else {
                    filter.excludeDir(exclude);
                }
            }
        }

        // --exclude may repeat; each value is added as a pattern without any routing.
        Vector fileExclusions = parser.getOptionValues(excludeFilesOption);
        for (int i = 0; i < fileExclusions.size(); i++) {
            String exclude = (String)fileExclusions.get(i);
            filter.excludeFilePattern(exclude);
        }

        Vector fromExclusions = parser.getOptionValues(excludeFromOption);
        for (int i = 0; i < fromExclusions.size(); i++) {
            String excludeFrom = (String)fromExclusions.get(i);
            try {
                // Each --exclude-from file is read for patterns; the first one that cannot be read
                // ends the run with status 1.
                filter.excludeFilePatterns(new File(excludeFrom));
            } catch (IOException e) {
                Logging.getLogger().log(Level.SEVERE, "error parsing command line options", e);
                error(e, false);
                System.exit(1);
            }
        }

        String outputDir = (String) parser.getOptionValue(outputDirOption);
        if (outputDir == null) {
            // Without -o the package goes to the current working directory.
            outputDir = System.getProperty("user.dir");
        }

        String[] appDirs = parser.getRemainingArgs();
        if (appDirs.length == 0) {
            error("an application directory must be specified", true);
            System.exit(2);
        }

        // Only the first remaining argument is used as the application directory.
        String appDir = appDirs[0];

        if (appDirs.length > 1) {
            StringBuilder buf = new StringBuilder();
            for (int i = 1; i < appDirs.length; i++) {
                buf.append(" " + appDirs[i]);
            }

            // Extra arguments only produce a warning; packaging still goes on with the first one.
            error("ignoring extra arguments" + buf, false);
        }

        File appdir = new File(appDir);
        if (!appdir.exists()) {
            error("\"" + appDir + "\" does not exist", false);
            System.exit(1);
        }

        // Existence is checked first so a missing path gets its own message, apart from a path
        // that is not a readable directory.
        if (!appdir.isDirectory() || !appdir.canRead()) {
            error("\"" + appDir + "\" is not a valid application", false);
            System.exit(1);
        }

        File outdir = new File(outputDir);
        if (!outdir.exists()) {
            error("\"" + outdir + "\" does not exist", false);
            System.exit(1);
        }

        if (!outdir.isDirectory() || !outdir.canWrite()) {
            error("\"" + outputDir + "\" is not a writable directory", false);
            System.exit(1);
        }

        try {
            // With --check the app is only validated; the filter built above is not used on this
            // path.
            if (checkApp) {
                PackageUtil.checkApp(appdir);
            } else {
                // The absolute output path and the name from getIpkFilename are joined with "/"
                // and then normalized, so an outdir of "out/." gives out/<name> with the dot
                // segment removed.
                File ipkFile = new File(FilenameUtils.normalize(outdir.getAbsolutePath() + "/" + PackageUtil.getIpkFilename(appdir)));
                message("Creating package in " + ipkFile);
                PackageUtil.createPackageFromApp(filter, appdir, ipkFile);
            }
        } catch (PackagerException e) {
            Logging.getLogger().log(Level.SEVERE, "Packager exception", e);
            error(e, false);
            System.exit(1);
        }
    }

    /**
     * Gives the same filter state that main builds when none of the filter flags are passed.
     */
    private static void applyDefaultFilters(PackageFilter filter) {
        filter.excludeHidden(true);
        filter.excludeEclipse();
        filter.excludeVCS();
        filter.treatAsCaseInsensitive(false);
    }

    /**
     * Packages with the default filters; unlike main it does no directory checks and throws
     * PackagerException rather than exiting.
     */
    public static void createPackageFromApp(File appDir, File ipkFile) throws PackagerException {
        PackageFilter filter = new PackageFilter();
        applyDefaultFilters(filter);
        PackageUtil.createPackageFromApp(filter, appDir, ipkFile);
    }

    private static boolean containsWildcards(String value) {
        return (value.indexOf('?') != -1) || (value.indexOf('*') != -1);
    }

    private static boolean containsSeparators(String value) {
        // Only the platform separator counts, so on Windows a value holding just "/" is still
        // treated as a directory name.
        return (value.indexOf(File.separator) != -1);
    }
}
