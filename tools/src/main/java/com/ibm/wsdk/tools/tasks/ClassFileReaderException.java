package com.ibm.wsdk.tools.tasks;

/**
 * Thrown by ClassFileReader for a file that is not a class file.
 */
public class ClassFileReaderException extends Exception {

	public ClassFileReaderException(String message) {
		super(message);
	}
}
