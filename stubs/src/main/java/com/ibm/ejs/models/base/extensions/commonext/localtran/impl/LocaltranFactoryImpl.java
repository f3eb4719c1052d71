/*
 * Stand-in for the application server's local transaction factory implementation (outside code).
 */
package com.ibm.ejs.models.base.extensions.commonext.localtran.impl;

import com.ibm.ejs.models.base.extensions.commonext.localtran.LocalTransaction;

public class LocaltranFactoryImpl {

	public LocalTransaction createLocalTransaction() {
		return new LocalTransaction();
	}
}
