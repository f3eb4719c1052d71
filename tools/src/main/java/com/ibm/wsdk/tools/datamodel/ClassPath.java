package com.ibm.wsdk.tools.datamodel;

import java.net.URL;

/**
 * The jars and class folders an entity depends on.
 */
public class ClassPath {

	private URL[] jars;
	private URL[] dirs;

	public ClassPath(URL[] jars, URL[] dirs) {
		this.jars = jars;
		this.dirs = dirs;
	}

	public URL[] getJars() {
		return jars;
	}

	public URL[] getDirs() {
		return dirs;
	}
}
