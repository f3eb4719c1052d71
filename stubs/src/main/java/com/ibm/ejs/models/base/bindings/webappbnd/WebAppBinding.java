/*
 * Stand-in for the application server's web application binding (outside code): a value holder.
 */
package com.ibm.ejs.models.base.bindings.webappbnd;

public class WebAppBinding {

	private String virtualHostName;

	public void setVirtualHostName(String virtualHostName) {
		this.virtualHostName = virtualHostName;
	}
}
