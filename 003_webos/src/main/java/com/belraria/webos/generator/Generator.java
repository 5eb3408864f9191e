package com.belraria.webos.generator;

import com.belraria.webos.generator.internal.SceneProperties;
import com.belraria.webos.generator.templates.newapp.NewAppGenerator;
import com.belraria.webos.generator.templates.newscene.NewSceneGenerator;
import com.belraria.webos.tools.VersionInfo;
import com.belraria.webos.util.CmdLineUtil;
import com.belraria.webos.util.JsonUtil;
import com.belraria.webos.util.Logging;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main Generator class.
 * This class provides command line and internal 
 * services to generate Mojo application files.
 * 
 */
public class Generator {
    /**
     * Thrown when generation fails.
     * 
     */
    public static class GeneratorException extends Exception {

        private static final long serialVersionUID = -8770121020140325790L;

        public GeneratorException(String message) {
            super(message);
        }
        
        public GeneratorException(Throwable t) {
            super(t);
        }
       
    }
    
    /**
     * Name shown in the usage text and every message; taken from the palm.command system property,
     * defaulting to "generator".
     */
    private static final String COMMAND = System.getProperty("palm.command", "generator");
    
    /**
     * prints the usage to standard out
     */
    private static void usage() {
        CmdLineUtil.printUsage(COMMAND, Generator.class.getResourceAsStream("/com/belraria/webos/generator/Usage.txt"));
    }
    
    /**
     * prints the error to standard error
     * @param message the error message
     * @param showUsage true to print the usage
     */
    private static void error(String message, boolean showUsage) {
        CmdLineUtil.printError(COMMAND, message, showUsage);
    }
    
    /**
     * prints the error to standard error
     * @param t the exception that caused the error
     * @param showUsage true to print the usage
     */
    private static void error(Throwable t, boolean showUsage) {
        CmdLineUtil.printError(COMMAND, t, showUsage);
    }
    
    /**
     * prints the message to standard out
     * @param message the message
     */
    private static void message(String message) {
        CmdLineUtil.printMessage(COMMAND, message);
    }
    
    /**
     * prints out the version.
     */
    private static void version() {
        String version = VersionInfo.BUILD_INFO.getVersionString();
        if (version != null) {
            CmdLineUtil.printMessage(COMMAND, version);
        }
    }
    
    /**
     * true if overwriting existing files and directories is allowed
     */
    private static boolean overwriteAllowed = false;
    
    /**
     * true if deprecated command-line options are allowed
     */
    private static boolean allowDeprecatedOptions = true;
    
    
    /**
     * Returns true iff overwriting files and directories is allowed
     * @return true iff overwriting files and directories is allowed
     */
    public static boolean overwriteAllowed() {
        return overwriteAllowed;
    }
  
