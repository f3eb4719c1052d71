/*
 * Stand-in for the application server's EJB component (outside code): a bean's deployment
 * descriptor with its binding and extension.
 */
package com.ibm.etools.commonarchive;

import com.ibm.ejs.models.base.bindings.ejbbnd.EnterpriseBeanBinding;
import com.ibm.ejs.models.base.extensions.ejbext.EnterpriseBeanExtension;

import org.eclipse.jst.j2ee.ejb.EnterpriseBean;

/**
 * Plain holder: each getter returns what its setter last stored, or null before any set.
 */
public class EJBComponent {

	private EnterpriseBean deploymentDescriptor;
	private EnterpriseBeanBinding bindings;
	private EnterpriseBeanExtension extensions;

	public EnterpriseBean getDeploymentDescriptor() {
		return deploymentDescriptor;
	}

	public void setDeploymentDescriptor(EnterpriseBean deploymentDescriptor) {
		this.deploymentDescriptor = deploymentDescriptor;
	}

	public EnterpriseBeanBinding getBindings() {
		return bindings;
	}

	public void setBindings(EnterpriseBeanBinding bindings) {
		this.bindings = bindings;
	}

	public EnterpriseBeanExtension getExtensions() {
		return extensions;
	}

	public void setExtensions(EnterpriseBeanExtension extensions) {
		this.extensions = extensions;
	}
}
