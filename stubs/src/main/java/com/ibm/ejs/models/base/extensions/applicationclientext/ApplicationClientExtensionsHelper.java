/*
 * Stand-in for the application server's application client extensions helper (outside code): the one
 * ApplicationClientExtension of each descriptor, the same object each time.
 */
package com.ibm.ejs.models.base.extensions.applicationclientext;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jst.j2ee.client.ApplicationClient;

public class ApplicationClientExtensionsHelper {

	private static Map values = new WeakHashMap();

	public static synchronized ApplicationClientExtension getApplicationClientExtension(ApplicationClient descriptor) {
		ApplicationClientExtension value = (ApplicationClientExtension) values.get(descriptor);
		if (value == null) {
			value = new ApplicationClientExtension();
			values.put(descriptor, value);
		}
		return value;
	}
}
