package com.ibm.wsdk.tools.datamodel;

import com.ibm.wsdk.webservice.datamodel.BasicElement;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The data model the tasks share: a root entity first, then the elements added. The root module,
 * host and main class are shared by the single-archive commands.
 */
public class KeyToolsDataModel {

	private static String rootModule;
	private static String host = "localhost:9080";
	private static String mainClass;

	private Vector elements = new Vector();
	private EJBEntity ejbSuperEntity;

	/**
	 * Type 0 makes a bean root entity, 1 an EJB root entity.
	 */
	public KeyToolsDataModel(int type) {
		if (type == 1)
			elements.addElement(new EJBEntity(null, this));
		else
			elements.addElement(new BeanEntity(null, this));
	}

	public BasicElement getRootElement() {
		return (BasicElement) elements.firstElement();
	}

	public JavaEntity getJavaEntity() {
		return (JavaEntity) elements.firstElement();
	}

	public void addElement(BasicElement element) {
		elements.addElement(element);
	}

	/**
	 * The EJB entity that the EJB elements were merged into; from now on it stands in their place.
	 */
	public void setEJBSuperEntity(EJBEntity entity) {
		ejbSuperEntity = entity;
	}

	public Enumeration getElements() {
		return currentElements().elements();
	}

	public int getNumberOfElements() {
		return currentElements().size();
	}

	private Vector currentElements() {
		if (ejbSuperEntity == null)
			return elements;
		Vector current = new Vector();
		for (int i = 0; i < elements.size(); i++) {
			if (!(elements.elementAt(i) instanceof EJBEntity))
				current.addElement(elements.elementAt(i));
		}
		current.addElement(ejbSuperEntity);
		return current;
	}

	public static String getRootModule() {
		return rootModule;
	}

	public static void setRootModule(String name) {
		rootModule = name;
	}

	/**
	 * host:port of the server that the endpoints are published on.
	 */
	public static String getHost() {
		return host;
	}

	public static void setHost(String hostAndPort) {
		host = hostAndPort;
	}

	public static String getMainClass() {
		return mainClass;
	}

	public static void setMainClass(String name) {
		mainClass = name;
	}
}
