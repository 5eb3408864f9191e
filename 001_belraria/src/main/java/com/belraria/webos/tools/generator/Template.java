package com.belraria.webos.tools.generator;

import com.belraria.webos.util.ResourceLoader;

import java.io.IOException;
import java.util.Properties;

/**
 * Describes a template.
 */
public class Template {
	private static final String TEMPLATE_PROPERTIES = "template.properties";

	/**
	 * Kept so that newGenerator can create a fresh instance on every call.
	 */
	private Class<? extends Generator> clazz;
	private String name;
	private String description;

	/**
	 * Creates a new template instance for the class, which implements
	 * {@link Generator}. Loads the name and description using the
	 * ResourceLoader, which looks up a resource called "template.properties"
	 * relative to the given class.
	 * 
	 * @param clazz
	 *            The Generator subclass used to create a Generator instance.
	 */
	public Template(Class<? extends Generator> clazz) throws IOException {
		this.clazz = clazz;

		// load the template.properties resource
		ResourceLoader rl = new ResourceLoader(clazz);
		// Looked up relative to the generator class, so each template package carries its own
		// template.properties.
		Properties p = rl.getResourceAsProperties(TEMPLATE_PROPERTIES);

		// Both name and description are required. Surrounding whitespace is trimmed, and a blank
		// value counts as missing.
		name = (String) p.get("name");
		if (name == null) {
			throw new IOException("missing template name");
		} else {
			name = name.trim();
			if (name.length() == 0)
				throw new IOException("missing template name");
		}

		description = (String) p.get("description");
		if (description == null) {
			throw new IOException("missing template description");
		} else {
			description = description.trim();
			if (description.length() == 0)
				throw new IOException("missing template description");
		}
	}

	/**
	 * Returns the name of the template.
	 * 
	 * @return the name for a template (from <code>template.properties</code>)
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the description of the template.
	 * 
	 * @return the description for a template (from
	 *         <code>template.properties</code>)
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns a new Generator instance of the class associated with this
	 * template.
	 * 
	 * @return a Generator that can be used to generate templates
	 */
	public Generator newGenerator() throws GeneratorException {
		try {
			// Needs an accessible no-argument constructor, as the Generator contract asks.
			// Instantiation and access failures are wrapped in GeneratorException.
			return clazz.newInstance();
		} catch (InstantiationException e) {
			throw new GeneratorException(e);
		} catch (IllegalAccessException e) {
			throw new GeneratorException(e);
		}
	}
}
