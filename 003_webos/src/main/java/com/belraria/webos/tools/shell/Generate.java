package com.belraria.webos.tools.shell;

import com.belraria.webos.shell.MessageConsole;
import com.belraria.webos.tools.generator.Generator;
import com.belraria.webos.tools.generator.GeneratorException;
import com.belraria.webos.tools.generator.GeneratorHelper;
import com.belraria.webos.tools.generator.Template;
import com.belraria.webos.util.JsonUtil;
import com.belraria.webos.util.ResourceLoader;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The generate command creates files from a named template in an output directory, or lists
 * templates with -l.
 */
public class Generate extends Command {

  private final static String USAGE_PATH = "generate-usage.txt";

  protected CmdLineParser.Option dryRunOption;
  protected CmdLineParser.Option overwriteOption;
  protected CmdLineParser.Option listOption;
  protected CmdLineParser.Option templateOption;
  protected CmdLineParser.Option propertyOption;

  public Generate() {

    super();
  }

  @Override
  protected String getUsageText() {

    try {
      // Every literal ${command} in the usage resource is replaced with the command name. Returns
      // null if the resource cannot be read.
      String usage = new ResourceLoader(Generate.class).getResourceAsString(
          USAGE_PATH).trim();
      usage = usage.replaceAll("\\$\\{command\\}", getCommand());
      return usage;
    } catch (IOException e) {
      getLogger().log(Level.SEVERE, "error reading usage", e);
      return null;
    }
  }

  @Override
  protected void addParserOptions(CmdLineParser parser) {

    super.addParserOptions(parser);
    dryRunOption = parser.addBooleanOption("dry-run");
    overwriteOption = parser.addBooleanOption('f', "overwrite");
    listOption = parser.addBooleanOption('l', "list");
    templateOption = parser.addStringOption('t', "template");
    propertyOption = parser.addStringOption('p', "property");
  }

  @Override
  public int parse(String[] args) throws CmdLineParser.OptionException {

    // Integer.MIN_VALUE means not yet handled; any other value is an exit code and is returned
    // unchanged.
    int result = super.parse(args);
    if (result != Integer.MIN_VALUE) {
      return result;
    }

    /*
     * Generate command specific processing.
     */
    Logger logger = getLogger();
    CmdLineParser parser = getParser();
    MessageConsole console = getConsole();

    boolean dryRun = (Boolean) parser.getOptionValue(dryRunOption, Boolean.FALSE);
    boolean overwriteAllowed = (Boolean) parser.getOptionValue(overwriteOption, Boolean.FALSE);

    boolean listTemplates = (Boolean) parser.getOptionValue(listOption,
        Boolean.FALSE);
    // Listing takes precedence, so template, properties and output directory are ignored. A failed
    // listing exits with 2.
    if (listTemplates) {
      try {
        listTemplates();
      } catch (GeneratorException e) {
        logger.log(Level.SEVERE, "generator error", e);
        console.error(e, true, false);
        return 2;
      }
      return 0;
    }

    String templateName = (String) parser.getOptionValue(templateOption);
    if (templateName == null) {
      templateName = "new_app";
    }

    // Each -p value is parsed as JSON and merged into one object in the order given. The first
    // value that fails to parse ends the command with exit code 1.
    JSONObject properties = new JSONObject();
    Vector propertyValues = parser.getOptionValues(propertyOption);
    for (int i = 0; i < propertyValues.size(); i++) {
      String paramStr = (String) propertyValues.get(i);
      try {
        JSONObject propertyObj = JsonUtil.parseAsJson(paramStr, true);
        if (logger.isLoggable(Level.FINEST)) {
          try {
            logger.finest("property: " + propertyObj.toString(2));
          } catch (JSONException e) {
            // ignore
          }
        }
        JsonUtil.merge(properties, propertyObj);
      } catch (JSONException e) {
        logger.log(Level.SEVERE, "error parsing properties", e);
        console.error(e, true, false);
        return 1;
      }
    }
    if (logger.isLoggable(Level.FINEST) && properties.length() > 0) {
      try {
        logger.finest("merged object: " + properties.toString(2));
      } catch (JSONException e) {
        // ignore
      }
    }

    String[] remainingArgs = parser.getRemainingArgs();
    // The first positional argument is the output directory. Extra arguments are reported, but
    // generation still runs.
    if (remainingArgs.length > 0) {
      if (remainingArgs.length > 1) {
        StringBuilder buf = new StringBuilder();
        for (int argIndex = 1; argIndex < remainingArgs.length; argIndex++) {
          buf.append(" " + remainingArgs[argIndex]);
        }
        console.error("ignoring extra arguments" + buf, true, false);
      }
      File outputDir = new File(remainingArgs[0]);
      try {
        generate(templateName, outputDir, properties, dryRun, overwriteAllowed);
      } catch (GeneratorException e) {
        logger.log(Level.SEVERE, "generator error", e);
        console.error(e, true, false);
        return 1;
      } catch (JSONException e) {
        logger.log(Level.SEVERE, "error parsing properties", e);
        console.error(e, true, false);
        return 1;
      }
      return 0;
    } else if (args.length > 0) {
      /*
       * Had at least one argument, but no remaining arguments after parsing
       * options (i.e. options were given but the output directory is
       * missing).
       */
      console.error("missing arguments", true, true);
      return 2;
    }
    // No arguments at all: left for the caller to handle.
    return Integer.MIN_VALUE;
  }

  private void generate(String templateName, File outputDir,
      JSONObject properties, boolean dryRun, boolean overwrite)
      throws GeneratorException, JSONException {

    Logger logger = getLogger();
    MessageConsole console = getConsole();

    console.message("generating " + templateName + " in "
        + outputDir.getAbsolutePath());
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("properties: " + properties);
    }
    Map<String, String> keyMap = new HashMap<String, String>();
    JsonUtil.populateKeyMap(keyMap, properties);
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("keymap: " + keyMap);
    }

    GeneratorHelper genHelper = new GeneratorHelper();
    // The name is lowercased for the lookup; the error message shows it as typed.
    Template temp = genHelper.getTemplate(templateName.toLowerCase());
    if (temp == null) {
      throw new GeneratorException("unknown template " + templateName);
    }
    Generator gen = temp.newGenerator();
    gen.generate(outputDir, keyMap, dryRun, overwrite);
  }

  private void listTemplates() throws GeneratorException {

    GeneratorHelper genHelper = new GeneratorHelper();
    Template[] templates = genHelper.getTemplates();
    // Names are sorted with String.compareTo, so the order is case-sensitive.
    Arrays.sort(templates, new Comparator<Template>() {
      public int compare(Template o1, Template o2) {

        return o1.getName().compareTo(o2.getName());
      }
    });
    // Names are padded to the longest name plus four, e.g. a longest name of 7 gives the format
    // "%-11s %s".
    int indent = 0;
    for (Template t : templates) {
      int len = t.getName().length();
      if (len > indent) {
        indent = len;
      }
    }
    MessageConsole console = getConsole();
    // An empty list is reported as an error, but parse still returns 0.
    if (templates.length == 0) {
      console.error("no available templates");
    } else {
      for (Template t : templates) {
        console.message(String.format("%-" + String.valueOf(indent + 4) + "s %s",
            t.getName(), t.getDescription()));
      }
    }
  }

}
