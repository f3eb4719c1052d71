/*
 * Looks up the tools' user text by key. getFormattedString fills {0}-style placeholders through
 * MessageFormat, and println and printerr write one line to standard output or standard error.
 */
package com.ibm.wsdk.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The tools' user text, from the bundle com.ibm.wsdk.resources.WSDKResources.
 */
public class Messages {

	/**
	 * Loaded once, for the default locale, when the class initializes; getString throws
	 * MissingResourceException for an unknown key.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.wsdk.resources.WSDKResources");

	public static String getString(String key) {
		return bundle.getString(key);
	}

	public static String getFormattedString(String key, Object[] args) {
		return MessageFormat.format(getString(key), args);
	}

	public static void println(String message) {
		System.out.println(message);
	}

	public static void printerr(String message) {
		System.err.println(message);
	}
}
