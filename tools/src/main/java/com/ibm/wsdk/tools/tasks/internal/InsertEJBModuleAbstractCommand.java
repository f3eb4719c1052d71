package com.ibm.wsdk.tools.tasks.internal;

import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.Status;

/**
 * The base of InsertEJBModuleCommand: it runs in a command environment and returns its Status.
 */
public abstract class InsertEJBModuleAbstractCommand {

	public abstract Status execute(Environment env);
}
