package com.belraria.webos.tools.internal.generator;

import com.belraria.webos.tools.generator.Generator;
import com.belraria.webos.tools.generator.GeneratorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;

public abstract class AbstractGenerator implements Generator {

    /**
     * Supplies template streams to ClasspathTemplateLoader; generate() passes getLoader() to
     * Velocity as the loader helper.
     */
    public abstract static class AbstractLoader {

        /**
         * @param resourceName
         * @return A stream, already opened, for the given resource name. Name is
         *          relative to root of template search path.
         */
        public abstract InputStream getResourceAsStream(String resourceName);

        /**
         * Find the appropriate path prefix to use when searching for template
         * resources in the classpath.
         * @param clazz the class whose package is used as the prefix
         * @return the search path prefix for template resources
         */
        protected String getResourcePath(Class<?> clazz) {
            // For a top-level class com.foo.Bar this yields "/com/foo".
            String path = clazz.getCanonicalName().replace('.', '/');
            int sep = path.lastIndexOf('/');
            if (sep != -1) {
                path = path.substring(0, sep);
            }
            return "/" + path;
        }
    }

    /**
     * @param engine
     * @param context
     * @param location
     * @return List of operations to execute for template generation.
     * @throws GeneratorException
     */
    protected abstract Operation[] getOperations(VelocityEngine engine, VelocityContext context, File location) throws GeneratorException;

    /**
     * @return Resource loader
     */
    protected abstract AbstractLoader getLoader();

    /**
     * Patterns are applied with matches(), so the whole name must fit: ".svn" matches but
     * "app/.svn" does not.
     */
    protected ArrayList<Pattern> ignoreList = new ArrayList<Pattern>();
    private static final String[] DEFAULT_IGNORE_PATTERNS = {
        "\\.svn",
        "\\.project",
    };
    
    public AbstractGenerator() {
        for (String p : DEFAULT_IGNORE_PATTERNS) {
        	ignoreList.add(Pattern.compile(p));
        }
    }

    private static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat HHMMSS = new SimpleDateFormat("HH:mm:ss");

    /**
     * @param context
     * @param location
     * @param keyMap
     * @throws GeneratorException
     */
    protected void prepareContext(VelocityContext context, File location, Map<String, String> keyMap) throws GeneratorException {

        JavascriptTool jsTool = new JavascriptTool();
        context.put("JS", jsTool);

        // Date and time come from the same instant so they agree.
        Date now = Calendar.getInstance().getTime();

        String date = YYYYMMDD.format(now);
        String time = HHMMSS.format(now);

        // Dotted keys become nested maps, so templates read these as $generator.date and
        // $generator.time.
        addContextEntry(context, "generator", "date", date);
        addContextEntry(context, "generator", "time", time);

        // read palm system props, add to context
        PalmProperties palm = new PalmProperties();
        addContextEntries(context, "palm", palm.getProperties());
    }

    // (non-Javadoc)
    // @see com.belraria.webos.tools.generator.Generator#generate(java.io.File, java.util.Map, boolean, boolean)
    public void generate(File location, Map<String, String> keyMap, boolean dryRun, boolean overwrite) throws GeneratorException {
        // Configure Velocity
        ExtendedProperties eprops = new ExtendedProperties();
        // Only the classpath loader is registered. The helper object is stored under the loader's
        // own property prefix, where ClasspathTemplateLoader.init reads it back.
        eprops.setProperty("resource.loader", ClasspathTemplateLoader.LOADER_ID);
        eprops.setProperty(ClasspathTemplateLoader.LOADER_KEY + ".class",
                ClasspathTemplateLoader.CLASS_NAME);
        eprops.setProperty(ClasspathTemplateLoader.LOADER_HELPER, getLoader());
        VelocityEngine engine = new VelocityEngine();
        engine.setExtendedProperties(eprops);
        try {
            engine.init();
        } catch (Exception e) {
            throw new GeneratorException(e);
        }
        // A missing location is allowed; it is created by the operations. An existing one must be
        // a writable directory.
        if (location.exists()) {
            if (!location.isDirectory()) {
                throw new GeneratorException(location + " is not an application directory.");
            }
            if (!location.canWrite()) {
                throw new GeneratorException(location + " is not writable.");
            }
        }

        // Create Velocity Context
        VelocityContext context = new VelocityContext();
        prepareContext(context, location, keyMap);
        Operation[] ops = getOperations(engine, context, location);

        // sanitize list (skip duplicate operations)
        ArrayList<Operation> allOps = new ArrayList<Operation>();
        // Duplicates are found with Operation.equals; the first occurrence keeps its position.
        for (Operation o : ops) {
            if (!allOps.contains(o)) {
                allOps.add(o);
            }
        }

        // Perform operations in sequence
        try {
            // Operations run in list order, and the first failure stops the run. Operations
            // already run are not undone here.
            for (Operation op : allOps) {
                op.run(engine, context, dryRun, overwrite);
            }
        } catch (OperationException e) {
            throw new GeneratorException(e);
        }
    }

