/*
 * Builds a multi-pane application project from Velocity templates. prepareContext collects app
 * settings from the key map into the context under "app". getOperations then turns that context
 * into an ordered list of file merges and one directory creation under the project location.
 * Output names for the main page and for the kind's script and stylesheet are read back from the
 * context, so prepareContext has to run first. Each step's operations are appended only if no
 * equal operation is already queued.
 */
package com.belraria.webos.tools.internal.generator.templates.multipane;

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

public class MultiPaneGenerator extends AbstractGenerator {

	/**
	 * The enclosing class is MultiPaneGenerator, so templates resolve under its resource path.
	 * Class.getResourceAsStream resolves a path not starting with '/' relative to the Loader's
	 * package.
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
		// Prefixes are removed, but unprefixed keys pass through unchanged. For example,
		// "app.main" becomes "main", "appinfo.id" becomes "id", and "title" stays "title".
		// "appinfo." never matches the "app." test, because its fourth character is 'i'. If both
		// "app.x" and "appinfo.x" are present, both reach setValue as "x", in the map's iteration
		// order.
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
		// Because the "app" entries reach the context only through this call, overriding
		// getAppProperties changes everything that templates see under "app".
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
		// The main page's file name is not fixed; it comes from the "main" entry of the app
		// properties in the context.
		dest = evaluate(engine, context, "$app.main");
		path = location + File.separator + dest;
		ops = createMergeOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// create the depends.js file
		template = "depends.js.vm";
		dest = "depends.js";
		path = location + File.separator + dest;
		ops = createMergeOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// create the kind's .js file in source from the MultiPanel template
		template = "MultiPanel.js.vm";
		// The kind name yields two files. A kind name "MyApp" gives source/MyApp.js here and
		// source/MyApp.css below, both in the "source" subdirectory of location.
		dest = evaluate(engine, context, "$app.kind.name") + ".js";
		path = location + File.separator + "source" + File.separator + dest;
		ops = createMergeOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// create the kind's .css file in source from the MultiPanel template
		template = "MultiPanel.css.vm";
		dest = evaluate(engine, context, "$app.kind.name") + ".css";
		path = location + File.separator + "source" + File.separator + dest;
		ops = createMergeOperation(engine, context, template, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// create the images directory
		dest = "images";
		path = location + File.separator + dest;
		// Unlike the merges, no template name is passed, only the target path.
		ops = createMkdirOperation(engine, context, path, true, true);
		for (Operation o : ops) {
			if (!operations.contains(o)) {
				operations.add(o);
			}
		}
		// The array keeps the order of the steps above.
		return operations.toArray(new Operation[operations.size()]);
	}
}
