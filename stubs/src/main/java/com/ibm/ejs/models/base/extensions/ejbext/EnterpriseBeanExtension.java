/*
 * Stand-in for the application server's enterprise bean extension (outside code): a value holder.
 */
package com.ibm.ejs.models.base.extensions.ejbext;

import org.eclipse.jst.j2ee.ejb.EnterpriseBean;

public class EnterpriseBeanExtension {

	private EnterpriseBean enterpriseBean;
	private EJBJarExtension ejbJarExtension;

	public void setEnterpriseBean(EnterpriseBean enterpriseBean) {
		this.enterpriseBean = enterpriseBean;
	}

	public void setEjbJarExtension(EJBJarExtension ejbJarExtension) {
		this.ejbJarExtension = ejbJarExtension;
	}
}
