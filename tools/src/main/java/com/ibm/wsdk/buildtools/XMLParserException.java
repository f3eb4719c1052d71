package com.ibm.wsdk.buildtools;

/**
 * A document could not be read or written as XML.
 */
public class XMLParserException extends RuntimeException {

	public XMLParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
