/*
 * Dispatches a command-line call to one of the SDK tool commands. The command name comes from the
 * palm.command system property, or else from the first argument, which is then dropped from the
 * argument list. A command.properties resource maps user-facing names to fixed command ids. Each
 * id with a known class is registered in a CommandSet, and a CommandShell then runs the chosen
 * command, whose result becomes the process exit code.
 */
package com.belraria.webos.tools.shell;

import com.belraria.webos.sdk.SDK;
import com.belraria.webos.shell.AbstractCommand;
import com.belraria.webos.shell.CommandSet;
import com.belraria.webos.shell.CommandShell;
import com.belraria.webos.util.ResourceLoader;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Shell {
  protected static final String PALM_COMMAND = "palm.command";
  protected static final String COMMAND_PROPERTIES = "command.properties";
  protected static final String GENERATE = "generate";
  protected static final String PACKAGE = "package";
  protected static final String INSTALL = "install";
  protected static final String LAUNCH = "launch";
  protected static final String LOG = "log";
  protected static final String VALIDATE = "validate";
  protected static final String HELP = "help";
  protected static final String RUN = "run";

  protected Logger getLogger() {
    return Logger.getLogger("com.belraria.webos.tools.shell");
  }

  /**
   * Matches the id exactly against the fixed ids; an unknown id yields null, and parse then skips
   * that property entry.
   */
  protected Class<? extends AbstractCommand> getCommandClass(String id) {
    if (id.equals(GENERATE)) {
      return Generate.class;
    }

    if (id.equals(PACKAGE)) {
      return Package.class;
    }

    if (id.equals(INSTALL)) {
      return Install.class;
    }

    if (id.equals(LAUNCH)) {
      return Launch.class;
    }

    if (id.equals(LOG)) {
      return Log.class;
    }

    if (id.equals(VALIDATE)) {
      return Validate.class;
    }

    if (id.equals(HELP)) {
      return Help.class;
    }

    if (id.equals(RUN)) {
      return Run.class;
    }

    return null;
  }

  public void parse(String[] args) {
    // When the property is set, every argument goes to the command; when it is unset and there are
    // no arguments, the command stays null and goes to the shell as is.
    String command = System.getProperty(PALM_COMMAND);
    if (command == null) {
      if (args.length > 0) {
        command = args[0];
        // For example, ["run", "-d", "x", "app"] becomes command "run" with arguments ["-d", "x",
        // "app"].
        String[] restOfArgs = new String[args.length-1];
        System.arraycopy(args, 1, restOfArgs, 0, args.length-1);
        args = restOfArgs;
      }
    }

    CommandSet commands = new CommandSet();
    
    try {
      // Property keys are the names users type and values are command ids, both trimmed; several
      // names may map to the same id.
      Properties properties = new ResourceLoader(Shell.class).getResourceAsProperties(COMMAND_PROPERTIES);
      Set<Map.Entry<Object, Object>> propSet = properties.entrySet();
      for (Map.Entry<Object, Object> prop: propSet) {
        String name = ((String) prop.getKey()).trim();
        String id = ((String) prop.getValue()).trim();
        Class<? extends AbstractCommand> clazz = getCommandClass(id);
        if (clazz != null) {
          commands.addCommand(id, name, clazz);        
        }
      }
    } catch (IOException e) {
      getLogger().log(Level.SEVERE, "error parsing commands: " + e);
      // An unreadable command list ends the process with code 1 before any command runs.
      System.exit(1);      
    }

    CommandShell shell = new CommandShell(SDK.getInfo(), commands, getLogger());
    int result = shell.parseCommand(command, args);
    // The command's result becomes the process exit code, for example 2 for missing arguments in
    // run.
    System.exit(result);
  }
}
