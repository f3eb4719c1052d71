/*
 * Stand-in for the application server's application bindings helper (outside code): the one
 * ApplicationBinding of each descriptor, the same object each time.
 */
package com.ibm.ejs.models.base.bindings.applicationbnd;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jst.j2ee.application.Application;

public class ApplicationBindingsHelper {

	private static Map values = new WeakHashMap();

	public static synchronized ApplicationBinding getApplicationBinding(Application descriptor) {
		ApplicationBinding value = (ApplicationBinding) values.get(descriptor);
		if (value == null) {
			value = new ApplicationBinding();
			values.put(descriptor, value);
		}
		return value;
	}
}
