/*
 * Serves as a single entry point that sends the first argument to one of five tools. Matching
 * ignores case. Before calling the chosen tool's main with the remaining arguments, it sets the
 * palm.command property so that tool prints messages under the right name. Anything else,
 * including an empty command line, goes to a small parser that prints help, version or the list of
 * commands.
 */
package com.belraria.webos.tools;

import com.belraria.webos.generator.Generator;
import com.belraria.webos.installer.Installer;
import com.belraria.webos.launcher.Launcher;
import com.belraria.webos.logger.Logger;
import com.belraria.webos.packager.Packager;
import com.belraria.webos.util.Logging;

import jargs.gnu.CmdLineParser;

public class CommandLineParser {
    private static final String PALM_GENERATE = "palm-generate";
    private static final String PALM_PACKAGE  = "palm-package";
    private static final String PALM_INSTALL  = "palm-install";
    private static final String PALM_LAUNCH   = "palm-launch";
    private static final String PALM_LOG      = "palm-log";

    /**
     * Builds the list of commands from the same constants used for dispatch, so the two stay in
     * step.
     */
    private static void usage() {
        StringBuilder buf = new StringBuilder();
        buf.append("Usage: <COMMAND> [OPTIONS]\n\n");
        buf.append("  where <COMMAND> is one of:\n");
        buf.append("    " + PALM_GENERATE + "\n");
        buf.append("    " + PALM_PACKAGE  + "\n");
        buf.append("    " + PALM_INSTALL  + "\n");
        buf.append("    " + PALM_LAUNCH   + "\n");
        buf.append("    " + PALM_LOG      + "\n");

        System.out.println(buf.toString());
    }

    private static void version() {
        String version = VersionInfo.BUILD_INFO.getVersionString();
        if (version != null) {
            System.out.println(version);
        }
    }   

    public static void main(String[] args) {
        if (args.length == 0) {
            // defaultMain with no arguments only prints usage, and the run then exits with status
            // 0.
            defaultMain(args);
            System.exit(0);
        }

        String cmd = args[0];
        String[] restOfArgs = new String[args.length-1];
        // Drops the command word so each tool sees only its own options.
        System.arraycopy(args, 1, restOfArgs, 0, args.length-1);

        if(cmd.equalsIgnoreCase(PALM_GENERATE)) {
            System.setProperty("palm.command", PALM_GENERATE);
            Generator.main(restOfArgs);
        }
        else if(cmd.equalsIgnoreCase(PALM_PACKAGE)) {
            System.setProperty("palm.command", PALM_PACKAGE);
            Packager.main(restOfArgs);
        }
        else if(cmd.equalsIgnoreCase(PALM_INSTALL)) {
            System.setProperty("palm.command", PALM_INSTALL);
            Installer.main(restOfArgs);
        }
        else if(cmd.equalsIgnoreCase(PALM_LAUNCH)) {
            System.setProperty("palm.command", PALM_LAUNCH);
            Launcher.main(restOfArgs);
        }
        else if(cmd.equalsIgnoreCase(PALM_LOG)) {
            System.setProperty("palm.command", PALM_LOG);
            Logger.main(restOfArgs);
        }
        else {
            // Gets the full array, including the unknown word, so an option such as --help or
            // --version given first is still handled here.
            defaultMain(args);
        }
    }

    /**
     * An unrecognized option prints the parse error and usage and exits with status 2. Help and
     * version exit with 0. Otherwise usage is printed and the method returns without calling exit.
     */
    private static void defaultMain(String[] args) {
        CmdLineParser parser = new CmdLineParser();
        CmdLineParser.Option helpOption = parser.addBooleanOption("help");
        CmdLineParser.Option versionOption = parser.addBooleanOption("version");
        try {
            parser.parse(args);
        } catch (CmdLineParser.OptionException e) {
            System.err.println(Logging.getUnwindedMessage(e));
            usage();
            System.exit(2);
        }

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

        usage();
    }
}
