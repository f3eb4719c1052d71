/*
 * Stand-in for the application server's enterprise bean binding (outside code): a value holder.
 */
package com.ibm.ejs.models.base.bindings.ejbbnd;

import org.eclipse.jst.j2ee.ejb.EnterpriseBean;

public class EnterpriseBeanBinding {

	private EnterpriseBean enterpriseBean;
	private EJBJarBinding moduleBinding;
	private String jndiName;

	public void setEnterpriseBean(EnterpriseBean enterpriseBean) {
		this.enterpriseBean = enterpriseBean;
	}

	public void setModuleBinding(EJBJarBinding moduleBinding) {
		this.moduleBinding = moduleBinding;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}
}