    /**
     * Main method.
     * @param args command line arguments.
     */
    public static void main(String[] args) {
        // With no arguments at all, usage is printed and the exit status is 0, not the usage-error
        // status 2.
        if (args.length == 0) {
            usage();
            System.exit(0);
        }
        CmdLineParser parser = new CmdLineParser();
        CmdLineParser.Option dryRunOption = parser.addBooleanOption("dry-run");
        CmdLineParser.Option helpOption = parser.addBooleanOption("help");
        CmdLineParser.Option versionOption = parser.addBooleanOption("version");
        CmdLineParser.Option overwriteOption = parser.addBooleanOption('f', "overwrite");
        CmdLineParser.Option listOption = parser.addBooleanOption('l', "list");
        CmdLineParser.Option templateOption = parser.addStringOption('t', "template");
        CmdLineParser.Option propertyOption = parser.addStringOption('p', "property");
        
        // Logging options are registered on the same parser, so one parse call handles them
        // together with the generator options.
        Logging.resetLogging();
        CmdLineParser.Option[] loggingOptions = Logging.addLoggingOptions(parser);
        try {
            parser.parse(args);
            Logging.parseLoggingOptions(parser, loggingOptions);
        } catch (CmdLineParser.OptionException e) {
            // A malformed option exits with status 2 and prints usage.
            Logging.getLogger().log(Level.SEVERE, "error parsing command line options", e);
            error(e, true);
            System.exit(2);
        }
        
        if (Logging.getLogger().isLoggable(Level.CONFIG)) {
            Logging.getLogger().log(Level.CONFIG, VersionInfo.BUILD_INFO.getVersionString());
        }
        
        // Help, version and list are checked in this order, and each exits 0 before the template,
        // properties or output directory are looked at, so none of them needs other arguments.
        boolean help = (Boolean)parser.getOptionValue(helpOption, Boolean.FALSE);
        if (help) {
            usage();
            System.exit(0);
        }
        
        boolean showVersion = (Boolean)parser.getOptionValue(versionOption, Boolean.FALSE);
        if (showVersion) {
            version();
            System.exit(0);
        }
        
        boolean dryRun = (Boolean)parser.getOptionValue(dryRunOption, Boolean.FALSE);
        // Kept in a static field so that generators can read it through overwriteAllowed() without
        // it being passed along.
        overwriteAllowed = (Boolean)parser.getOptionValue(overwriteOption, Boolean.FALSE);
        boolean listTemplates = (Boolean)parser.getOptionValue(listOption, Boolean.FALSE);
        
        if (listTemplates) {
            String[] names = Generator.getTemplates();
            for (String name : names) {
                message(name);
            }
            System.exit(0);
        }
        
        String template = (String)parser.getOptionValue(templateOption);
        if (template == null) {
            // Without -t the new_app template is used.
            template = "new_app";
        }
        
        // Deprecated template names are mapped before the properties are parsed, because the
        // deprecated property forms below are chosen by the mapped name. Comparison ignores case.
        if (allowDeprecatedOptions) {
            if (template.equalsIgnoreCase("default_app")) { // deprecated
                template = "new_app";
            } else if (template.equalsIgnoreCase("default_scene")) {  // deprecated
                template = "new_scene";
            }
        }
        
        JSONObject properties = new JSONObject();
        // -p may be given more than once; each value is parsed as JSON and merged into one object
        // in command-line order.
        Vector propertyValues = parser.getOptionValues(propertyOption);
        for (int i = 0; i < propertyValues.size(); i++) {
            String paramStr = (String)propertyValues.get(i);
            try {
                JSONObject propertyObj = JsonUtil.parseAsJson(paramStr, true);
                if (Logging.getLogger().isLoggable(Level.FINEST)) {
                    try {
                        Logging.getLogger().finest("property: " + propertyObj.toString(2));
                    } catch (JSONException e) { }
                }
                // support deprecated version of command-line arguments 
                if (allowDeprecatedOptions) {                    
                    // For new_app the deprecated form {"appinfo": {...}} is unwrapped only when
                    // appinfo is the sole key and holds an object. An appinfo beside other keys,
                    // or one that is not an object, is rejected with the same message. Properties
                    // without appinfo pass through unchanged.
                    if (template.equalsIgnoreCase("new_app")) { // deprecated command line
                        Object obj = propertyObj.remove("appinfo");
                        if (obj != null) {
                            if (obj instanceof JSONObject && propertyObj.length() == 0) {
                                propertyObj = (JSONObject)obj;
                                if (Logging.getLogger().isLoggable(Level.FINEST)) {
                                    try {
                                        Logging.getLogger().finest("converted deprecated property: " + propertyObj.toString(2));
                                    } catch (JSONException e) { }
                                }
                            } else {
                                throw new JSONException("appinfo is not a JSON object");
                            }
                        }
                    } else if (template.equalsIgnoreCase("new_scene")) { // deprecated command line        
                        // For new_scene the deprecated "scene" key may hold an object or a string.
                        // An object is unwrapped only when scene was the sole key. A string
                        // becomes "name" and the other keys are kept, e.g. {"scene":"main","x":1}
                        // becomes {"x":1,"name":"main"}.
                        Object obj = propertyObj.remove("scene");
                        if (obj != null) {
                            if (obj instanceof JSONObject) {
                                if (propertyObj.length() == 0) {
                                    propertyObj = (JSONObject)obj;
                                } else {
                                    throw new JSONException("scene is not a JSON object");
                                }
                            } else if (obj instanceof String) {
                                propertyObj.put("name", obj);
                            } else {
                                throw new JSONException("scene is not a JSON object");
                            }
                            if (Logging.getLogger().isLoggable(Level.FINEST)) {
                                try {
                                    Logging.getLogger().finest("converted deprecated property: " + propertyObj.toString(2));
                                } catch (JSONException e) { }
                            }
                        }
                    }
                }
                JsonUtil.merge(properties, propertyObj);
            } catch (JSONException e) {
                // Any bad property value aborts the whole run with status 1 and no usage text.
                Logging.getLogger().log(Level.SEVERE, "error parsing command line options", e);
                error(e, false);
                System.exit(1);
            }
        }
        
        if (Logging.getLogger().isLoggable(Level.FINEST) && properties.length() > 0) {
            try {
                Logging.getLogger().finest("merged object: " + properties.toString(2));
            } catch (JSONException e) { }
        }
        
        // get mapping of keys to values
        Map<String, String> keyMap = new HashMap<String, String>();
        try {
            // Generators receive only this key map, never the merged JSON object.
            JsonUtil.populateKeyMap(keyMap, properties);
        } catch (JSONException e) {
            Logging.getLogger().log(Level.SEVERE, "error parsing command line options", e);
            error(e, false);
            System.exit(1);
        }
        
        if (Logging.getLogger().isLoggable(Level.FINEST) && keyMap.size() > 0) {
            Logging.getLogger().finest("keymap: " + keyMap);
        }
        
        String[] fileNames = parser.getRemainingArgs();
        if (fileNames.length == 0) {
            // A missing output directory exits with status 2 and prints usage.
            error("an output directory must be specified", true);
            System.exit(2);
        }
        
        // Only the first remaining argument is used; extras are reported but do not stop
        // generation.
        String outputDir = fileNames[0];
        if (fileNames.length > 1) {
            StringBuilder buf = new StringBuilder();
            for (int i = 1; i < fileNames.length; i++) {
                buf.append(" " + fileNames[i]);
            }
            error("ignoring extra arguments" + buf, false);
        }
        
        // generate is followed by System.exit on both success and failure, so falling out of this
        // loop means no template name matched. Exit codes: 0 success, 1 property or generation
        // failure, 2 command-line misuse.
        String[] names = Generator.getTemplates();
        for (String n : names) {
            if (template.equalsIgnoreCase(n)) {
                // A relative output directory resolves against the working directory, as the
                // absolute path in the message shows.
                File dir = new File(outputDir);
                message("Generating " + template + " in " + dir.getAbsolutePath());
                try {
                    Generator.generate(dir, template, keyMap, dryRun);
                    System.exit(0);
                } catch (GeneratorException e) {
                    Logging.getLogger().log(Level.SEVERE, "Generator exception", e);
                    error(e, false);
                    System.exit(1);
                }
            }
        }
        error("unknown template " + template, true);
        System.exit(2);
    }
     
