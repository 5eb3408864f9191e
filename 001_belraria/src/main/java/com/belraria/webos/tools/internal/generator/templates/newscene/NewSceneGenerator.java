/*
 * Adds a scene to an existing application by rendering an assistant script and a view from bundled
 * templates and registering the scene in the app's sources.json. prepareContext rejects a missing
 * or invalid application directory and a scene without a name before any operation is built.
 * getOperations reads the scene values back from the context to place the files.
 */
package com.belraria.webos.tools.internal.generator.templates.newscene;

import com.belraria.webos.tools.generator.GeneratorException;
import com.belraria.webos.tools.internal.generator.AbstractGenerator;
import com.belraria.webos.tools.internal.generator.AppProperties;
import com.belraria.webos.tools.internal.generator.InsertSceneOperation;
import com.belraria.webos.tools.internal.generator.Operation;
import com.belraria.webos.tools.internal.generator.SceneProperties;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class NewSceneGenerator extends AbstractGenerator
{
    /**
     * Resolves template names against a resource path derived from the enclosing generator class,
     * the same scheme the other generators use.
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

    @Override
    protected void prepareContext(VelocityContext context, File location, Map<String, String> keyMap) throws GeneratorException
    {
        super.prepareContext(context, location, keyMap);
        // These checks run after the superclass has prepared the context, so a failure here still
        // leaves that shared setup done.
        if(! location.exists())
        {
            throw new GeneratorException(location + " does not exist");
        }

        AppProperties app = new AppProperties(location);
        if(! app.isValid())
        {
            throw new GeneratorException(location + " is not a valid application");
        }
        
        SceneProperties scene = new SceneProperties();
        // Every key goes into the scene, with or without the prefix: "scene.name" and "name" both
        // set "name", and any other key is stored unchanged.
        for(Map.Entry<String, String> entry : keyMap.entrySet())
        {
            String key = entry.getKey();
            if(key.startsWith("scene."))
            {
                key = key.substring(6);
            }
            String value = entry.getValue();
            scene.setValue(key, value);
        }
        // The name is required because the paths and the sources.json entry below are built from
        // the scene values.
        if(scene.getValue("name") == null)
        {
            throw new GeneratorException("scene name must be specified");
        }
        addContextEntries(context, "scene", scene.getProperties());
    }

    @Override
    protected Operation[] getOperations(VelocityEngine engine, VelocityContext context, File location) throws GeneratorException
    {
        ArrayList<Operation> operations = new ArrayList<Operation>();
        String template;
        String dest;
        String path;
        Operation[] ops;
        
        template = "new-assistant.js.vm";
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
        
        template = "new-scene.html.vm";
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
        
        // Registering the scene is a separate operation, built from the same name and assistant
        // path as the files above. It is added after them and is also skipped if an equal one is
        // already listed.
        String sceneName = evaluate(engine, context, "$scene.name");
        String assistantPath = evaluate(engine, context, "$scene.assistant.path");
        dest = "sources.json";
        InsertSceneOperation op = new InsertSceneOperation(location, sceneName, assistantPath, dest);
        if(! operations.contains(op))
        {
            operations.add(op);
        }
                
        return operations.toArray(new Operation[operations.size()]);
    }

}
