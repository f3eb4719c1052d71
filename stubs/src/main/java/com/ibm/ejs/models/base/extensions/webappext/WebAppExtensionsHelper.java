/*
 * Stand-in for the application server's web application extensions helper (outside code): the one
 * WebAppExtension of each descriptor, the same object each time.
 */
package com.ibm.ejs.models.base.extensions.webappext;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jst.j2ee.webapplication.WebApp;

public class WebAppExtensionsHelper {

	private static Map values = new WeakHashMap();

	public static synchronized WebAppExtension getWebAppExtension(WebApp descriptor) {
		WebAppExtension value = (WebAppExtension) values.get(descriptor);
		if (value == null) {
			value = new WebAppExtension();
			values.put(descriptor, value);
		}
		return value;
	}
}
