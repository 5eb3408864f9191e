package com.belraria.webos.tools.internal.generator;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * A command which creates a directory.
 */
public class MkdirOperation extends Operation
{
    private File dest;

    /**
     * Create a MkdirOperation which creates the specified directory. 
     * 
     * @param dest the directory to create
     */
    public MkdirOperation(File dest)
    {
        this.dest = dest;
    }

    /**
     * Run this operation using the context and templates specified.
     * 
     * @param engine the velocity engine to use
     * @param context the velocity context to use
     * @param dryRun if true, do not perform real operations  
     * @param overwrite if true, allow this operation to overwrite any existing files  
     * @throws OperationException if an error occurred
     */
    public void run(VelocityEngine engine, VelocityContext context, boolean dryRun, boolean overwrite) throws OperationException
    {
        // exists() is true for a plain file too, so with overwrite set, a file at dest ends the
        // operation without error.
        if (this.dest.exists())
        {
            if (overwrite)
            {
                return;
            }
            throw new OperationException("directory " + this.dest.getAbsolutePath() + " already exists");
        }
        // This is logged only when a directory will be created, or would be on a dry run.
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("creating directory " + dest);
        }
        if (!dryRun)
        {
            // Only the last path element is created, so the parent must already exist.
            if (!dest.mkdir())
            {
                throw new OperationException("could not create directory " + dest.getAbsolutePath());
            }
        }
    }

    // inherit javadoc
    @Override
    public String toString()
    {
        return "create directory " + dest;
    }

    // inherit javadoc
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof MkdirOperation))
        {
            return false;
        }
        MkdirOperation other = (MkdirOperation)obj;
        if (!other.dest.equals(dest))
        {
            return false;
        }
        return true;
    }

    // inherit javadoc
    @Override
    public int hashCode()
    {
        return dest.hashCode();
    }

    //
    // private instance data
    //

    private final Logger logger = Logger.getLogger("com.belraria.webos.tools");
}