    /**
     * @param engine
     * @param context
     * @param template
     * @return Evaluates the given template string using the given engine and context, and
     *          returns the result. If evaluation fails returns the template string.
     * @throws GeneratorException
     */
    protected String evaluate(VelocityEngine engine, VelocityContext context, String template) throws GeneratorException {
        try {
            StringWriter writer = new StringWriter();
            // The template text doubles as the log tag Velocity uses in its messages.
            if (engine.evaluate(context, writer, template, template)) {
                return writer.toString();
            } else {
                return template;
            }
        } catch (VelocityException e) {
            throw new GeneratorException(e);
        }
    }

    /**
     * @param context the context object to which the entry is added
     * @param prefix the key prefix, or null (prepended to 'key' below)
     * @param key the context key (prefixed by 'prefix' above)
     * @param value the context value
     * @throws GeneratorException
     */
    protected void addContextEntry(VelocityContext context, String prefix, String key, Object value) throws GeneratorException {
        // A null or empty prefix leaves the key unprefixed.
        String fullKey;
        if (prefix != null && prefix.length() > 0) {
            fullKey = prefix + "." + key;
        } else {
            fullKey = key;
        }
        try {
            // E.g. "palm.sdk.version" puts value under context["palm"]["sdk"]["version"], creating
            // missing maps. An existing non-map value at any level causes a ClassCastException,
            // reported as GeneratorException.
            String[] segments = fullKey.split("\\.");
            if (segments.length > 1) {
                @SuppressWarnings("unchecked")
                Map<Object, Object> outer = (Map<Object, Object>) context.get(segments[0]);
                if (outer == null) {
                    outer = new HashMap<Object, Object>();
                    context.put(segments[0], outer);
                }
                Map<Object, Object> inner = outer;
                for (int i = 1; i < segments.length - 1; i++) {
                    String name = segments[i];
                    @SuppressWarnings("unchecked")
                    Map<Object, Object> curr = (Map<Object, Object>) inner.get(name);
                    if (curr == null) {
                        curr = new HashMap<Object, Object>();
                        inner.put(name, curr);
                    }
                    inner = curr;
                }
                inner.put(segments[segments.length - 1], value);
            } else {
                // A key without dots is stored directly in the context, replacing any previous
                // value.
                context.put(fullKey, value);
            }
        } catch (Exception e) {
            throw new GeneratorException(e);
        }
    }

    /**
     * @param context
     * @param prefix
     * @param keyValue entries to add to the context, each under the given prefix
     * @throws GeneratorException
     */
    protected void addContextEntries(VelocityContext context, String prefix, Map<String, String> keyValue) throws GeneratorException {
        for (Map.Entry<String, String> entry : keyValue.entrySet()) {
            addContextEntry(context, prefix, entry.getKey(), entry.getValue());
        }
    }

