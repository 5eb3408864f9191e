package com.belraria.webos.tools.generator;

import com.belraria.webos.tools.internal.generator.SceneProperties;
import com.belraria.webos.tools.internal.generator.templates.helloapp.HelloAppGenerator;
import com.belraria.webos.tools.internal.generator.templates.helloscene.HelloSceneGenerator;
import com.belraria.webos.tools.internal.generator.templates.multipane.MultiPaneGenerator;
import com.belraria.webos.tools.internal.generator.templates.newapp.NewAppGenerator;
import com.belraria.webos.tools.internal.generator.templates.newmultistageapp.NewMultiStageAppGenerator;
import com.belraria.webos.tools.internal.generator.templates.newscene.NewSceneGenerator;
import com.belraria.webos.tools.internal.generator.templates.singlepane.SinglePaneGenerator;
import com.belraria.webos.tools.internal.generator.templates.splitview.SplitViewGenerator;
import com.belraria.webos.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class used when generating resources.
 */
public class GeneratorHelper {

	/**
	 * Null until loadTemplates runs. Keys are the fixed ids below, not the names read from
	 * template.properties.
	 */
	private Map<String, Template> templateMap;

	/* Loads the templates lazily, on first use.
	 */
	void loadTemplates() throws IOException {
		// Only the first call builds the map; later calls reuse it.
		if (templateMap == null) {
			templateMap = new HashMap<String, Template>();
			templateMap.put("new_app", new Template(NewAppGenerator.class));
			templateMap.put("new_multistage_app", new Template(NewMultiStageAppGenerator.class));
			templateMap.put("new_scene", new Template(NewSceneGenerator.class));
			templateMap.put("hello_app", new Template(HelloAppGenerator.class));
			templateMap.put("hello_scene", new Template(HelloSceneGenerator.class));
			templateMap.put("enyo_singlepane", new Template(SinglePaneGenerator.class));
			templateMap.put("enyo_multipane", new Template(MultiPaneGenerator.class));
			templateMap.put("enyo_splitview", new Template(SplitViewGenerator.class));
		}
	}

	/**
	 * Gets a template by name.
	 * @param name
	 * @return
	 * @throws GeneratorException
	 */
	public Template getTemplate(String name) throws GeneratorException {
		try {
			loadTemplates();
		} catch (IOException e) {
			throw new GeneratorException(e);
		}
		// Returns null for a name that is not one of the keys.
		return templateMap.get(name);
	}

	/**
	 * Returns all templates.
	 * @return
	 * @throws GeneratorException
	 */
	public Template[] getTemplates() throws GeneratorException {
		try {
			loadTemplates();
		} catch (IOException e) {
			throw new GeneratorException(e);
		}
		// The order follows the HashMap, not the order in which the templates were added.
		Collection<Template> templates = templateMap.values();
		return templates.toArray(new Template[templates.size()]);
	}

	/**
	 * Returns the {@link File} that represents the scene assistant class for a
	 * given scene.
	 * 
	 * @param appDir
	 *            the target directory of the application
	 * @param sceneName
	 *            the name of the scene, e.g. foo-bar
	 * @return the scene ".js" file (e.g. /assistants/foo-bar-assistant.js)
	 * @throws GeneratorException
	 *             if the application directory cannot be read
	 */
	public File getSceneAssistant(File appDir, String sceneName)
			throws GeneratorException {

		// Normalizing the absolute path resolves "." and ".." segments before the directory check.
		appDir = new File(FilenameUtils.normalize(appDir.getAbsolutePath()));
		if (!appDir.isDirectory() || !appDir.canRead()) {
			throw new GeneratorException("error reading " + appDir);
		}

		String path = SceneProperties.makeAssistantPath(sceneName);
		// The relative path from SceneProperties is joined to the app directory with '/'.
		return new File(appDir.getAbsolutePath() + "/" + path);
	}

