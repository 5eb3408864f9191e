package com.belraria.webos.tools.internal.generator;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * There should be one subclass of Operation for every command you can issue. The run method should do everything
 * required by the command.
 */
public abstract class Operation
{
   /**
     * Run this operation using the context and templates specified.
     * 
     * @param engine the velocity engine to use
     * @param context the velocity context to use
     * @param dryRun if true, do not perform real operations  
     * @param overwrite if true, allow this operation to overwrite any existing files  
     * @throws OperationException if an error occurred
     */
    public abstract void run(VelocityEngine engine, VelocityContext context, boolean dryRun, boolean overwrite) throws OperationException;
}
