package com.ibm.wsdk.tools.tasks.console;

/**
 * Helpers shared by the console tools.
 */
public class ConsoleUtil {

	/**
	 * An option's value may not be one of the options themselves (compared without case), so an
	 * option never takes the next option as its value.
	 */
	public static boolean allowedParameter(String[] options, String value) {
		for (int i = 0; i < options.length; i++) {
			if (options[i].equalsIgnoreCase(value))
				return false;
		}
		return true;
	}
}
