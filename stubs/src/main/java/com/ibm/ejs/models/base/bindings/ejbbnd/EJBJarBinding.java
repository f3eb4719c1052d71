/*
 * Stand-in for the application server's EJB jar binding (outside code): nothing is set on it.
 */
package com.ibm.ejs.models.base.bindings.ejbbnd;

public class EJBJarBinding {
}
