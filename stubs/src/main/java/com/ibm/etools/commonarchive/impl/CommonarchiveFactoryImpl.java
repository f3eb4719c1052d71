/*
 * Stand-in for the application server's archive factory implementation (outside code): the served
 * factory, creating this package's archives. Loading it does the served library's once-only
 * set-up, and makes it the factory that the served library creates archives with.
 */
package com.ibm.etools.commonarchive.impl;

import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationBinding;
import com.ibm.ejs.models.base.bindings.clientbnd.ApplicationClientBinding;
import com.ibm.ejs.models.base.bindings.webappbnd.WebAppBinding;
import com.ibm.ejs.models.base.extensions.applicationclientext.ApplicationClientExtension;
import com.ibm.ejs.models.base.extensions.applicationext.ApplicationExtension;
import com.ibm.ejs.models.base.extensions.webappext.WebAppExtension;
import com.ibm.etools.commonarchive.ApplicationClientFile;
import com.ibm.etools.commonarchive.CommonarchiveFactory;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.etools.commonarchive.EJBComponent;
import com.ibm.etools.commonarchive.WARFile;

import org.eclipse.jst.j2ee.commonarchivecore.internal.ClientModuleRef;
import org.eclipse.jst.j2ee.commonarchivecore.internal.CommonArchiveFactoryRegistry;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ConnectorModuleRef;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBModuleRef;
import org.eclipse.jst.j2ee.commonarchivecore.internal.RARFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.WebModuleRef;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.OpenFailureException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.helpers.ArchiveInit;
import org.eclipse.wst.common.internal.emf.resource.RendererFactory;

/**
 * The EAR, WAR and client archives it makes are inner subclasses of the library's archives. The
 * open and create-initialized methods cast what the inherited methods return to these types, so
 * those casts succeed only for archives this factory made.
 */
public class CommonarchiveFactoryImpl extends org.eclipse.jst.j2ee.commonarchivecore.internal.impl.CommonarchiveFactoryImpl
		implements CommonarchiveFactory {

	private static final CommonarchiveFactory ACTIVE;

	static {
		ArchiveInit.init();
		// no schema downloads when a saved descriptor is read back
		RendererFactory.getDefaultRendererFactory().setValidating(false);
		ACTIVE = new CommonarchiveFactoryImpl();
		CommonArchiveFactoryRegistry.INSTANCE.setCommonArchiveFactory(ACTIVE);
	}

	public static CommonarchiveFactory getActiveFactory() {
		return ACTIVE;
	}

	public org.eclipse.jst.j2ee.commonarchivecore.internal.EARFile createEARFile() {
		return new EARFileImpl();
	}

	public org.eclipse.jst.j2ee.commonarchivecore.internal.WARFile createWARFile() {
		return new WARFileImpl();
	}

	public org.eclipse.jst.j2ee.commonarchivecore.internal.ApplicationClientFile createApplicationClientFile() {
		return new ApplicationClientFileImpl();
	}

	// as the served library's delegate, the other parts are made by its own generated methods
	public EJBJarFile createEJBJarFile() {
		return createEJBJarFileGen();
	}

	public RARFile createRARFile() {
		return createRARFileGen();
	}

	public EJBModuleRef createEJBModuleRef() {
		return createEJBModuleRefGen();
	}

	public WebModuleRef createWebModuleRef() {
		return createWebModuleRefGen();
	}

	public ClientModuleRef createClientModuleRef() {
		return createClientModuleRefGen();
	}

	public ConnectorModuleRef createConnectorModuleRef() {
		return createConnectorModuleRefGen();
	}

	public EARFile openEARFile(String uri) throws OpenFailureException {
		return (EARFile) super.openEARFile(uri);
	}

	public EARFile createEARFileInitialized(String uri) {
		return (EARFile) super.createEARFileInitialized(uri);
	}

	public WARFile openWARFile(String uri) throws OpenFailureException {
		return (WARFile) super.openWARFile(uri);
	}

	public WARFile createWARFileInitialized(String uri) {
		return (WARFile) super.createWARFileInitialized(uri);
	}

	public ApplicationClientFile openApplicationClientFile(String uri) throws OpenFailureException {
		return (ApplicationClientFile) super.openApplicationClientFile(uri);
	}

	public EJBComponent createEJBComponent() {
		return new EJBComponent();
	}

	static class EARFileImpl extends org.eclipse.jst.j2ee.commonarchivecore.internal.impl.EARFileImpl implements EARFile {

		private ApplicationBinding bindings;
		private ApplicationExtension extensions;

		/**
		 * Returns only what setBindings stored, or null before that; nothing is read from the
		 * archive.
		 */
		public ApplicationBinding getBindings() {
			return bindings;
		}

		public void setBindings(ApplicationBinding bindings) {
			this.bindings = bindings;
		}

		public void setExtensions(ApplicationExtension extensions) {
			this.extensions = extensions;
		}
	}

	/**
	 * No getters here, so the bindings and extensions set on it are never read back; the client
	 * file below is the same.
	 */
	static class WARFileImpl extends org.eclipse.jst.j2ee.commonarchivecore.internal.impl.WARFileImpl implements WARFile {

		private WebAppBinding bindings;
		private WebAppExtension extensions;

		public void setBindings(WebAppBinding bindings) {
			this.bindings = bindings;
		}

		public void setExtensions(WebAppExtension extensions) {
			this.extensions = extensions;
		}
	}

	static class ApplicationClientFileImpl extends org.eclipse.jst.j2ee.commonarchivecore.internal.impl.ApplicationClientFileImpl
			implements ApplicationClientFile {

		private ApplicationClientBinding bindings;
		private ApplicationClientExtension extensions;

		public void setBindings(ApplicationClientBinding bindings) {
			this.bindings = bindings;
		}

		public void setExtensions(ApplicationClientExtension extensions) {
			this.extensions = extensions;
		}
	}
}
