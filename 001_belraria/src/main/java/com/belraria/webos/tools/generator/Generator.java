package com.belraria.webos.tools.generator;

import java.io.File;
import java.util.Map;

/**
 * An interface used when generating resources.
 * A Generator implementation should provide a public
 * default constructor.
 */
public interface Generator {

	/**
	 * Generates resources using this generator.
	 *
	 * @param appDir
	 *            The directory of the app to update.
	 * @param options
	 *            Optional parameters used by the template.
	 * @param dryRun
	 *            True if no files should be written; false otherwise.
	 * @param overwrite
	 *            True if existing files should be overwritten; false otherwise.
	 * @throws GeneratorException
	 *             If an error occurs while generating a resource.
	 */
	public void generate(File appDir, Map<String, String> options, boolean dryRun, boolean overwrite)
			throws GeneratorException;
}
