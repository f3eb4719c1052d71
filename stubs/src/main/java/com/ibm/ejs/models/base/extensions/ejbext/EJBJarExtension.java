/*
 * Stand-in for the application server's EJB jar extension (outside code): nothing is set on it.
 */
package com.ibm.ejs.models.base.extensions.ejbext;

public class EJBJarExtension {
}
