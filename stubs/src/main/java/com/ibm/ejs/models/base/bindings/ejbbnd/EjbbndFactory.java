/*
 * Stand-in for the application server's EJB binding factory (outside code).
 */
package com.ibm.ejs.models.base.bindings.ejbbnd;

public interface EjbbndFactory {

	EnterpriseBeanBinding createEnterpriseBeanBinding();
}
