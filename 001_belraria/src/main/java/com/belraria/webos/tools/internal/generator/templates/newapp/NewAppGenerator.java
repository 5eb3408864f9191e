/*
 * Builds a basic application project from Velocity templates, and serves as the base that
 * HelloAppGenerator extends. prepareContext copies settings from the key map into an AppProperties
 * object and exposes them under "app". getOperations then evaluates paths from that context and
 * queues, in order: merges for appinfo.json, framework_config.json, the main page, sources.json,
 * the stage assistant and the stylesheet; a copy of the icon; and two directory creations.
 * Operations equal to one already queued are not added again.
 */
package com.belraria.webos.tools.internal.generator.templates.newapp;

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

public class NewAppGenerator extends AbstractGenerator {

	/**
	 * Templates are looked up under a resource path derived from NewAppGenerator, the class that
	 * getEnclosingClass returns from inside this loader.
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
	 * Each generator instance holds its own Loader. HelloAppGenerator declares its own private
	 * field and overrides getLoader, so for that subclass getLoader does not return this one.
	 */
	private Loader loader = new Loader();

	@Override
	protected AbstractLoader getLoader() {
		return loader;
	}

	/**
	 * Will retrieve the AppProperties for the application.
	 * 
	 * @param location		The location/path of the project
	 * @param keyMap		The key map
	 * @return				The app properties
	 * @throws GeneratorException
	 */
	protected AppProperties getAppProperties(File location, Map<String, String> keyMap) throws GeneratorException {
		AppProperties app = new AppProperties(location);
		// Strips the "app." or "appinfo." prefix and keeps every other key as it is. For example,
		// "appinfo.vendor" becomes "vendor". The "scene." keys that HelloAppGenerator reads
		// therefore also reach app.setValue with their prefix intact.
		for (Map.Entry<String, String> entry : keyMap.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("app.")) {
				key = key.substring("app.".length());
			} else if (key.startsWith("appinfo.")) {
				key = key.substring("appinfo.".length());
			}
			String value = entry.getValue();
			app.setValue(key, value);
		}
		return app;
	}

	@Override
	protected void prepareContext(VelocityContext context, File location, Map<String, String> keyMap) throws GeneratorException {
		super.prepareContext(context, location, keyMap);
		AppProperties app = getAppProperties(location, keyMap);
		addContextEntries(context, "app", app.getProperties());
	}

	@Override
	protected Operation[] getOperations(VelocityEngine engine, VelocityContext context, File location) throws GeneratorException {
		ArrayList<Operation> operations = new ArrayList<Operation>();
		// create the appinfo.json file
		String template = "appinfo.json.vm";
		String dest = "appinfo.json";
		String path = location + File.separator + dest;
		Operation[] ops = createMergeOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// create the framework_config.json file
		template = "framework_config.json.vm";
		dest = "framework_config.json";
		path = location + File.separator + dest;
		ops = createMergeOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// create the index.html file
		template = "index.html.vm";
		// For example, if the "main" app property evaluates to "index.html", the page is merged to
		// location/index.html.
		dest = evaluate(engine, context, "$app.main");
		path = location + File.separator + dest;
		ops = createMergeOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// create the sources.json file
		template = "sources.json.vm";
		dest = "sources.json";
		path = location + File.separator + dest;
		// HelloAppGenerator later inserts its scene into this sources.json, because its
		// InsertSceneOperation is queued after these operations.
		ops = createMergeOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// create the stage-assistant.js file
		template = "stage-assistant.js.vm";
		// The assistant, stylesheet and icon destinations all come from app properties in the
		// context, so each file lands where those values point, relative to location.
		dest = evaluate(engine, context, "$app.stage.assistant.path");
		path = location + File.separator + dest;
		ops = createMergeOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// create the main.css file
		template = "main.css.vm";
		dest = evaluate(engine, context, "$app.stylesheet.path");
		path = location + File.separator + dest;
		ops = createMergeOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// create the default icon
		template = "icon.png";
		dest = evaluate(engine, context, "$app.icon");
		path = location + File.separator + dest;
		// The icon is an image rather than a .vm template, so it is queued as a copy instead of a
		// merge.
		ops = createCopyOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// create the app/views directory
		dest = "app/views";
		// dest holds a nested path, so the created directory sits two levels below location.
		path = location + File.separator + dest;
		ops = createMkdirOperation(engine, context, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// create the images directory
		dest = "images";
		path = location + File.separator + dest;
		ops = createMkdirOperation(engine, context, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// HelloAppGenerator appends its scene operations after the ones returned here.
		return operations.toArray(new Operation[operations.size()]);
	}
}
