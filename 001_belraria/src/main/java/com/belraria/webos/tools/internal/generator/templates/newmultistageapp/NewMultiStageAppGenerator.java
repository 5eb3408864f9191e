/*
 * Builds the file plan for a new multi-stage application by rendering Velocity templates bundled
 * next to this class. prepareContext splits the caller's key map into "app" entries, loaded from
 * the location and overridden by keys, and "scene" entries, seeded with a default scene name.
 * getOperations then reads those entries back through evaluate to choose destination paths. The
 * context it receives must therefore be the one prepareContext filled. Each step yields operations
 * that are merged into one ordered, duplicate-free array.
 */
package com.belraria.webos.tools.internal.generator.templates.newmultistageapp;

import com.belraria.webos.tools.generator.GeneratorException;
import com.belraria.webos.tools.internal.generator.AbstractGenerator;
import com.belraria.webos.tools.internal.generator.AppProperties;
import com.belraria.webos.tools.internal.generator.Operation;
import com.belraria.webos.tools.internal.generator.SceneProperties;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class NewMultiStageAppGenerator extends AbstractGenerator
{
    /**
     * Seeds the scene name, so a generated app gets a scene even when the key map has no
     * "scene.name" entry.
     */
    private static final String DEFAULT_SCENE_NAME = "main";

    /**
     * Finds template resources for this generator by taking a resource path derived from the
     * enclosing generator class and appending the requested file name.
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
            // Class.getResourceAsStream returns null when no such resource exists, and a path
            // without a leading slash is resolved against the Loader's own package.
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
     * Starts from the properties found at the location and overlays every entry of the key map, so
     * caller keys override stored values.
     */
    protected AppProperties getAppProperties(File location, Map<String, String> keyMap) throws GeneratorException
    {
        AppProperties app = new AppProperties(location);
        for(Map.Entry<String, String> entry : keyMap.entrySet())
        {
            String key = entry.getKey();
            // Only one prefix is stripped: "app.title" becomes "title" and "appinfo.id" becomes
            // "id". A key such as "scene.name" matches neither prefix and reaches AppProperties
            // unchanged.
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
        AppProperties app = getAppProperties(location, keyMap);
        addContextEntries(context, "app", app.getProperties());
        
        // The default name is set before the loop, so a "scene.name" key replaces "main" rather
        // than being replaced by it.
        SceneProperties scene = new SceneProperties();
        scene.setValue("name", DEFAULT_SCENE_NAME);
        for(Map.Entry<String, String> entry : keyMap.entrySet())
        {
            String key = entry.getKey();
            // Keys without the "scene." prefix are ignored here; they already went to the app
            // properties above.
            if(key.startsWith("scene."))
            {
                key = key.substring(6);
                String value = entry.getValue();
                scene.setValue(key, value);
            }
        }
        addContextEntries(context, "scene", scene.getProperties());
    }

    @Override
    protected Operation[] getOperations(VelocityEngine engine, VelocityContext context, File location) throws GeneratorException
    {
        // Each block below builds one destination path and appends only operations not already in
        // the list. Equality is judged by Operation.equals, so an operation produced for two
        // destinations appears once, at its first position.
        ArrayList<Operation> operations = new ArrayList<Operation>();
        String template;
        String dest;
        String path;
        Operation[] ops;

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
        // Destinations that vary per app are read back from the prepared context; for example, an
        // "app.main" key of "index.html" places this file at location/index.html.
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
        
        template = "sources.json.vm";
        dest = "sources.json";
        path = location + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }
        
        template = "app-assistant.js.vm";
        dest = evaluate(engine, context, "$app.app.assistant.path");
        path = location + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }
                
        template = "main.css.vm";
        dest = evaluate(engine, context, "$app.stylesheet.path");
        path = location + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }
        
        // The icon is copied rather than merged, so the bundled image is not run through the
        // template engine.
        template = "icon.png";
        dest = evaluate(engine, context, "$app.icon");
        path = location + File.separator + dest;
        ops = createCopyOperation(engine, context, template, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }
        
        // These two directory paths are fixed rather than taken from the context.
        dest = "app/views";
        path = location + File.separator + dest;
        ops = createMkdirOperation(engine, context, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }
        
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

        // Scene paths come from the "scene" entries, which exist only because prepareContext
        // always adds them with at least the default name.
        template = "scene-assistant.js.vm";
        dest = evaluate(engine, context, "$scene.assistant.path");
        path = location + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }
        
        template = "scene.html.vm";
        dest = evaluate(engine, context, "$scene.view.path");
        path = location + File.separator + dest;
        ops = createMergeOperation(engine, context, template, path, true, true);
        for(Operation o : ops)
        {
            if(! operations.contains(o))
            {
                operations.add(o);
            }
        }
                

        // The array keeps insertion order, which is the order of the blocks above minus any
        // duplicates.
        return operations.toArray(new Operation[operations.size()]);
    }

}
