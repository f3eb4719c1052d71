/*
 * Stand-in for the application server's servlet extension (outside code): a value holder.
 */
package com.ibm.ejs.models.base.extensions.webappext;

import com.ibm.ejs.models.base.extensions.commonext.localtran.LocalTransaction;

public class ServletExtension {

	private LocalTransaction localTransaction;

	public void setLocalTransaction(LocalTransaction localTransaction) {
		this.localTransaction = localTransaction;
	}
}
