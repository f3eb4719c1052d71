/*
 * Stand-in for the application server's application extension (outside code): a value holder
 * with one module extension per module.
 */
package com.ibm.ejs.models.base.extensions.applicationext;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jst.j2ee.application.Module;
import org.eclipse.jst.j2ee.application.WebModule;

public class ApplicationExtension {

	private long reloadInterval;
	private boolean sharedSessionContext;
	private Map moduleExtensions = new WeakHashMap();

	public void setReloadInterval(long reloadInterval) {
		this.reloadInterval = reloadInterval;
	}

	public void setSharedSessionContext(boolean sharedSessionContext) {
		this.sharedSessionContext = sharedSessionContext;
	}

	public ModuleExtension getModuleExtension(Module module) {
		ModuleExtension extension = (ModuleExtension) moduleExtensions.get(module);
		if (extension == null) {
			extension = module instanceof WebModule ? new WebModuleExtension() : new ModuleExtension();
			moduleExtensions.put(module, extension);
		}
		return extension;
	}

	// records nothing more: the extension is kept already
	public void defaultDirtied(Object extension) {
	}
}
