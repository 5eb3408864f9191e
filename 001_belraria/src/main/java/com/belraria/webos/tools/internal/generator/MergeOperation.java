package com.belraria.webos.tools.internal.generator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * An operation which merges the context values and a template to produce an output file.
 */
public class MergeOperation extends Operation
{
    private String template;
    private File outputFile;

    /**
     * Create a MergeOperation. The template should be a resource path we can use to find the template.
     * In otherwords the template is a path relative to the root of the class path where this template
     * resides. 
     * 
     * @param template the template resource path
     * @param outputFile the path to the output file
     */
    public MergeOperation(String template, File outputFile)
    {
        this.template = template;
        this.outputFile = outputFile;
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
            logger.finest("merging template " + this.template + " to " + this.outputFile);
        }

        // The template is loaded before the overwrite and dry-run checks, so a missing or
        // unparsable template fails every run.
        Template t = null;
        try
        {
            t = engine.getTemplate(this.template);
        }
        catch (Exception e)
        {
            throw new OperationException(e);
        }

        // A dry run still refuses an existing output file unless overwrite is set.
        if (!overwrite && this.outputFile.exists())
        {
            throw new OperationException("file " + this.outputFile.getAbsolutePath() + " already exists");
        }
        
        if (!dryRun)
        {
            FileWriter writer = null;
            try
            {
                // FileWriter truncates the file before merging starts, so a merge that throws
                // leaves partial output behind. It writes in the platform default charset.
                writer = new FileWriter(this.outputFile);
                t.merge(context,  writer);
                // A failure to flush the output fails the operation.
                writer.close();
            }
            catch (Exception e)
            {
                // Any failure, including Velocity errors raised during merge, is wrapped, and the
                // finally block still closes the writer.
                throw new OperationException(e);
            }
            finally
            {
                if (writer != null)
                {
                    try { writer.close(); } catch (IOException e) {}
                }
            }
        }
    }

    // inherit javadoc
    @Override
    public String toString()
    {
        return "merge " + template + " to " + outputFile;
    }

    // inherit javadoc
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof MergeOperation))
        {
            return false;
        }
        MergeOperation other = (MergeOperation)obj;
        if (!other.template.equals(template))
        {
            return false;
        }
        if (!other.outputFile.equals(outputFile))
        {
            return false;
        }
        return true;
    }

    // inherit javadoc
    @Override
    public int hashCode()
    {
        // Uses the same fields as equals: a template hash of 1 and an output hash of 2 give 31 *
        // 18 + 2 = 560.
        int hash = 17;
        hash = hash + template.hashCode();
        hash = 31 * hash + outputFile.hashCode();
        return hash;
    }

    //
    // private data
    //
    
    private final Logger logger = Logger.getLogger("com.belraria.webos.tools");
}
