/*
 * Runs the "help" shell command. After base parsing, parse checks --commands, --sdk-info and
 * --system-info in that order, and the first one set decides the output. The information texts
 * come from a fresh SDKConfiguration and are printed only when non-null. Calling the command with
 * no arguments at all lists the commands. Any other input reports "illegal arguments" and returns
 * 1.
 */
package com.belraria.webos.tools.shell;

import com.belraria.osutil.ShellCommand;
import com.belraria.webos.sdk.internal.SDKConfiguration;
import com.belraria.webos.shell.MessageConsole;
import com.belraria.webos.util.ResourceLoader;

import jargs.gnu.CmdLineParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * Run the "help" command.
 *
 */
public class Help extends Command {
    /**
     * Usage resource path.
     */
    private static final String USAGE_PATH = "help-usage.txt";

    /**
     * --commands option.
     */
    protected CmdLineParser.Option listCommandsOption;

    /**
     * --sdk-info option.
     */
    protected CmdLineParser.Option sdkInfoOption;
    
    /**
     * --system-info option.
     */
    protected CmdLineParser.Option systemInfoOption;
    
    @Override
    protected String getUsageText() {
        try {
            String usage = new ResourceLoader(Help.class).getResourceAsString(USAGE_PATH).trim();
            usage = usage.replaceAll("\\$\\{command\\}", getCommand());
            return usage;
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "error reading usage", e);
        }
        return null;
    }
    
    @Override
    protected void addParserOptions(CmdLineParser parser) {
        super.addParserOptions(parser);
        listCommandsOption = parser.addBooleanOption("commands");
        sdkInfoOption = parser.addBooleanOption("sdk-info");
        systemInfoOption = parser.addBooleanOption("system-info");
    
    }
    
    @Override
    public int parse(String[] args) throws CmdLineParser.OptionException {
        int result = super.parse(args);
        if (result != CONTINUE_PARSING) {
            return result;
        }

        CmdLineParser parser = getParser();
        MessageConsole console = getConsole();
        // The order of these checks matters: with both --commands and --sdk-info set, only the
        // command list is shown.
        boolean listCommands = (Boolean) parser.getOptionValue(listCommandsOption, Boolean.FALSE);
        if (listCommands) {
            try {
                showCommands();
                return 0;
            } catch (IOException e) {
                console.error(e, true, false);
                return 1;
            }
        }
        
        boolean showSdkInfo = (Boolean) parser.getOptionValue(sdkInfoOption, Boolean.FALSE);
        if (showSdkInfo) {
            try {
                sdkInfo();
                return 0;
            } catch (IOException e) {
                console.error(e, true, false);
                return 1;
            }
        }
        
        // systemInfo can also throw ShellCommand.CommandException, which is reported and returns 1
        // just like an I/O error.
        boolean showSystemInfo = (Boolean) parser.getOptionValue(systemInfoOption, Boolean.FALSE);
        if (showSystemInfo) {
            try {
                systemInfo();
                return 0;
            } catch (IOException e) {
                console.error(e, true, false);
                return 1;
            } catch (ShellCommand.CommandException e) {
                console.error(e, true, false);
                return 1;
            }
        }
        
        // A bare "help" behaves like --commands. Any other arguments that reach this point, such
        // as "help foo", fall through to "illegal arguments".
        if (args.length == 0) {
            try {
                showCommands();
                return 0;
            } catch (IOException e) {
                console.error(e, true, false);
                return 1;
            }
        }
        console.error("illegal arguments", true, true);
        return 1;
    }
    
    private void showCommands() throws IOException {
        // The names come from the enclosing shell's command set and are sorted alphabetically.
        // Each name is indented four spaces under a header, and a usage hint follows the list.
        String[] cmds = getShell().getCommandSet().getNames();
        Arrays.sort(cmds);
        
        StringBuilder buf = new StringBuilder();
        buf.append("Available commands:\n\n");
        for (String n: cmds) {
            buf.append("    " + n + "\n");
        }
        console.message(buf.toString());
        console.message("Type \"<command> --help\" for usage information.");
    }
    
    private void sdkInfo() throws IOException {
        // A null info string prints nothing, and parse still returns 0.
        String info = new SDKConfiguration().getSDKInfo();
        if (info != null) {
            console.message(info);
        }
    }
    
    private void systemInfo() throws IOException, ShellCommand.CommandException {
        String info = new SDKConfiguration().getSystemInfo();
        if (info != null) {
            console.message(info);
        }
    }
}
