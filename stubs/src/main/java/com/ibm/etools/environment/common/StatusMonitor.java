/*
 * Stand-in for the command environment's status monitor (outside code).
 */
package com.ibm.etools.environment.common;

public interface StatusMonitor {

	void reportStatus(Status status);
}
