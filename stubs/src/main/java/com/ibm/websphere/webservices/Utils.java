/*
 * Stand-in for the application server's web services Utils (outside code): the namespace to
 * package rule, handed on to Axis.
 */
package com.ibm.websphere.webservices;

public class Utils {

	public static String namespaceToPackage(String namespace) {
		return org.apache.axis.wsdl.toJava.Utils.makePackageName(namespace);
	}
}