    /**
     * Generate a template at a given location with properties.
     * 
     * @param location The location on disk to save the template.
     * @param template The template to use.
     * @param keyMap A keymap, used to substitute values into the template.
     * @param dryRun true if the generator should simulate the generate operation.
     * @throws GeneratorException if an error occurs.
     */
    public static void generate(File location, String template, Map<String, String> keyMap, boolean dryRun)
            throws GeneratorException {
        // Matching ignores case, as in main. This dispatch and getTemplates must name the same
        // templates, or main accepts a name that generate then rejects.
        if (template.equalsIgnoreCase("new_scene")) {
            NewSceneGenerator gen = new NewSceneGenerator();
            gen.generate(location, keyMap, dryRun);
        } else if (template.equalsIgnoreCase("new_app")) {
            NewAppGenerator gen = new NewAppGenerator();
            gen.generate(location, keyMap, dryRun);
        } else {
            throw new GeneratorException("unknown template " + template);
        }
    }
    
    /**
     * Returns the available templates.
     * @return the available templates
     */
    public static String[] getTemplates() {
        // A new array is built on each call, so callers may change it.
        return new String[] { "new_app", "new_scene" };
    }
    
    /**
     * Returns the assistant file for the given scene of the given app.
     * This method does not verify whether or not the file actually exists.
     * The file path is constructed as if the scene had been created using "new_scene" template
     * @param appDir the application directory 
     * @param sceneName the scene name
     * @return the assistant file for the given scene of the given app
     * @throws GeneratorException If appDir is not a directory, or is not accessible
     */
    public static File getSceneAssistant(File appDir, String sceneName) throws GeneratorException {
        // The directory is made absolute and normalized, so paths built from it and the error
        // message carry no "." or ".." segments.
        appDir = new File(FilenameUtils.normalize(appDir.getAbsolutePath()));
        // The directory must exist, be a directory and be readable, or a GeneratorException is
        // thrown. The returned file itself is not checked.
        if (appDir.isDirectory() && appDir.canRead()) {
            String assistantPath = SceneProperties.makeAssistantPath(sceneName);
            return new File(appDir.getAbsolutePath() + "/" + assistantPath);
        }
        throw new GeneratorException("error reading " + appDir);
    }
    
