/*
 * Stand-in for the application server's web application bindings helper (outside code): the one
 * WebAppBinding of each descriptor, the same object each time.
 */
package com.ibm.ejs.models.base.bindings.webappbnd;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jst.j2ee.webapplication.WebApp;

public class WebAppBindingsHelper {

	private static Map values = new WeakHashMap();

	public static synchronized WebAppBinding getWebAppBinding(WebApp descriptor) {
		WebAppBinding value = (WebAppBinding) values.get(descriptor);
		if (value == null) {
			value = new WebAppBinding();
			values.put(descriptor, value);
		}
		return value;
	}
}
