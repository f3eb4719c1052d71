package com.ibm.wsdk.webservice.datamodel;

/**
 * An element of the tools' data model: a named item.
 */
public class BasicElement {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
