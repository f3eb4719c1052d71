/*
 * Stand-in for the application server's HTTP router descriptor (outside code): a router WAR built
 * by the endpoint enabler and its context root.
 */
package com.ibm.ws.webservices.enabler;

import com.ibm.etools.commonarchive.WARFile;

public class HTTPRouterDescriptor {

	private WARFile routerModule;
	private String contextRoot;

	public HTTPRouterDescriptor(WARFile routerModule, String contextRoot) {
		this.routerModule = routerModule;
		this.contextRoot = contextRoot;
	}

	public WARFile getRouterModule() {
		return routerModule;
	}

	public String getContextRoot() {
		return contextRoot;
	}
}
