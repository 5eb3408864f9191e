/*
 * Builds a new application project that starts with one scene. It reuses the plain new-app
 * generation, then adds a scene assistant script, a scene view page and a sources.json entry for
 * that scene. prepareContext must run before getOperations, because the scene name and paths are
 * read back out of the Velocity context under "scene". The superclass operations are queued first,
 * so sources.json is merged before the scene is inserted into it.
 */
package com.belraria.webos.tools.internal.generator.templates.helloapp;

import com.belraria.webos.tools.generator.GeneratorException;
import com.belraria.webos.tools.internal.generator.InsertSceneOperation;
import com.belraria.webos.tools.internal.generator.Operation;
import com.belraria.webos.tools.internal.generator.SceneProperties;
import com.belraria.webos.tools.internal.generator.templates.newapp.NewAppGenerator;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class HelloAppGenerator extends NewAppGenerator {

	private static final String DEFAULT_SCENE_NAME = "first";

	/**
	 * getEnclosingClass returns HelloAppGenerator, so templates resolve under a resource path
	 * derived from the generator rather than from this nested class.
	 */
	private static class Loader extends AbstractLoader {
		
		private String resourcePath;
		
		public Loader() {
			resourcePath = getResourcePath(getClass().getEnclosingClass());			
		}
	
		@Override
		public InputStream getResourceAsStream(String source) {
			String path = resourcePath + '/' + source;
			return getClass().getResourceAsStream(path);
		}		
		
	}
	
	/**
	 * Overrides the superclass's loader, so every call to getLoader, including calls from
	 * inherited NewAppGenerator code, receives this one.
	 */
	private Loader loader = new Loader();
	
	@Override
	protected AbstractLoader getLoader() {
		return loader;
	}

	@Override
	protected void prepareContext(VelocityContext context, File location, Map<String, String> keyMap) throws GeneratorException {
		super.prepareContext(context, location, keyMap);
		SceneProperties scene = new SceneProperties();
		// The default name stays unless keyMap holds "scene.name". The prefix is stripped, so
		// "scene.name"="main" sets name to "main"; keys without the prefix are ignored here.
		scene.setValue("name", DEFAULT_SCENE_NAME);
		for (Map.Entry<String, String> entry : keyMap.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("scene.")) {
				key = key.substring("scene.".length());
				String value = entry.getValue();
				scene.setValue(key, value);
			}
		}
		addContextEntries(context, "scene", scene.getProperties());
		
	}

	@Override
	protected Operation[] getOperations(VelocityEngine engine, VelocityContext context, File location) throws GeneratorException {
		ArrayList<Operation> operations = new ArrayList<Operation>();
		
		Operation[] prevOps = super.getOperations(engine, context, location);
		for (Operation o : prevOps) {
			operations.add(o);
		}
		
		// create the default assistant file
		String template = "new-assistant.js.vm";
		String dest = evaluate(engine, context, "$scene.assistant.path");
		String path = location + File.separator + dest;
		Operation[] ops = createMergeOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			// ArrayList.contains compares with equals, so whether an operation counts as a
			// duplicate depends on Operation's equals.
			if(!operations.contains(o)) {
				operations.add(o);
			}
		}
		
		// create the default html file
		template = "new-scene.html.vm";
		dest = evaluate(engine, context, "$scene.view.path");
		path = location + File.separator + dest;
		ops = createMergeOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			if(!operations.contains(o)) {
				operations.add(o);
			}
		}
		
		// add the scene to the sources.json file
		String sceneName = evaluate(engine, context, "$scene.name");
		String assistantPath = evaluate(engine, context, "$scene.assistant.path");
		dest = "sources.json";
		// Unlike the merged files, dest is passed bare here and location is passed separately, not
		// joined into one path.
		InsertSceneOperation op = new InsertSceneOperation(location, sceneName, assistantPath, dest);
		if (!operations.contains(op)) {
			operations.add(op);
		}	
		return operations.toArray(new Operation[operations.size()]);		
	}	

}
