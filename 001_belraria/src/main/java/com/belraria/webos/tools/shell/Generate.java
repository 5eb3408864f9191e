/*
 * Runs the "generate" shell command, which lists the available templates or fills one template
 * into a directory. After the base parser has had its turn, parse reads the option values. It
 * merges every -p JSON string into one object and passes that object, the template name and the
 * first remaining argument to generate. generate turns the properties into a key map and hands it
 * to the template's generator. Exit codes are 0 on success, 1 for property or generator errors,
 * and 2 for a failed template listing or missing arguments.
 */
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
 * Run the "generate" command.
 *
 */
public class Generate extends Command {
    /**
     * Usage resource path.
     */
    private static final String USAGE_PATH = "generate-usage.txt";

    /**
     * --dry-run option.
     */
    protected CmdLineParser.Option dryRunOption;

    /**
     * -f/--overwrite option.
     */
    protected CmdLineParser.Option overwriteOption;

    /**
     * -l/--list option.
     */
    protected CmdLineParser.Option listOption;

    /**
     * -t/--template option.
     */
    protected CmdLineParser.Option templateOption;
    
    /**
     * -p/--property option.
     */
    protected CmdLineParser.Option propertyOption;

    
    @Override
    protected String getUsageText() {
        try {
            // The usage text is loaded relative to Generate and trimmed, and each "${command}" in
            // it is replaced with the command name; the pattern escapes $, { and } because
            // replaceAll treats its first argument as a regex.
            String usage = new ResourceLoader(Generate.class).getResourceAsString(USAGE_PATH).trim();
            usage = usage.replaceAll("\\$\\{command\\}", getCommand());
            return usage;
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "error reading usage", e);
        }
        // null is returned only when the resource could not be read, and the error has already
        // been logged.
        return null;
    }
    
    
    @Override
    protected void addParserOptions(CmdLineParser parser) {
        super.addParserOptions(parser);
        // These fields stay null until this method runs, and parse reads the option values back
        // through them.
        dryRunOption = parser.addBooleanOption("dry-run");
        overwriteOption = parser.addBooleanOption('f', "overwrite");
        listOption = parser.addBooleanOption('l', "list");
        templateOption = parser.addStringOption('t', "template");
        propertyOption = parser.addStringOption('p', "property");
    }

    @Override
    @SuppressWarnings("unchecked")
    public int parse(String[] args) throws CmdLineParser.OptionException {
        int result = super.parse(args);
        // CONTINUE_PARSING from super.parse means it did not handle the arguments. Any other
        // value is its final result.
        if (result != CONTINUE_PARSING) {
            return result;
        }
        
        Logger logger = getLogger();
        CmdLineParser parser = getParser();
        MessageConsole console = getConsole();
        // Passing Boolean.FALSE as the default means an absent flag unboxes to false instead of
        // null.
        boolean dryRun = (Boolean) parser.getOptionValue(dryRunOption, Boolean.FALSE);
        boolean overwriteAllowed = (Boolean) parser.getOptionValue(overwriteOption, Boolean.FALSE);
        boolean listTemplates = (Boolean) parser.getOptionValue(listOption, Boolean.FALSE);
        // Listing takes precedence over every other option and argument: it returns 0 when the
        // listing succeeds and 2 on a GeneratorException, and it never generates anything.
        if (listTemplates) {
            try {
                listTemplates();
                return 0;
            } catch (GeneratorException e) {
                logger.log(Level.SEVERE, "generator error", e);
                console.error(e, true, false);
            }
            return 2;
        }

        String templateName = (String) parser.getOptionValue(templateOption);
        if (templateName == null) {
            // default template
            templateName = "enyo_singlepane";
        }

        JSONObject properties = new JSONObject();
        // getOptionValues collects every -p occurrence in the order given. Each string is parsed
        // by JsonUtil.parseAsJson and merged into properties in turn. The first parse failure
        // returns 1 before any output directory is examined.
        Vector propertyValues = parser.getOptionValues(propertyOption);
        for (int i = 0; i < propertyValues.size(); i++) {
            final String paramStr = (String) propertyValues.get(i);
            try {
                JSONObject propertyObj = JsonUtil.parseAsJson(paramStr, true);
                // The pretty-printed JSON is built only when FINEST is enabled, and its
                // JSONException is swallowed so that logging can never abort the command.
                if (logger.isLoggable(Level.FINEST)) {
                    try {
                        logger.finest("property: " + propertyObj.toString(2));
                    } catch (JSONException e) {
                        // ignored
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
                // ignored
            }
        }
        
        // take remaining argv as a path
        String[] remainingArgs = parser.getRemainingArgs();
        // Only the first remaining argument is used as the output directory, and extra arguments
        // are reported but do not stop generation; for example, "out a b" prints "ignoring extra
        // arguments a b" and then generates into "out".
        if (remainingArgs.length > 0) {
            if (remainingArgs.length > 1) {
                StringBuilder buf = new StringBuilder();
                for (int i = 1; i < remainingArgs.length; i++) {
                    buf.append(" " + remainingArgs[i]);
                }
                console.error("ignoring extra arguments" + buf, true, false);
            }
            File outputDir = new File(remainingArgs[0]);
            try {
                generate(templateName, outputDir, properties, dryRun, overwriteAllowed);
                return 0;
            } catch (GeneratorException e) {
                logger.log(Level.SEVERE, "generator error", e);
                console.error(e, true, false);
                return 1;
            } catch (JSONException e) {
                logger.log(Level.SEVERE, "error parsing properties", e);
                console.error(e, true, false);
                return 1;
            }
        } else if (args.length > 0) {
            console.error("missing arguments", true, true);
            return 2;
        }
        return CONTINUE_PARSING;
    }
    
    private void generate(String templateName, File outputDir, JSONObject properties, boolean dryRun, boolean overwrite)
        throws GeneratorException, JSONException
    {
        Logger logger = getLogger();
        MessageConsole console = getConsole();
        console.message("generating " + templateName + " in " + outputDir.getAbsolutePath());
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("properties: " + properties);
        }
        
        // populate keymap from all object properties
        Map<String, String> keyMap = new HashMap<String, String>();
        // The generator receives only this string map, which JsonUtil.populateKeyMap fills from
        // the merged properties, and never the JSON object itself.
        JsonUtil.populateKeyMap(keyMap, properties);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("keymap: " + keyMap);
        }
        
        // look up the template and generate
        GeneratorHelper genHelper = new GeneratorHelper();
        // The template name is lowercased before lookup. A null result becomes a
        // GeneratorException whose message keeps the name as typed, and parse reports it with exit
        // code 1.
        Template template = genHelper.getTemplate(templateName.toLowerCase());
        if (template == null) {
            throw new GeneratorException("unknown template " + templateName);
        }
        Generator gen = template.newGenerator();
        gen.generate(outputDir, keyMap, dryRun, overwrite);
    }
    
    private void listTemplates() throws GeneratorException {
        GeneratorHelper genHelper = new GeneratorHelper();
        Template[] templates = genHelper.getTemplates();
        // Sorting by name gives a stable listing; String.compareTo is case-sensitive, so uppercase
        // initials sort before lowercase ones.
        Arrays.sort(templates, new Comparator<Template>() {

            @Override
            public int compare(Template o1, Template o2) {
                return o1.getName().compareTo(o2.getName());
            }
            
        });
        // indent ends up as the longest name length, and the width indent + 2 lines up the
        // descriptions; for example, the names "a" and "basic" give indent 5 and the format "%-7s
        // %s".
        int indent = 0;
        for (Template t: templates) {
            int len = t.getName().length();
            if (len > indent) {
                indent = len;
            }
        }
        MessageConsole console = getConsole();
        // An empty template list is reported as an error message, but the method still returns
        // normally, so parse returns 0.
        if (templates.length == 0) {
            console.error("no available templates");
        } else {
            for (Template t: templates) {
                console.message(String.format("%-" + String.valueOf(indent + 2) + "s %s", t.getName(), t.getDescription()));
            }
        }
    }
}
