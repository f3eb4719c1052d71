/*
 * Stand-in for the command environment of the console tools (outside code): file: URLs as
 * resources, and each reported status message printed (errors to standard error).
 */
package com.ibm.etools.environment.common;

import com.ibm.etools.environment.resource.ResourceManager;

public class ConsoleEnvironment implements Environment, StatusMonitor {

	private ResourceManager resourceManager = new ResourceManager();

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public StatusMonitor getStatusMonitor() {
		return this;
	}

	public void reportStatus(Status status) {
		if (status.getMessage() == null)
			return;
		if (status.getSeverity() == 4)
			System.err.println(status.getMessage());
		else
			System.out.println(status.getMessage());
	}
}
