/*
 * Stand-in for the application server's extension of a web module (outside code): a value holder.
 */
package com.ibm.ejs.models.base.extensions.applicationext;

public class WebModuleExtension extends ModuleExtension {

	private String altRoot;

	public void setAltRoot(String altRoot) {
		this.altRoot = altRoot;
	}
}
