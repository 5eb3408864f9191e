package com.belraria.webos.generator.internal;

import com.belraria.webos.generator.Generator.GeneratorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * A class that can generate Mojo application metadata.
 */
public abstract class AbstractGenerator {
    
    /**
     * The abstract template loader that is used for external resource loading.
     */
    public abstract static class AbstractLoader {
        
        /**
         * Given a name of a template return an input stream that allows it's properties to be loaded.
         * @param name The name of the template.
         * @return An input stream that allows the template properties to be read.
         */
        public abstract InputStream getResourceAsStream(String name);
        
        /**
         * Gets the resource path of the package of the given class.
         * 
         * @param c the class of the caller that needs the path
         * @return the resource path
         */
        protected String getResourcePath(Class<?> c) {
            // For a class a.b.C this gives "/a/b"; for a nested class a.b.Outer.Inner it gives
            // "/a/b/Outer"; for a class Foo in the default package it gives "/Foo".
            String path = c.getCanonicalName().replace('.', '/');
            int sep = path.lastIndexOf('/');
            if (sep != -1) {
                path = path.substring(0, sep);
            }
            return "/" + path;
        }
    }

    /**
     * A list of operations to be performed by this generator.
     * @param engine The velocity engine.
     * @param context The velocity context.
     * @param location The location where the generator runs.
     * @return An array of operations.
     * @throws GeneratorException An error in parseing or setup.
     */    
    protected abstract Operation[] getOperations(VelocityEngine engine,
            VelocityContext context, File location) throws GeneratorException;
    
    /**
     * Returns the property loader.
     * @return the property loader
     */
    protected abstract AbstractLoader getLoader();
    
    /**
     * A set of regular expression patterns of filenames to ignore.
     */
    protected ArrayList<String> ignoreList = new ArrayList<String>();
    
    /**
     * Creates a new abstract generator with default functionality.
     */
    public AbstractGenerator() {
        // Each pattern must match the whole string passed to isIgnored (Matcher.matches), not just
        // part of it.
        ignoreList.add("\\.svn");
        ignoreList.add("\\.project");
    }
    
    /**
     * Prepares a velocity context for use in generation.
     * @param context The context to prepare.
     * @param location The location where the generator is to be used.
     * @param keyMap A map of values to set in the context.
     * @throws GeneratorException An error occurred while preparing the context.
     */
    protected void prepareContext(VelocityContext context, File location, Map<String, String> keyMap) throws GeneratorException {
        
        // Add the JavaScriptTool.
        JavascriptTool jsTool = new JavascriptTool();
        // Templates reach the JavascriptTool under the name JS.
        context.put("JS", jsTool);
        
        // PalmProperties
        PalmProperties palm = new PalmProperties();
        for (Map.Entry<String, String> entry : palm.getProperties().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The "palm." prefix nests every PalmProperties entry under one map, so a property
            // "version" is read in templates as $palm.version.
            key = "palm." + key;
            addContextEntry(context, key, value);
        }

        // The caller's values go in last, so they win over the defaults above.
        addContextEntries(context, keyMap);
    }
    
    /**
     * Generate the content for this application.
     * @param location The location where the template will be generated.
     * @param keyMap A keymap of values used to substitute over the template
     * @param dryRun true if the generator should simulate the generate operation.
     * @throws GeneratorException An error occurred during generation.
     * 
     */
    public void generate(File location, Map<String, String> keyMap, boolean dryRun) throws GeneratorException {
        // Templates are loaded only through ClasspathTemplateLoader, which gets this generator's
        // loader as its helper. These properties must be set before init.
        ExtendedProperties eprops = new ExtendedProperties();
        eprops.setProperty("resource.loader", ClasspathTemplateLoader.LOADER_ID);
        eprops.setProperty(ClasspathTemplateLoader.LOADER_KEY  + ".class", ClasspathTemplateLoader.CLASS_NAME);
        eprops.setProperty(ClasspathTemplateLoader.LOADER_HELPER, getLoader());
        VelocityEngine engine = new VelocityEngine();
        engine.setExtendedProperties(eprops);
        try {
            // Any init failure, checked or not, is reported as GeneratorException.
            engine.init();
        } catch (Exception e) {
            throw new GeneratorException(e);
        }
        
        // A missing location is accepted. Only an existing location that is not a directory or is
        // not writable is rejected, and this happens before any operation runs.
        if (location.exists()) {
            if (!location.isDirectory()) {
                throw new GeneratorException(location + " is not an application directory.");
            }

            if (!location.canWrite()) {
                throw new GeneratorException(location + " is not writable.");
            }
        }
        
        VelocityContext context = new VelocityContext();
        // The context is filled before getOperations, which receives it.
        prepareContext(context, location, keyMap);
        
        Operation[] ops = getOperations(engine, context, location);
        ArrayList<Operation> allOps = new ArrayList<Operation>();
        
        // add the operations, removing duplicate operations
        for (Operation o : ops) {
            // Duplicates are dropped by equals and the first occurrence is kept, so a directory
            // requested by several operations is made once and still comes before the files that
            // need it.
            if (!allOps.contains(o)) {
                allOps.add(o);
            }
        }
        try {
            // Operations run in list order with the same dryRun flag. The first failure stops the
            // run, and operations already done are left in place.
            for (Operation op : allOps) {
                op.run(engine, context, dryRun);
            }
        } catch (OperationException e) {
            throw new GeneratorException(e);
        }
    }
    
