/*
 * Builds the file plan for a new single-pane application from Velocity templates bundled with this
 * class. prepareContext loads app properties from the location, overlays the caller's keys and
 * exposes them as "app" entries. getOperations evaluates those entries to name the generated
 * files. The config files, index page, dependency list, a JavaScript and CSS source pair named
 * after the app kind, and an images directory are each turned into operations, which are collected
 * in order without duplicates.
 */
package com.belraria.webos.tools.internal.generator.templates.singlepane;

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

public class SinglePaneGenerator extends AbstractGenerator
{
    /**
     * Template names are appended to a resource path derived from the enclosing generator class
     * and loaded through Class.getResourceAsStream, which yields null for a name not found.
     */
    private static class Loader extends AbstractGenerator.AbstractLoader
    {
        private String resourcePath = null;

        public Loader()
        {
            resourcePath = getResourcePath(getClass().getEnclosingClass());
        }

        @Override
        public InputStream getResourceAsStream(String source)
        {
            String path = resourcePath + "/" + source;
            return getClass().getResourceAsStream(path);
        }

    }
    
    private Loader loader = new Loader();

    @Override
    protected AbstractLoader getLoader()
    {
        return loader;
    }

    /**
     * Overlays every key-map entry on the properties read from the location. One leading "app." or
     * "appinfo." is stripped, so "app.main" sets "main" and "appinfo.version" sets "version". Any
     * other key is stored as given.
     */
    protected AppProperties getAppProperties(File location, Map<String, String> keyMap) throws GeneratorException
    {
        AppProperties app = new AppProperties(location);
        for(Map.Entry<String, String> entry : keyMap.entrySet())
        {
            String key = entry.getKey();
            if(key.startsWith("app."))
            {
                key = key.substring(4);
            }
            else if(key.startsWith("appinfo."))
            {
                key = key.substring(8);
            }
            String value = entry.getValue();
            app.setValue(key, value);
        }
        return app;
    }
    
    @Override
    protected void prepareContext(VelocityContext context, File location, Map<String, String> keyMap) throws GeneratorException
    {
        super.prepareContext(context, location, keyMap);
        // Only "app" entries are added here; unlike the multi-stage generator, no scene is
        // prepared, and the templates below depend on app values alone.
        AppProperties app = getAppProperties(location, keyMap);
        addContextEntries(context, "app", app.getProperties());
    }

    @Override
    protected Operation[] getOperations(VelocityEngine engine, VelocityContext context, File location) throws GeneratorException
    {
        ArrayList<Operation> operations = new ArrayList<Operation>();
        String template;
        String dest;
        String path;
        Operation[] ops;
        
        // Each block derives one destination under the location and keeps only operations not yet
        // collected, judged by Operation.equals.
        template = "appinfo.json.vm";
        dest = "appinfo.json";
        path = location + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }
        
        template = "framework_config.json.vm";
        dest = "framework_config.json";
        path = location + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }

        template = "index.html.vm";
        dest = evaluate(engine, context, "$app.main");
        path = location + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }
        
        template = "depends.js.vm";
        dest = "depends.js";
        path = location + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }
        
        
        template = "SinglePane.js.vm";
        // The kind name becomes the file name: with "app.kind.name" set to "MyApp", this writes
        // location/source/MyApp.js, and the CSS step below writes location/source/MyApp.css.
        dest = evaluate(engine, context, "$app.kind.name") + ".js";
        path = location + File.separator + "source" + File.separator +dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }
        
        template = "SinglePane.css.vm";
        dest = evaluate(engine, context, "$app.kind.name") + ".css";
        path = location + File.separator + "source" + File.separator +dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }

        // The images directory has a fixed name and is created through a mkdir operation rather
        // than a template.
        dest = "images";
        path = location + File.separator + dest;
        ops = createMkdirOperation(engine, context, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }

        // The returned array keeps the order in which the blocks above first produced each
        // operation.
        return operations.toArray(new Operation[operations.size()]);
    }

}
