/*
 * Stand-in for the application server's application extension factory implementation (outside
 * code).
 */
package com.ibm.ejs.models.base.extensions.applicationext.impl;

import com.ibm.ejs.models.base.extensions.applicationext.ApplicationextFactory;

public class ApplicationextFactoryImpl implements ApplicationextFactory {

	private static final ApplicationextFactory ACTIVE = new ApplicationextFactoryImpl();

	public static ApplicationextFactory getActiveFactory() {
		return ACTIVE;
	}
}