    /**
     * Evaluate a substitution.
     * @param engine The Velocity Engine
     * @param context The context containing the substitutions.
     * @param template The template to process
     * @return the string with substitutions applied
     * @throws GeneratorException An error during evaluation.
     */
    protected String evaluate(VelocityEngine engine, VelocityContext context, String template) throws GeneratorException {
        try {
            StringWriter writer = new StringWriter();
            // The template text also serves as the log tag. When evaluate reports failure, the
            // template is returned unevaluated.
            if (!engine.evaluate(context, writer, template, template)) {
                return template;
            }
            return writer.toString();
        } catch (IOException e) {
            throw new GeneratorException(e);
        }
    }

    /**
     * Encodes a single value into a VelocityContext. Dotted keys are stored
     * as nested maps.
     * @param context the context to receive the value
     * @param key the key to lookup the value
     * @param value the value
     * @throws GeneratorException An error during evaluation.
     */    
    protected void addContextEntry(VelocityContext context,  String key,  
            Object value) throws GeneratorException {
        try {
            // Dotted keys become nested maps: "a.b.c" gives context key a holding {b: {c: value}}.
            // An existing non-map value at a prefix causes a ClassCastException, which is wrapped
            // below. A later undotted key replaces a whole map.
            String[] segments = key.split("\\.");
            if (segments.length > 1) {
                @SuppressWarnings("unchecked") Map outer = (Map)context.get(segments[0]);
                if (outer == null) {
                    outer = new HashMap();
                    context.put(segments[0], outer);
                }
                Map inner = outer; // outer
                for (int i = 1; i < segments.length - 1; i++) {
                    String name = segments[i];
                    @SuppressWarnings("unchecked") Map curr = (Map)inner.get(name);
                    if (curr == null) {
                        curr = new HashMap();
                        inner.put(name, curr);
                    }
                    inner = curr;
                }
                inner.put(segments[segments.length - 1], value);
            } else {
                context.put(key, value);
            }
        } catch (Exception e) { 
            throw new GeneratorException(e); 
        }
    }
    
