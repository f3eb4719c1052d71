/*
 * Stand-in for the command environment's status (outside code). Severity 0 is OK, 1 information,
 * 2 warning, 4 error.
 */
package com.ibm.etools.environment.common;

public interface Status {

	int getSeverity();

	String getMessage();

	Throwable getThrowable();
}
