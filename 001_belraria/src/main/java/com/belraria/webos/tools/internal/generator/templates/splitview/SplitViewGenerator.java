/*
 * Builds the operations that generate a new split-view app skeleton in a target directory.
 * prepareContext runs the base setup, then adds the caller's key map as app properties under the
 * "app" prefix of the Velocity context. getOperations renders each template into its output path
 * and adds a mkdir for "images". The index page and the two source files take their names from
 * evaluating $app.main and $app.kind.name against that context, so it must already hold those
 * values. The nested Loader supplies the template streams.
 */
package com.belraria.webos.tools.internal.generator.templates.splitview;

import com.belraria.webos.tools.generator.GeneratorException;
import com.belraria.webos.tools.internal.generator.AbstractGenerator;
import com.belraria.webos.tools.internal.generator.AppProperties;
import com.belraria.webos.tools.internal.generator.Operation;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class SplitViewGenerator extends AbstractGenerator {
    /**
     * Resolves template names against a resource path computed once, in the constructor, from the
     * enclosing generator class, so templates are looked up beside that class.
     */
    private static class Loader extends AbstractGenerator.AbstractLoader {
        // Templates are loaded relative to the enclosing generator class
        private String resourcePath;
        
        public Loader() {
            resourcePath = getResourcePath(getClass().getEnclosingClass());
        }

        @Override
        public InputStream getResourceAsStream(String source) {
            // For example, source "index.html.vm" is opened as resourcePath + "/index.html.vm";
            // the stream returned by getResourceAsStream is passed straight back to the caller.
            String path = resourcePath + "/" + source;
            return getClass().getResourceAsStream(path);
        }
    }
    
    // Instance variables --------------------------------------------------------------------
    
    private Loader loader = new Loader();
    
    // AbstractGenerator methods -------------------------------------------------------------

    @Override
    protected AbstractLoader getLoader() {
        return loader;
    }

    /**
     * Strips at most one prefix from each key, so "app.main" and "appinfo.main" both become
     * "main", and other keys pass through unchanged. If several keys reduce to the same name, each
     * is passed to setValue in the map's iteration order.
     */
    protected AppProperties getAppProperties(File location,
            Map<String, String> keyMap) throws GeneratorException {
        AppProperties app = new AppProperties(location);
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            String key = entry.getKey();
            
            // Allow keys with "app." prefix
            if (key.startsWith("app.")) {
                // 4 is the length of "app.".
                key = key.substring(4);
                
            // Allow keys with "appinfo." prefix
            } else if (key.startsWith("appinfo.")) {
                // 8 is the length of "appinfo.".
                key = key.substring(8);
            }
            
            // Set the value
            String value = entry.getValue();
            app.setValue(key, value);
        }
        return app;
    }
    
    @Override
    protected void prepareContext(VelocityContext context, File location,
            Map<String, String> keyMap) throws GeneratorException {
        // The base entries are set first; the app properties are added after them.
        super.prepareContext(context, location, keyMap);
        
        // Merge in the app properties
        AppProperties app = getAppProperties(location, keyMap);
        addContextEntries(context, "app", app.getProperties());
    }

    @Override
    protected Operation[] getOperations(VelocityEngine engine, VelocityContext context,
            File location) throws GeneratorException {

        // Setup the operations for the new app
        ArrayList<Operation> operations = new ArrayList<Operation>();
        String template;
        String dest;
        String path;
        Operation[] ops;

        // "appinfo.json"
        template = "appinfo.json.vm";
        dest = "appinfo.json";
        path = location + File.separator + dest;
        // A single merge may yield several operations; any equal to one already collected is
        // skipped, so the list holds no duplicates and keeps the order of first appearance.
        ops = createMergeOperation(engine, context, template, path, true, true);
        for (Operation o : ops) {
            if (!operations.contains(o)) {
                operations.add(o);
            }
        }

        // "framework_config.json"
        template = "framework_config.json.vm";
        dest = "framework_config.json";
        path = location + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for (Operation o : ops) {
            if (!operations.contains(o)) {
                operations.add(o);
            }
        }

        // "index.html"
        template = "index.html.vm";
        // The page name comes from the app's main property; for example, main "index.html" gives
        // location/index.html.
        dest = evaluate(engine, context, "$app.main");
        path = location + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for (Operation o : ops) {
            if (!operations.contains(o)) {
                operations.add(o);
            }
        }

        // "depends.js"
        template = "depends.js.vm";
        dest = "depends.js";
        path = location + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for (Operation o : ops) {
            if (!operations.contains(o)) {
                operations.add(o);
            }
        }
        
        // "<kind>.js"
        template = "SplitView.js.vm";
        // For example, kind name "MyApp" gives location/source/MyApp.js; the CSS file below uses
        // the same name with ".css".
        dest = evaluate(engine, context, "$app.kind.name") + ".js";
        path = location + File.separator + "source" + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for (Operation o : ops) {
            if (!operations.contains(o)) {
                operations.add(o);
            }
        }

        // "<kind>.css"
        template = "SplitView.css.vm";
        dest = evaluate(engine, context, "$app.kind.name") + ".css";
        path = location + File.separator + "source" + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for (Operation o : ops) {
            if (!operations.contains(o)) {
                operations.add(o);
            }
        }
        
        // "images"
        dest = "images";
        path = location + File.separator + dest;
        // The images directory only gets a mkdir operation; no template is rendered into it.
        ops = createMkdirOperation(engine, context, path, true, true);
        for (Operation o : ops) {
            if (!operations.contains(o)) {
                operations.add(o);
            }
        }

        // The array keeps the order in which the operations were added.
        return operations.toArray(new Operation[operations.size()]);
    }
}
