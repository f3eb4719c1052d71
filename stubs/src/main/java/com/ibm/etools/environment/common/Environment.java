/*
 * Stand-in for the tools' command environment (outside code): it hands a command its resource
 * manager and its status monitor. ConsoleEnvironment is the one implementation.
 */
package com.ibm.etools.environment.common;

import com.ibm.etools.environment.resource.ResourceManager;

public interface Environment {

	ResourceManager getResourceManager();

	StatusMonitor getStatusMonitor();
}
