/*
 * Stand-in for the application server's EJB extension factory (outside code).
 */
package com.ibm.ejs.models.base.extensions.ejbext;

public interface EjbextFactory {

	EnterpriseBeanExtension createSessionExtension();
}
