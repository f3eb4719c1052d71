package com.ibm.wsdk.tools.datamodel;

/**
 * A web service implemented by an EJB (or an EJB client).
 */
public class EJBEntity extends JavaEntity {

	public EJBEntity(String name, KeyToolsDataModel model) {
		super(name);
	}
}
