/*
 * A Velocity resource loader that passes every template lookup to an AbstractLoader helper placed
 * in the engine's properties. The constants build those property keys from this class's canonical
 * name. A generator therefore registers LOADER_ID as the loader, LOADER_KEY + ".class" as this
 * class and LOADER_HELPER as the helper object. Templates report a modification time of 0 and are
 * never reported as modified.
 */
package com.belraria.webos.tools.internal.generator;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Resource loader for Velocity engine.
 * This loader uses the classpath to locate templates.
 */
public class ClasspathTemplateLoader extends ResourceLoader {

    private static final String HELPER_PROPERTY = "helper";

    public static final String CLASS_NAME = ClasspathTemplateLoader.class.getCanonicalName();
    public static final String LOADER_ID = CLASS_NAME;

    public static final String LOADER_KEY = LOADER_ID + ".resource.loader";
    public static final String LOADER_HELPER = LOADER_KEY + "." + HELPER_PROPERTY;

    private AbstractGenerator.AbstractLoader loader;

    /*
     * (non-Javadoc)
     * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#init(org.apache.commons.collections.ExtendedProperties)
     */
    @Override
    public void init(ExtendedProperties props) {
        // Looked up by the short key, the last part of LOADER_HELPER. If nothing is stored there,
        // loader stays null; any other type fails with ClassCastException.
        loader = (AbstractGenerator.AbstractLoader) props.get(HELPER_PROPERTY);
    }

    /*
     * (non-Javadoc)
     * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#getResourceStream(java.lang.String)
     */
    @Override
    public InputStream getResourceStream(String source) throws ResourceNotFoundException {
        // Without a helper this returns null rather than throwing ResourceNotFoundException.
        if (loader != null) {
            return loader.getResourceAsStream(source);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#getLastModified(org.apache.velocity.runtime.resource.Resource)
     */
    @Override
    public long getLastModified(Resource resource) {
        return 0;
    }

    /* (non-Javadoc)
     * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#isSourceModified(org.apache.velocity.runtime.resource.Resource)
     */
    @Override
    public boolean isSourceModified(Resource resource) {
        return false;
    }
}
