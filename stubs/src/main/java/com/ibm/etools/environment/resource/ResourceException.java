/*
 * Stand-in for the command environment's resource failure (outside code).
 */
package com.ibm.etools.environment.resource;

public class ResourceException extends Exception {

	public ResourceException(String message) {
		super(message);
	}
}
