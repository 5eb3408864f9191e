package com.belraria.webos.tools.internal.generator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * An operation which copies a resource to a file.
 */
public class CopyOperation extends Operation
{
    private String src;
    private File dest;

    /**
     * Create a CopyOperation which copies <code>src</code> to <code>dest</code>. <code>src</code>
     * is a resource path we can use to get an InputStream through the loader's
     * getResourceAsStream()
     * 
     * @param src the source of the operation
     * @param dest the destination of the operation
     */
    public CopyOperation(String src, File dest)
    {
        this.src = src;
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
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("copying " + src + " to " + dest);
        }

        // The loader is read from the engine properties under
        // ClasspathTemplateLoader.LOADER_HELPER, so the engine must be set up with it before any
        // copy runs.
        AbstractGenerator.AbstractLoader loader = (AbstractGenerator.AbstractLoader) engine.getProperty(ClasspathTemplateLoader.LOADER_HELPER);
        if (loader == null)
		{
        	throw new OperationException("no loader");
		}
		
		// The resource is opened and the overwrite rule is checked even on a dry run, so a dry run
		// still reports a missing resource or an existing destination.
		InputStream input = loader.getResourceAsStream(src);
        if (input == null) {
            throw new OperationException("no input stream for " + src);
        }

        FileOutputStream output = null;
        try {
            // This throw passes through the finally block, which closes the input that is already
            // open.
            if (!overwrite && dest.exists())
            {
                throw new OperationException("copy failed - overwrite not allowed");
            }
            
            if (!dryRun)
            {
                byte[] buffer = new byte[COPY_BUFFER_SIZE];
                // FileOutputStream truncates an existing destination. It is only reached when
                // overwrite is allowed or the file is absent.
                output = new FileOutputStream(dest);
                int count = 0;
                while ((count = input.read(buffer)) != -1)
                {
                    output.write(buffer, 0, count);
                }
            }
        }
        catch (IOException e)
        {
            throw new OperationException(e);
        }
        finally
        {
            if (output != null)
            {
                try { output.close(); } catch (IOException e) {}
            }
            if (input != null)
            {
            	try { input.close(); } catch (IOException e) {}
            }
        }
    }
        
    // inherit javadoc
    @Override
    public String toString()
    {
        return "copy " + src + " to " + dest;
    }

    // inherit javadoc
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof CopyOperation))
        {
            return false;
        }
        CopyOperation other = (CopyOperation)obj;
        if (!other.src.equals(src))
        {
            return false;
        }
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
        // Uses the same two fields as equals. Example: a src hash of 1 and a dest hash of 2 give
        // 31 * (17 + 1) + 2 = 560.
        int hash = 17;
        hash = hash + src.hashCode();
        hash = 31 * hash + dest.hashCode();
        return hash;
    }

    //
    // private instance variables
    //
    
    private final Logger logger = Logger.getLogger("com.belraria.webos.tools");
    
    private static final int COPY_BUFFER_SIZE = 32768;
}
