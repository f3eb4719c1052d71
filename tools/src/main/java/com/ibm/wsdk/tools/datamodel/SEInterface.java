package com.ibm.wsdk.tools.datamodel;

/**
 * The service endpoint interface of an entity; the package name is "" for none.
 */
public class SEInterface {

	private String name;
	private String packageName = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
