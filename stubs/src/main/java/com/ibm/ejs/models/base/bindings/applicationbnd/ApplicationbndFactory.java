/*
 * Stand-in for the application server's application binding factory (outside code).
 */
package com.ibm.ejs.models.base.bindings.applicationbnd;

public interface ApplicationbndFactory {

	AuthorizationTable createAuthorizationTable();

	RunAsMap createRunAsMap();
}