    /**
     * Returns the view file for the given scene of the given app.
     * This method does not verify whether or not the file actually exists.
     * The file path is constructed as if the scene had been created using "new_scene" template
     * @param appDir the application directory 
     * @param sceneName the scene name
     * @return the view file for the given scene of the given app
     * @throws GeneratorException If appDir is not a directory, or is not accessible
     */
    public static File getSceneView(File appDir, String sceneName) throws GeneratorException {
        appDir = new File(FilenameUtils.normalize(appDir.getAbsolutePath()));
        if (appDir.isDirectory() && appDir.canRead()) {
            String viewPath = SceneProperties.makeViewPath(sceneName);
            return new File(appDir.getAbsolutePath() + "/" + viewPath);
        }
        throw new GeneratorException("error reading " + appDir);
    }

    /**
     * Returns true iff the given scene of the given app, exists. 
     * A scene is considered to exist if any of (a) the assistant file is present, 
     * (b) the view file, or the view file's parent directory  is present, or
     * (c) the <code>sources.json</code> file references the assistant file or the scene.
     * The file path is constructed as if the scene had been created using "new_scene" template 
     * @param appDir the application directory 
     * @param sceneName the scene name
     * @return true iff the given scene of the given app exists
     * @throws GeneratorException If appDir is not a directory, or is not accessible
     */
    public static boolean sceneExists(File appDir, String sceneName) throws GeneratorException {
        // Checks run from cheapest to most costly and stop at the first hit; sources.json is read
        // only when no matching file or directory is found.
        appDir = new File(FilenameUtils.normalize(appDir.getAbsolutePath()));
        if (appDir.isDirectory() && appDir.canRead()) {
            String sourcesName = SceneProperties.makeSceneName(sceneName);
            String assistantPath = SceneProperties.makeAssistantPath(sceneName);
            File assistantFile = new File(appDir.getAbsolutePath() + "/" + assistantPath);
            if (assistantFile.exists()) {
                return true;
            }
            
            String viewPath = SceneProperties.makeViewPath(sceneName);
            File viewFile = new File(appDir.getAbsolutePath() + "/" + viewPath);
            // An existing parent directory of the view counts as the scene existing even when the
            // view file is absent.
            if (viewFile.exists() || viewFile.getParentFile().exists()) {
                return true;
            }
            
            File sourcesFile = new File(appDir.getAbsolutePath() + "/sources.json");
            if (sourcesFile.exists()) {
                
                // load and process the sources.json file
                JSONArray sourcesArray;
                
                try {
                    sourcesArray = JsonUtil.readJSONArray(sourcesFile);
                    for (int i = 0; i < sourcesArray.length(); i++) {
                        Object obj = sourcesArray.get(i);
                        // A single non-object entry aborts the whole check with an exception
                        // rather than being skipped.
                        if (!(obj instanceof JSONObject)) {
                            throw new GeneratorException(sourcesFile + " contains malformed entry at index " + i);
                        } else {
                            JSONObject entry = (JSONObject)obj;
                            String source = entry.optString("source");
                            // The entry's source must equal the relative assistant path string
                            // exactly; no normalization is applied.
                            if (source != null && source.equals(assistantPath)) {
                                return true;
                            } else {
                                // "scenes" may be a single string or an array of strings. Both are
                                // compared with the name from makeSceneName, not with the raw
                                // sceneName.
                                Object scenesObj = entry.opt("scenes");
                                if (scenesObj != null) {
                                    if (scenesObj instanceof String) {
                                        String scene = (String)scenesObj;
                                        if (scene.equals(sourcesName)) {
                                            return true;
                                        }
                                    } else if (scenesObj instanceof JSONArray) {
                                        JSONArray scenesArray = (JSONArray)scenesObj;
                                        for (int j = 0; j < scenesArray.length(); j++) {
                                            String scene = scenesArray.getString(j);
                                            if (scene.equals(sourcesName)) {
                                                return true;
                                            }
                                        }
                                    } else {
                                        throw new GeneratorException(sourcesFile + " contains malformed entry for " + assistantPath);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // JSON and read errors from sources.json reach callers as GeneratorException.
                    throw new GeneratorException(e);
                } catch (IOException e) {
                    throw new GeneratorException(e);
                }
            } 
        } else {
            throw new GeneratorException("error reading " + appDir);
        }
        // Reached when no file, directory or sources.json entry matched, including when
        // sources.json is absent.
        return false;
    }    
}
