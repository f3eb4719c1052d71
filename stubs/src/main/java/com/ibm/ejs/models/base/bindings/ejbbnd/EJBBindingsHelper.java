/*
 * Stand-in for the application server's EJB bindings helper (outside code): the one
 * EJBJarBinding of each descriptor, the same object each time.
 */
package com.ibm.ejs.models.base.bindings.ejbbnd;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jst.j2ee.ejb.EJBJar;

public class EJBBindingsHelper {

	private static Map values = new WeakHashMap();

	public static synchronized EJBJarBinding getEJBJarBinding(EJBJar descriptor) {
		EJBJarBinding value = (EJBJarBinding) values.get(descriptor);
		if (value == null) {
			value = new EJBJarBinding();
			values.put(descriptor, value);
		}
		return value;
	}
}
