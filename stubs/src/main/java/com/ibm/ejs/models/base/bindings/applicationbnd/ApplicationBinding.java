/*
 * Stand-in for the application server's application binding (outside code): a value holder.
 */
package com.ibm.ejs.models.base.bindings.applicationbnd;

public class ApplicationBinding {

	private String appName;
	private AuthorizationTable authorizationTable;
	private RunAsMap runAsMap;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAuthorizationTable(AuthorizationTable authorizationTable) {
		this.authorizationTable = authorizationTable;
	}

	public void setRunAsMap(RunAsMap runAsMap) {
		this.runAsMap = runAsMap;
	}
}
