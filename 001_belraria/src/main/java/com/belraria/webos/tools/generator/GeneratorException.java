package com.belraria.webos.tools.generator;

import com.belraria.webos.device.CoreException;

/**
 * Checked exception that indicates a problem occurred when using
 * {@link Generator} methods.
 */
public class GeneratorException extends CoreException {

	/**
	 * Keep this value fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -8751912442402671239L;

	public GeneratorException(String message) {
		super(message);

	}

	public GeneratorException(Throwable t) {
		super(t);
	}

}
