/*
 * Copies a resource, fetched through the helper loader registered on the Velocity engine, byte for
 * byte into a destination file without template processing. The engine must carry that helper
 * under ClasspathTemplateLoader.LOADER_HELPER before run is called. A dry run still checks that
 * the helper and the resource exist and that the overwrite rule allows the write, but creates no
 * file.
 */
package com.belraria.webos.generator.internal;

import com.belraria.webos.util.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class CopyOperation extends Operation {
    private static final int COPY_BUFFER_SIZE = 32 * 1024;  // 32K

    private String src;
    private File dest;

    public CopyOperation(String src, File dest) {
        this.src = src;
        this.dest = dest;
    }

    @Override
    public void run(VelocityEngine engine, VelocityContext context, boolean dryRun) throws OperationException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("copying " + src + " to " + dest);
        }
        // The Velocity context is not used; only the helper stored on the engine matters here.
        AbstractGenerator.AbstractLoader loader = (AbstractGenerator.AbstractLoader) engine.getProperty(ClasspathTemplateLoader.LOADER_HELPER);
        if (loader == null) {
            throw new OperationException("no loader");
        }
        InputStream input = loader.getResourceAsStream(src);
        if (input == null) {
            throw new OperationException("no input stream for " + src);
        }
        FileOutputStream output = null;
        try {
   	        // The overwrite check sits inside the try, so the finally block still closes the
   	        // already-open input stream when it fails.
   	        if (!overwriteAllowed() && dest.exists()) {
	            throw new OperationException("copy failed - overwrite not allowed");
	        }
            if (!dryRun) {
                byte[] buffer = new byte[COPY_BUFFER_SIZE];
                // FileOutputStream truncates an existing destination, so when overwriting is
                // allowed the old contents are fully replaced.
                output = new FileOutputStream(dest);
                int count = 0;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            throw new OperationException(e);
        } finally {
            // Close failures are ignored, so an error while closing does not replace the outcome
            // of the copy.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public String toString() {
        return "copy " + src + " to " + dest;
    }

    @Override
    public boolean equals(Object obj) {
        if( obj == this) {
            return true;
        }

        if (!(obj instanceof CopyOperation)) {
            return false;
        }

        CopyOperation other = (CopyOperation)obj;

        if (!other.src.equals(src)) {
            return false;
        }
        if (!other.dest.equals(dest)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares.
        return (17 + src.hashCode()) * 31 + dest.hashCode();
    }
}
