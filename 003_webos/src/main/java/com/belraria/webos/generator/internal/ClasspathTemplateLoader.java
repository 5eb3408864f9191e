/*
 * Velocity resource loader that hands every template lookup to a helper loader object supplied in
 * the engine configuration. Templates are reported as never modified, so Velocity does not reload
 * them.
 */
package com.belraria.webos.generator.internal;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class ClasspathTemplateLoader extends ResourceLoader {
    public static final String CLASS_NAME = ClasspathTemplateLoader.class.getCanonicalName();
    public static final String LOADER_ID = CLASS_NAME;
    public static final String LOADER_KEY = LOADER_ID + ".resource.loader";
    /**
     * Full engine property key for the helper. CopyOperation reads the same object back from the
     * engine under this key.
     */
    public static final String LOADER_HELPER = LOADER_KEY + "." + ClasspathTemplateLoader.HELPER_PROPERTY;

    private static final String HELPER_PROPERTY = "helper";

    private AbstractGenerator.AbstractLoader loader;

    @Override
	public void init(ExtendedProperties props) {
		// Without a helper entry, loader stays null and every lookup returns null.
		loader = (AbstractGenerator.AbstractLoader)props.get(HELPER_PROPERTY);
	}

	@Override
	public InputStream getResourceStream(String source) throws ResourceNotFoundException {
		if (loader != null) {
			return loader.getResourceAsStream(source);
		} else {
			return null;
		}
	}

	@Override
	public long getLastModified(Resource resource) {
		// not modifiable
		return 0;
	}

	@Override
	public boolean isSourceModified(Resource resource) {
		// not modifiable
		return false;
	}
}
