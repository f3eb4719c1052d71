/*
 * Stand-in for the application server's application client bindings helper (outside code): the one
 * ApplicationClientBinding of each descriptor, the same object each time.
 */
package com.ibm.ejs.models.base.bindings.clientbnd;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jst.j2ee.client.ApplicationClient;

public class ApplicationClientBindingsHelper {

	private static Map values = new WeakHashMap();

	public static synchronized ApplicationClientBinding getApplicationClientBinding(ApplicationClient descriptor) {
		ApplicationClientBinding value = (ApplicationClientBinding) values.get(descriptor);
		if (value == null) {
			value = new ApplicationClientBinding();
			values.put(descriptor, value);
		}
		return value;
	}
}
