/*
 * Stand-in for the application server's Java-to-WSDL generator (outside code): hands the work on
 * to Axis 1.4's org.apache.axis.wsdl.fromJava.Emitter. Classes load through the thread's context
 * class loader.
 */
package com.ibm.ws.webservices.tools.wsad;

import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;

import java.util.HashMap;

import org.apache.axis.wsdl.fromJava.Emitter;

public class Java2WSDL {

	private Emitter emitter = new Emitter();
	private HashMap namespaceMap = new HashMap();
	private String className;
	private String implClass;
	private String output;
	private String outputImpl;
	private String style;
	private boolean wrapped;
	// kept only: Axis has no counterpart
	private String transport;
	private Object voidReturn;
	private Object javaContext;
	private boolean verbose;

	public void setClassName(String className) { this.className = className; }
	public void setImplClass(String implClass) { this.implClass = implClass; }
	public void setLocation(String location) { emitter.setLocationUrl(location); }
	public void setServicePortName(String name) { emitter.setServicePortName(name); }
	public void setPortTypeName(String name) { emitter.setPortTypeName(name); }
	public void setStyle(String style) { this.style = style; }
	public void setWrapped(boolean wrapped) { this.wrapped = wrapped; }
	public void setUse(String use) { emitter.setUse(use); }
	public void setMapping(String namespace, String pkg) { namespaceMap.put(pkg, namespace); }
	public void setOutput(String output) { this.output = toPath(output); }
	public void setOutputImpl(String outputImpl) { this.outputImpl = toPath(outputImpl); }
	public void setLocationImport(String url) { emitter.setImportUrl(url); }
	public void setNamespaceImpl(String namespace) { emitter.setImplNamespace(namespace); }
	public void setTransport(String transport) { this.transport = transport; }
	public void setVoidReturn(Object voidReturn) { this.voidReturn = voidReturn; }
	public void setJavaContext(Object context) { javaContext = context; }
	public void setVerbose(boolean verbose) { this.verbose = verbose; }

	private static String toPath(String url) {
		return url.startsWith("file://") ? url.substring(7) : url;
	}

	public Status execute(Environment env) {
		try {
			emitter.setCls(className);
			if (implClass != null)
				emitter.setImplCls(implClass);
			emitter.setStyle(wrapped ? "wrapped" : style);
			if (!namespaceMap.isEmpty())
				emitter.setNamespaceMap(namespaceMap);
			if (outputImpl != null)
				emitter.emit(output, outputImpl);
			else
				emitter.emit(output, Emitter.MODE_ALL);
			return new SimpleStatus("id?");
		} catch (Throwable t) {
			return new SimpleStatus("id?", t.getMessage(), 4, t);
		}
	}
}