    /**
     * @param engine
     * @param context
     * @param sourceFile Source file is a file in the classpath
     * @param destFile Name of dest file
     * @param mkdirs If dest file is in sub-directory that doesn't exist, parent dirs
     *              are created as well.
     * @param overwrite
     * @return operations to run, or none if dest file is ignored
     * @throws GeneratorException
     */
    protected Operation[] createMergeOperation(VelocityEngine engine, VelocityContext context, String sourceFile, String destFile, boolean mkdirs, boolean overwrite) throws GeneratorException {
        // Parent directory operations come before the merge, so directories exist when the file is
        // written.
        ArrayList<Operation> ops = new ArrayList<Operation>();
        if (!isIgnored(destFile)) {
            if (mkdirs) {
                File parentDir = new File(destFile).getParentFile();
                createDirs(context, parentDir, ops);
            }
            File newFile = new File(destFile);
            MergeOperation op = new MergeOperation(sourceFile, newFile);
            ops.add(op);
        }
        return ops.toArray(new Operation[ops.size()]);
    }

    /**
     * @param engine
     * @param context
     * @param destFile
     * @param mkdirs
     * @param overwrite
     * @return operations to run, or none if dest file is ignored
     * @throws GeneratorException
     */
    protected Operation[] createMkdirOperation(VelocityEngine engine, VelocityContext context, String destFile, boolean mkdirs, boolean overwrite) throws GeneratorException {
        ArrayList<Operation> ops = new ArrayList<Operation>();
        if (!isIgnored(destFile)) {
            if (mkdirs) {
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
     * @param context
     * @param dirPath
     * @param ops
     */
    protected void createDirs(VelocityContext context, File dirPath, ArrayList<Operation> ops) {
        // Recurses to the outermost missing ancestor first, so mkdir operations are added outer to
        // inner. Existing directories add nothing, and contains() keeps each directory once.
        if (!dirPath.exists()) {
            File parent = dirPath.getParentFile();
            if (parent != null && !parent.exists()) {
                createDirs(context, parent, ops);
            }
            MkdirOperation op = new MkdirOperation(dirPath);
            if (!ops.contains(op)) {
                ops.add(op);
            }
        }
    }

    /**
     * @param engine
     * @param context
     * @param srcData
     * @param destFile
     * @return operations to run, or none if dest file is ignored
     * @throws GeneratorException
     */
    protected Operation[] createCopyOperation(VelocityEngine engine, VelocityContext context, String srcData, String destFile, boolean mkdirs, boolean overwrite) throws GeneratorException {
        ArrayList<Operation> ops = new ArrayList<Operation>();
        if (!isIgnored(destFile)) {
            if (mkdirs) {
                File parentDir = new File(destFile).getParentFile();
                createDirs(context, parentDir, ops);
            }
            File newFile = new File(destFile);
            CopyOperation op = new CopyOperation(srcData, newFile);
            ops.add(op);
        }
        return ops.toArray(new Operation[ops.size()]);
    }

    /**
     * Returns the text after the last dot, e.g. "a.tar.gz" gives "gz"; a name with no dot gives
     * "".
     */
    protected String getExt(String filename) {
        int sep = filename.lastIndexOf('.');
        if (sep != -1) {
            return filename.substring(sep + 1);
        } else {
            return "";
        }
    }

    /**
     * @param name
     * @return true if name matches any of the ignore patterns.
     */
    protected boolean isIgnored(String name) {
        for (Pattern pat : ignoreList) {
            Matcher matcher = pat.matcher(name);
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param keyMap Map to complete; its own entries take precedence over the defaults.
     * @param defaultKeyMap Map of key/value defaults.
     */
    protected void applyDefaults(Map<String, String> keyMap, Map<String, String> defaultKeyMap) {
        // Defaults are copied first, then keyMap overrides them. keyMap is refilled in place so
        // the caller's map holds the merged result.
        Map<String, String> newMap = new HashMap<String, String>(defaultKeyMap);
        newMap.putAll(keyMap);
        keyMap.clear();
        keyMap.putAll(newMap);
    }
}