    /**
     * Encodes all entries from a Map into a VelocityContext
     * @param context the context to receive the entries
     * @param keyMap the entries to be added
     * @throws GeneratorException An error during evaluation.
     */    
    protected void addContextEntries(VelocityContext context, Map<String,String> keyMap) throws GeneratorException {
        // Each key goes through addContextEntry, so dotted keys from the command line nest the
        // same way.
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            addContextEntry(context, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Creates a merge operation.
     * <p>
     * This operation takes a template file, merges it with a context to produce
     * a new file.
     * @param engine the velocity engine
     * @param context the velocity context
     * @param template the template document
     * @param destFile the destination file
     * @param createDirs true if missing directories should be created, false otherwise
     * @param overwrite ignored
     * @return the operations, or an empty array if the destination is ignored
     * @throws GeneratorException if an error occurs
     */
    protected Operation[] createMergeOperation(VelocityEngine engine, VelocityContext context, String template, String destFile, boolean createDirs, boolean overwrite) throws GeneratorException {
        ArrayList<Operation> ops = new ArrayList<Operation>();
        // An ignored destination yields an empty array, with no directory operations either.
        if (!isIgnored(destFile)) {
            if (createDirs) {
                File parentDir = new File(destFile).getParentFile();
                createDirs(context, parentDir, ops);
            }
            File newFile = new File(destFile);
            MergeOperation op = new MergeOperation(template, newFile);
            ops.add(op);
        } 
        return ops.toArray(new Operation[ops.size()]);
    }

    /**
     * Creates a make directory operation.
     * @param engine the velocity engine
     * @param context the velocity context
     * @param destFile the destination file
     * @param createDirs true if missing directories should be created, false otherwise
     * @param overwrite ignored
     * @return the operations, or an empty array if the destination is ignored
     * @throws GeneratorException if an error occurs
     */
    protected Operation[] createMkdirOperation(VelocityEngine engine, VelocityContext context, String destFile, boolean createDirs, boolean overwrite) throws GeneratorException {
        ArrayList<Operation> ops = new ArrayList<Operation>();
        if (!isIgnored(destFile)) {
            if (createDirs) {
                File parentDir = new File(destFile).getParentFile();
                createDirs(context, parentDir, ops);
            }
            File newFile = new File(destFile);
            MkdirOperation op = new MkdirOperation(newFile);
            ops.add(op);
        } 
        return ops.toArray(new Operation[ops.size()]);
    }
    
    /**
     * Helper routine that adds operations to create the given directory
     * and any of its missing parent directories.
     * @param context the velocity context
     * @param dir the directory to be created
     * @param operations the list of operations to be added
     */
    protected void createDirs(VelocityContext context, File dir, ArrayList<Operation> operations) {
        // Recursing before adding puts ancestors first, so directories are created top-down. The
        // walk stops at the first existing ancestor, and contains uses equals so the same
        // directory is not added twice.
        if (dir.exists()) {
            return;
        } else {
            File parent = dir.getParentFile();
            if (parent != null && !parent.exists()) {
                createDirs(context, parent, operations);
            }
            MkdirOperation op = new MkdirOperation(dir);
            if (!operations.contains(op)) {
                operations.add(op);
            }
        }
    }
    
    /**
     * Creates a copy operation.
     * <p>
     * This operation takes a file and performs a direct copy.
     * @param engine the velocity engine
     * @param context the velocity context
     * @param srcFile the source file
     * @param destFile the destination file
     * @param createDirs true if missing directories should be created, false otherwise
     * @param overwrite ignored
     * @return the operations, or an empty array if the destination is ignored
     * @throws GeneratorException if an error occurs
     */
    protected Operation[] createCopyOperation(VelocityEngine engine,  VelocityContext context, 
            String srcFile, String destFile, boolean createDirs, boolean overwrite) throws GeneratorException {
        ArrayList<Operation> ops = new ArrayList<Operation>();
        if (!isIgnored(destFile)) {
            if (createDirs) {
                File parentDir = new File(destFile).getParentFile();
                createDirs(context, parentDir, ops);
            }
            File newFile = new File(destFile);
            CopyOperation op = new CopyOperation(srcFile, newFile);
            ops.add(op);
        } 
        return ops.toArray(new Operation[ops.size()]);
    }
      
    /**
     * Gets the extension for a filename.
     * @param filename the filename
     * @return the extension
     */
    protected String getExt(String filename) {
        // Returns the text after the last dot anywhere in the string: "a.tar.gz" gives "gz",
        // "README" gives "", and "dir.v2/file" gives "v2/file".
        int sep = filename.lastIndexOf('.'); 
        if (sep != -1) {
            return filename.substring(sep + 1);
        } else {
            return "";
        }
    }
    
    /**
     * Returns true if the filename is ignored wrt the ignore list.
     * @param name the filename
     * @return true if the filename should be ignored
     */
    protected boolean isIgnored(String name) {
        for (String regex : ignoreList) {
            // Patterns are compiled on every call, so changes to ignoreList take effect at once.
            Pattern pat = Pattern.compile(regex);
            Matcher matcher = pat.matcher(name);
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Applies default key/values to the given key map such that
     * existing values are unaffected and new default values are added
     * without overwriting any existing values from the given key map.
     * @param keyMap the given key map
     * @param defaultKeyMap the map of default values
     */
    protected void applyDefaults(Map<String, String> keyMap, Map<String, String> defaultKeyMap) {
        // Defaults go in first and keyMap entries overwrite them; e.g. defaults {a:1,b:2} with
        // keyMap {b:9} leave keyMap as {a:1,b:9}. keyMap is changed in place, so the caller's map
        // holds the result.
        Map<String, String> newMap = new HashMap<String, String>(defaultKeyMap);
        newMap.putAll(keyMap);
        keyMap.clear();
        keyMap.putAll(newMap);
     }

}
