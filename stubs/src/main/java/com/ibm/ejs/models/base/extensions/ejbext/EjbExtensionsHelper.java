/*
 * Stand-in for the application server's EJB extensions helper (outside code): the one
 * EJBJarExtension of each descriptor, the same object each time.
 */
package com.ibm.ejs.models.base.extensions.ejbext;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jst.j2ee.ejb.EJBJar;

public class EjbExtensionsHelper {

	private static Map values = new WeakHashMap();

	public static synchronized EJBJarExtension getEJBJarExtension(EJBJar descriptor) {
		EJBJarExtension value = (EJBJarExtension) values.get(descriptor);
		if (value == null) {
			value = new EJBJarExtension();
			values.put(descriptor, value);
		}
		return value;
	}
}
