/*
 * Creates a single directory. When something already exists at that path it refuses, unless
 * overwriting is allowed, in which case it does nothing.
 */
package com.belraria.webos.generator.internal;

import com.belraria.webos.util.Logging;

import java.io.File;
import java.util.logging.Level;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Operation that creates a directory.
 */
public class MkdirOperation extends Operation {
    private File dest;

    public MkdirOperation(File dest) {
        this.dest = dest;
    }

    @Override
    public void run(VelocityEngine engine, VelocityContext context, boolean dryRun) throws OperationException {
        // Any existing entry counts here, even a plain file.
        if (dest.exists()) {
        	if(!overwriteAllowed()) {
        		throw new OperationException("directory " + dest.getAbsolutePath() + " already exists");
        	}
        } else {
            if (Logging.getLogger().isLoggable(Level.FINEST)) {
                Logging.getLogger().finest("creating directory " + dest);
            }
        	if (!dryRun) {
        		// mkdir creates only the last path segment, so the parent directory must already
        		// exist and operations for parent directories have to run first. A dry run skips
        		// this, so the failure cannot show up there.
        		if (!dest.mkdir()) {
        			throw new OperationException("could not create directory " + dest.getAbsolutePath());
        		}
            }
        }
    }

    @Override
    public String toString() {
        return "create directory " + dest;
    }

    @Override
    public boolean equals(Object obj) {
        if( obj == this) {
            return true;
        }
        if (!(obj instanceof MkdirOperation)) {
            return false;
        }
        MkdirOperation other = (MkdirOperation)obj;

        if (!other.dest.equals(dest)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return dest.hashCode();
    }
}
