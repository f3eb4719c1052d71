/*
 * Stand-in for the application server's application extensions helper (outside code): the one
 * ApplicationExtension of each descriptor, the same object each time.
 */
package com.ibm.ejs.models.base.extensions.applicationext;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jst.j2ee.application.Application;

public class ApplicationExtensionsHelper {

	private static Map values = new WeakHashMap();

	public static synchronized ApplicationExtension getApplicationExtension(Application descriptor) {
		ApplicationExtension value = (ApplicationExtension) values.get(descriptor);
		if (value == null) {
			value = new ApplicationExtension();
			values.put(descriptor, value);
		}
		return value;
	}
}
