/*
 * Property store preset with the fixed Mojo framework script path and framework version "1". It
 * derives nothing from input and does not override setValue.
 */
package com.belraria.webos.generator.internal;

import com.belraria.webos.generator.Generator;

/**
 * Global/Palm-specific properties.
 */
public class PalmProperties extends PropertyStore {
    public PalmProperties() throws Generator.GeneratorException {
        setDefaults();
    }

    protected void setDefaults() throws Generator.GeneratorException {
        String frameworkPath = "/usr/palm/frameworks/mojo/mojo.js";
        String frameworkVersion = "1";

        setValue("framework.path", frameworkPath);
        setValue("framework.version", frameworkVersion);
    }
}
