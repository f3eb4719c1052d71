package com.ibm.wsdk.tools.tasks.console;

/**
 * A tool's failure; its message is the user text to print.
 */
public class WSDKException extends RuntimeException {

	public WSDKException(String message) {
		super(message);
	}
}
