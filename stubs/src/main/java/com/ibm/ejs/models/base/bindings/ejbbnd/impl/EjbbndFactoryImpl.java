/*
 * Stand-in for the application server's EJB binding factory implementation (outside code).
 */
package com.ibm.ejs.models.base.bindings.ejbbnd.impl;

import com.ibm.ejs.models.base.bindings.ejbbnd.EjbbndFactory;
import com.ibm.ejs.models.base.bindings.ejbbnd.EnterpriseBeanBinding;

public class EjbbndFactoryImpl implements EjbbndFactory {

	private static final EjbbndFactory ACTIVE = new EjbbndFactoryImpl();

	public static EjbbndFactory getActiveFactory() {
		return ACTIVE;
	}

	public EnterpriseBeanBinding createEnterpriseBeanBinding() {
		return new EnterpriseBeanBinding();
	}
}
