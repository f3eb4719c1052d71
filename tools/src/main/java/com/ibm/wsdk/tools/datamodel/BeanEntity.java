package com.ibm.wsdk.tools.datamodel;

/**
 * A web service implemented by a Java bean (or a bean-like client).
 */
public class BeanEntity extends JavaEntity {

	public BeanEntity(String name, KeyToolsDataModel model) {
		super(name);
	}
}
