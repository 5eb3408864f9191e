/*
 * Renders a named Velocity template with the given context into an output file. The template is
 * fetched first, so a missing or unparsable template fails even in a dry run. Next the overwrite
 * rule is checked, and only a real run writes the file.
 */
package com.belraria.webos.generator.internal;

import com.belraria.webos.util.Logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Operation that merges a template into a destination file.
 */
public class MergeOperation extends Operation {
    private String template;
    private File outputFile;

    public MergeOperation(String template, File outputFile) {
        this.template = template;
        this.outputFile = outputFile;
    }

    @Override
    public void run(VelocityEngine engine, VelocityContext context, boolean dryRun) throws OperationException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("merging template " + template + " to " + outputFile);
        }
        Template t = null;
        try {
            // Any lookup or parse failure from Velocity is wrapped in OperationException.
            t = engine.getTemplate(template);
        } catch (Exception e) {
            throw new OperationException(e);
        }
        if ( !overwriteAllowed() && outputFile.exists()) {
            throw new OperationException ("file "+  outputFile.getAbsolutePath() + " already exists");
        }
        if (!dryRun) {
            FileWriter writer = null;
            try {
                // FileWriter uses the platform default encoding and truncates an existing file.
                writer = new FileWriter(outputFile);
                t.merge(context, writer);
                // A failure to flush the output fails the operation.
                writer.close();
            } catch (Exception e) {
                throw new OperationException(e);
            } finally {
                // After a successful close this second close does nothing; it only releases the
                // file when merge or the first close failed.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) { }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "merge " + template + " to " + outputFile;
    }

    @Override
    public boolean equals(Object obj) {
        if( obj == this) {
            return true;
        }
        if (!(obj instanceof MergeOperation)) {
            return false;
        }

        MergeOperation other = (MergeOperation)obj;

        if (!other.template.equals(template)) {
            return false;
        }
        if (!other.outputFile.equals(outputFile)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (17 + template.hashCode()) * 31 + outputFile.hashCode();
    }
}
