/*
 * Base for generator steps: run does the work, or only its checks in a dry run. overwriteAllowed
 * defaults to the global Generator setting.
 */
package com.belraria.webos.generator.internal;

import com.belraria.webos.generator.Generator;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public abstract class Operation {
    public abstract void run(VelocityEngine engine, VelocityContext context, boolean dryRun) throws OperationException;
    public boolean overwriteAllowed() {
    	return Generator.overwriteAllowed();
    }
}
