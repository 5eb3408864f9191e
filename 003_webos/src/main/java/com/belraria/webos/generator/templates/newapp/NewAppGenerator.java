/*
 * Builds the file plan for a new webOS-style application in a target directory. prepareContext
 * applies the caller's key map to an AppProperties built for that directory and puts every
 * resulting property into the Velocity context under an "app." prefix. getOperations reads some of
 * those entries back through $app.* expressions to choose file names. It then returns, in a fixed
 * order, merge operations for five templates, a copy operation for the icon and two
 * directory-creation operations. Templates are read through a Loader whose resource path comes
 * from this generator's class, so getOperations relies on prepareContext having filled the same
 * context first.
 */
package com.belraria.webos.generator.templates.newapp;

import com.belraria.webos.generator.Generator;
import com.belraria.webos.generator.internal.AbstractGenerator;
import com.belraria.webos.generator.internal.AppProperties;
import com.belraria.webos.generator.internal.Operation;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * NewAppGenerator is a generator for new webOS applications.
 */
public class NewAppGenerator extends AbstractGenerator {

    /**
     * Resolves template names as classpath resources under a path that getResourcePath derives
     * from the generator class.
     */
    private static class Loader extends AbstractGenerator.AbstractLoader {

        private String resourcePath;

        public Loader() {
            // getEnclosingClass yields NewAppGenerator rather than Loader, so the resource path
            // follows the generator's class.
            this.resourcePath = getResourcePath(getClass().getEnclosingClass());
        }

        public InputStream getResourceAsStream(String resource) {
            // For example, "index.html.vm" is looked up as resourcePath + "/index.html.vm";
            // Class.getResourceAsStream returns null when no such resource exists.
            final String name = resourcePath + '/' + resource;
            return getClass().getResourceAsStream(name);
        }
    }

    /**
     * One Loader per generator instance; getLoader hands out this same object on every call.
     */
    private Loader loader = new Loader();

    protected AbstractGenerator.AbstractLoader getLoader() {
        return this.loader;
    }


    ////////////////////////////////////////////////////////////////////////
    //
    // Generator methods
    //


    protected void prepareContext(VelocityContext context,
                                  File location, Map<String,String> keyMap) throws Generator.GeneratorException {
        // The base class fills the context first, and the app.* entries are then added on top of
        // whatever it put there.
        super.prepareContext(context, location, keyMap);
        // Each caller key is passed to setValue, so values from keyMap are applied over the
        // properties built for location.
        final AppProperties app = new AppProperties(location);
        for(final Iterator<Map.Entry<String,String>> iter = keyMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String,String> entry = iter.next();
            String key = entry.getKey();
            String value = entry.getValue();
            app.setValue(key, value);
        }
        for(final Iterator<Map.Entry<String,String>> iter = app.getProperties().entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String,String> entry = iter.next();
            String key = entry.getKey();
            String value = entry.getValue();
            // A property named "main" becomes the context key "app.main", which is the name the
            // $app.main expression in getOperations is written against.
            key = "app."+key;
            addContextEntry(context, key, value);
        }
    }

    protected Operation[] getOperations(final VelocityEngine engine,
                                        final VelocityContext context,
                                        final File location) throws Generator.GeneratorException {
        // An ArrayList keeps insertion order, so operations come back in the order the blocks
        // below run; contains relies on Operation.equals.
        final ArrayList<Operation> operations = new ArrayList<Operation>();
        {
            final String template = "appinfo.json.vm";
            final String dest = "appinfo.json";
            // The absolute target is location, the platform separator and the fixed name, e.g.
            // "<location>/appinfo.json" on Unix.
            final String path = location+File.separator+dest;
            final Operation[] ops =
                createMergeOperation(engine, context, template,
                                     path, true, true);
            // Each block can yield several operations; one equal to an operation already listed is
            // dropped, so the first occurrence keeps its place.
            for (Operation o : ops) {
                // don't add duplicates!
                if (!operations.contains(o)) {
                    operations.add(o);
                }
            }
        }
        {
            final String template = "index.html.vm";
            // The main page's file name is not fixed: it is whatever the app's "main" property
            // evaluates to in the prepared context.
            final String dest = evaluate(engine, context, "$app.main");
            final String path = location+File.separator+dest;
            final Operation[] ops =
                createMergeOperation(engine, context, template, path,
                                     true, true);
            for (Operation o : ops) {
                // don't add duplicates!
                if (!operations.contains(o)) {
                    operations.add(o);
                }
            }
        }
        {
            final String template = "sources.json.vm";
            final String dest = "sources.json";
            final String path = location+File.separator+dest;
            final Operation[] ops =
                createMergeOperation(engine, context, template, path,
                                     true, true);
            for (Operation o : ops) {
                // don't add duplicates!
                if (!operations.contains(o)) {
                    operations.add(o);
                }
            }
        }
        {
            final String template = "stage-assistant.js.vm";
            // The stage assistant's destination comes from the app properties, so it may point
            // into a subdirectory below location.
            final String dest = evaluate(engine, context, "$app.stage.assistant.path");
            final String path = location+File.separator+dest;
            final Operation[] ops =
                createMergeOperation(engine, context, template,
                                     path, true, true);
            for (Operation o : ops) {
                // don't add duplicates!
                if (!operations.contains(o)) {
                    operations.add(o);
                }
            }
        }
        {
            final String template = "main.css.vm";
            final String dest = evaluate(engine, context, "$app.stylesheet.path");
            final String path = location+File.separator+dest;
            final Operation[] ops =
                createMergeOperation(engine, context, template,
                                     path, true, true);
            for (Operation o : ops) {
                // don't add duplicates!
                if (!operations.contains(o)) {
                    operations.add(o);
                }
            }
        }
        {
            final String template = "icon.png";
            // The icon is copied rather than merged, so its bytes are not run through Velocity.
            final String dest = evaluate(engine, context, "$app.icon");
            final String path = location+File.separator+dest;
            final Operation[] ops =
                createCopyOperation(engine, context, template, path,
                                    true, true);
            for (Operation o : ops) {
                // don't add duplicates!
                if (!operations.contains(o)) {
                    operations.add(o);
                }
            }
        }
        {
            // The relative directory uses "/" inside the name, while the join with location uses
            // File.separator.
            final String dest = "app/views";
            final String path = location+File.separator+dest;
            final Operation[] ops =
                createMkdirOperation(engine, context, path, true, true);
            for (Operation o : ops) {
                // don't add duplicates!
                if (!operations.contains(o)) {
                    operations.add(o);
                }
            }
        }
        {
            final String dest = "images";
            final String path = location+File.separator+dest;
            final Operation[] ops =
                createMkdirOperation(engine, context, path, true, true);
            for (Operation o : ops) {
                 // don't add duplicates!
                if (!operations.contains(o)) {
                    operations.add(o);
                }
            }
        }
        // The array is sized to the list, so it holds exactly the deduplicated operations.
        return operations.toArray(new Operation[operations.size()]);
    }

} // class NewAppGenerator
