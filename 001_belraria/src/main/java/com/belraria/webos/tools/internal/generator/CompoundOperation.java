/*
 * Groups operations into one that runs each added child in insertion order, passing the same
 * engine, context and flags. The first OperationException stops the remaining children and
 * propagates to the caller.
 */
package com.belraria.webos.tools.internal.generator;

import java.util.ArrayList;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class CompoundOperation extends Operation {

    private ArrayList<Operation> operations = new ArrayList<Operation>();

    public void add(Operation operation) {
        operations.add(operation);
    }

	/* (non-Javadoc)
	 * @see com.belraria.webos.tools.internal.generator.Operation#run(org.apache.velocity.app.VelocityEngine, org.apache.velocity.VelocityContext, boolean, boolean)
	 */
	@Override
	public void run(VelocityEngine engine, VelocityContext context, boolean dryRun, boolean overwrite) throws OperationException {
        for (Operation o : operations) {
            o.run(engine, context, dryRun, overwrite);
        }
	}
}
