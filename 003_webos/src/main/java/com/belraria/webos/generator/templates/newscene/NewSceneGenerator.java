/*
 * Plans the files for adding a scene to an existing application. prepareContext rejects a
 * directory whose AppProperties are not valid. It builds SceneProperties from those app properties
 * and applies the caller's keys, then requires a scene name. It exposes all scene properties to
 * Velocity with a "scene." prefix. getOperations merges an assistant template and a view template
 * to paths taken from $scene.assistant.path and $scene.view.path. It then adds an
 * InsertSceneOperation that lists the scene under that assistant in sources.json.
 */
package com.belraria.webos.generator.templates.newscene;

import com.belraria.webos.generator.Generator;
import com.belraria.webos.generator.internal.AbstractGenerator;
import com.belraria.webos.generator.internal.AppProperties;
import com.belraria.webos.generator.internal.Operation;
import com.belraria.webos.generator.internal.SceneProperties;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * NewSceneGenerator is a generator for new webOS scene assistants.
 */
public class NewSceneGenerator extends AbstractGenerator {

    /**
     * Same lookup as the app generator's Loader, but its resource path comes from
     * NewSceneGenerator, so scene templates are kept apart from app templates.
     */
    private static class Loader extends AbstractGenerator.AbstractLoader {

        private String resourcePath;

        public Loader() {
            this.resourcePath = getResourcePath(getClass().getEnclosingClass());
        }

        public InputStream getResourceAsStream(String resource) {
            final String name = resourcePath + '/' + resource;
            return getClass().getResourceAsStream(name);
        }
    }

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
        super.prepareContext(context, location, keyMap);
        final AppProperties app = new AppProperties(location);
        // Validation runs before any scene property is built, so a wrong directory fails before
        // the context gets scene entries.
        if (!app.isValid()) {
            throw new Generator.GeneratorException(location+" does not contain a valid application");
        }
        final SceneProperties scene = new SceneProperties(app);
        for(final Iterator<Map.Entry<String,String>> iter = keyMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String,String> entry = iter.next();
            String key = entry.getKey();
            String value = entry.getValue();
            scene.setValue(key, value);
        }
        // The check runs after caller keys are applied, so a "name" given in keyMap satisfies it.
        if (scene.getValue("name") == null) {
            throw new Generator.GeneratorException("scene name not defined");
        }
        for(final Iterator<Map.Entry<String,String>> iter = scene.getProperties().entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String,String> entry = iter.next();
            String key = entry.getKey();
            String value = entry.getValue();
            // A property named "assistant.path" becomes "scene.assistant.path", the name read by
            // the expressions in getOperations.
            key = "scene."+key;
            addContextEntry(context, key, value);
        }
    }

    protected Operation[] getOperations(final VelocityEngine engine,
                                        final VelocityContext context,
                                        final File location) throws Generator.GeneratorException {
        final ArrayList<Operation> operations = new ArrayList<Operation>();
        {
            final String template = "new-assistant.js.vm";
            // The same expression is evaluated again for the sources entry, so the listed source
            // matches the file written here.
            final String dest = evaluate(engine, context, "$scene.assistant.path");
            final String path = location+File.separator+dest;
            final Operation[] ops =
                createMergeOperation(engine, context, template,
                                     path, true, true);
            // Duplicate operations are dropped by equals, keeping the first occurrence in order.
            for (Operation o : ops) {
                // don't add duplicates!
                if (!operations.contains(o)) {
                    operations.add(o);
                }
            }
        }
        {
            final String template = "new-scene.html.vm";
            final String dest = evaluate(engine, context, "$scene.view.path");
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
            final String sceneName = evaluate(engine, context, "$scene.name");
            // This path stays relative to the application directory because it is stored as the
            // "source" value in sources.json.
            final String assistantPath = evaluate(engine, context, "$scene.assistant.path");
            // Passed as a relative name; InsertSceneOperation joins it to location with "/".
            final String dest = "sources.json";
            final Operation[] ops =
                createInsertSceneOperation(engine, context, location,
                                           sceneName, assistantPath,
                                           dest, true);
            for (Operation o : ops) {
                // don't add duplicates!
                if (!operations.contains(o)) {
                    operations.add(o);
                }
            }
        }
        return operations.toArray(new Operation[operations.size()]);
    }

    /**
     * Wraps a single InsertSceneOperation in an array so getOperations can merge it like the
     * results of the create*Operation helpers.
     */
    protected Operation[] createInsertSceneOperation(
        final VelocityEngine engine,
        final VelocityContext context,
        final File location,
        final String scene,
        final String assistantPath,
        final String sourcesPath,
        final boolean overwrite) throws Generator.GeneratorException {
        final ArrayList<Operation> ops = new ArrayList<Operation>();
        final InsertSceneOperation op =
            new InsertSceneOperation(location, scene, assistantPath, sourcesPath);
        ops.add(op);
        return ops.toArray(new Operation[ops.size()]);
    }

} // class NewSceneGenerator
