/*
 * Stand-in for the application server's application binding factory implementation (outside code).
 */
package com.ibm.ejs.models.base.bindings.applicationbnd.impl;

import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationbndFactory;
import com.ibm.ejs.models.base.bindings.applicationbnd.AuthorizationTable;
import com.ibm.ejs.models.base.bindings.applicationbnd.RunAsMap;

/**
 * One shared factory; each create call returns a new empty object.
 */
public class ApplicationbndFactoryImpl implements ApplicationbndFactory {

	private static final ApplicationbndFactory ACTIVE = new ApplicationbndFactoryImpl();

	public static ApplicationbndFactory getActiveFactory() {
		return ACTIVE;
	}

	public AuthorizationTable createAuthorizationTable() {
		return new AuthorizationTable();
	}

	public RunAsMap createRunAsMap() {
		return new RunAsMap();
	}
}