	/**
	 * Returns the {@link File} that represents the scene view for a given
	 * scene.
	 * 
	 * @param appDir
	 *            the target directory of the application
	 * @param sceneName
	 *            the name of the scene, e.g. foo-bar
	 * @return the scene view file
	 * @throws GeneratorException
	 *             if the application directory cannot be read
	 */
	public File getSceneView(File appDir, String sceneName)
			throws GeneratorException {

		appDir = new File(FilenameUtils.normalize(appDir.getAbsolutePath()));
		if (!appDir.isDirectory() || !appDir.canRead()) {
			throw new GeneratorException("error reading " + appDir);
		}

		String path = SceneProperties.makeViewPath(sceneName);
		return new File(appDir.getAbsolutePath() + "/" + path);
	}

	/**
	 * Returns <code>true</code> if the scene exists, <code>false</code> if not.
	 * A scene is said to exist if the expected scene files exist. If a
	 * "sources.json" file exists, it is parsed and if the scene is listed in
	 * the file, this method returns <code>true</code>.
	 * 
	 * @param appDir
	 *            the target directory of the application
	 * @param sceneName
	 *            the name of the scene, e.g. foo-bar
	 * @throws GeneratorException
	 *             if an error occurs while accessing the scene file system
	 */
	public boolean sceneExists(File appDir, String sceneName)
			throws GeneratorException {

		appDir = new File(FilenameUtils.normalize(appDir.getAbsolutePath()));
		if (!appDir.isDirectory() || !appDir.canRead()) {
			throw new GeneratorException("error reading " + appDir);
		}

		// scene name
		String scene = SceneProperties.makeSceneName(sceneName);

		// scene assistant
		String assistantPath = SceneProperties.makeAssistantPath(sceneName);
		File assistantFile = new File(appDir.getAbsolutePath() + "/" + assistantPath);
		if (assistantFile.exists())
			return true;

		// scene view
		String viewPath = SceneProperties.makeViewPath(sceneName);
		File viewFile = new File(appDir.getAbsolutePath() + "/" + viewPath);
		// An existing parent directory of the view is enough on its own, even with no view file in
		// it.
		if (viewFile.exists() || viewFile.getParentFile().exists())
			return true;

		// now check if a sources.json file exists and the scene exists as an
		// entry

		File jsonFile = new File(appDir.getAbsolutePath() + "/sources.json");
		// Without sources.json only the file checks above decide, so the answer is false.
		if (!jsonFile.exists())
			return false; // no sources file, so no scene

		// parse sources.json
		JSONArray jsonArray;
		try {
			jsonArray = JsonUtil.readJSONArray(jsonFile);
		} catch (JSONException e) {
			throw new GeneratorException(e);
		} catch (IOException e) {
			throw new GeneratorException(e);
		}

		// need various different checks since there are multiple ways the
		// scene could be listed
		try {
			// Every entry must be a JSON object. Any other type aborts the whole check with an
			// exception instead of being skipped.
			for (int i = 0; i < jsonArray.length(); i++) {
				Object entry = jsonArray.get(i);
				if (!(entry instanceof JSONObject))
					throw new GeneratorException(jsonFile
							+ " contains malformed entry at index " + i);
				JSONObject jsonObject = (JSONObject) entry;

				// will the scene be generated by a scene generator
				String source = jsonObject.optString("source", null);
				// Matches only when source equals the assistant path exactly, as built from
				// sceneName by makeAssistantPath.
				if (source != null && source.length() > 0
						&& source.equals(assistantPath)) {
					return true;
				}

				// will the scene be generated by a multi-source generator
				Object scenesObj = jsonObject.opt("scenes");
				// scenes may be a single name or an array of names, compared with the name from
				// makeSceneName. Any other type counts as malformed.
				if (scenesObj != null) {
					if (scenesObj instanceof String) {
						String scenes = (String) scenesObj;
						if (scenes.equals(scene))
							return true;
					} else if (scenesObj instanceof JSONArray) {
						JSONArray scenesArray = (JSONArray) scenesObj;
						for (int j = 0; j < scenesArray.length(); j++) {
							// A non-string element makes getString throw, which is reported below
							// as a GeneratorException.
							String scenes = scenesArray.getString(j);
							if (scenes.equals(scene))
								return true;
						}
					} else {
						throw new GeneratorException(jsonFile
								+ " contains malformed entry for " + assistantPath);
					}
				}
			}
		} catch (JSONException e) {
			throw new GeneratorException(e);
		}

		return false;
	}
}
