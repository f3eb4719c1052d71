/*
 * Stand-in for the application server's WSDL-to-Java generator (outside code): hands the work on
 * to Axis 1.4's org.apache.axis.wsdl.toJava.Emitter. It also writes what the archive commands read
 * from its output: for the client role the client deployment descriptor with one service-ref naming
 * the WSDL, and its bnd/ext files; for the server role webservices.xml with its bnd/ext files and,
 * for the ejb container, each portType's <portType>Home and <portType>_RI interfaces.
 */
package com.ibm.ws.webservices.tools.wsad;

import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;

import javax.wsdl.Binding;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.apache.axis.wsdl.toJava.Emitter;

public class WSDL2Java {

	private Emitter emitter = new Emitter();
	private HashMap namespaceMap = new HashMap();
	private String url;
	private String output;
	private String role;
	private String container;
	// kept only: Axis has no counterpart
	private String genJava;
	private boolean generateResolver, genImplSer, introspect;
	private Object javaContext;
	private Boolean relativeNamespace;

	public void setUrl(String url) { this.url = url; }
	public void setOutput(String output) { this.output = output.startsWith("file://") ? output.substring(7) : output; }
	public void setRole(String role) {
		this.role = role;
		emitter.setServerSide("server".equals(role));
		emitter.setSkeletonWanted("server".equals(role));
	}
	public void setContainer(String container) { this.container = container; }
	public void setMapping(String namespace, String pkg) { namespaceMap.put(namespace, pkg); }
	public void setFileNStoPkg(String file) { emitter.setNStoPkg(file); }
	public void setAll(boolean all) { emitter.setAllWanted(all); }
	public void setUser(String user) { emitter.setUsername(user); }
	public void setPassword(String password) { emitter.setPassword(password); }
	public void setNoWrappedOperations(boolean noWrapped) { emitter.setNowrap(noWrapped); }
	public void setNoWrappedArrays(boolean noWrapped) { emitter.setWrapArrays(noWrapped); }
	public void setTimeout(long timeout) { emitter.setTimeout(timeout); }
	public void setVerbose(boolean verbose) { emitter.setVerbose(verbose); }
	public void setGenJava(String genJava) { this.genJava = genJava; }
	public void setGenerateResolver(boolean b) { generateResolver = b; }
	public void setGenImplSer(boolean b) { genImplSer = b; }
	public void setIntrospect(boolean b) { introspect = b; }
	public void setJavaContext(Object context) { javaContext = context; }
	public void allowRelativeNamespace(Boolean b) { relativeNamespace = b; }

	public Status execute(Environment env) {
		try {
			emitter.setOutputDir(output);
			if (!namespaceMap.isEmpty())
				emitter.setNamespaceMap(namespaceMap);
			emitter.run(url);
			if ("client".equals(role))
				writeClientDescriptor();
			else
				writeServerFiles();
			return new SimpleStatus("id?");
		} catch (Throwable t) {
			return new SimpleStatus("id?", t.getMessage(), 4, t);
		}
	}

	private static final String NS = " xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

	private Service service() {
		return (Service) emitter.getCurrentDefinition().getServices().values().iterator().next();
	}

	/** Copies the WSDL into wsdlDir of the output, unless it is there already; its path in the module. */
	private String copyWsdl(String wsdlDir) throws Exception {
		File wsdl = new File(url);
		File copy = new File(output, wsdlDir + "/" + wsdl.getName());
		if (!copy.getCanonicalFile().equals(wsdl.getCanonicalFile())) {
			copy.getParentFile().mkdirs();
			Files.copy(wsdl.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return wsdlDir + "/" + wsdl.getName();
	}

	private void write(String file, String text) throws Exception {
		File f = new File(output, file);
		f.getParentFile().mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		try {
			out.write(text);
		} finally {
			out.close();
		}
	}

	/**
	 * webservices.xml (one description, a port-component per port whose impl bean is the binding's
	 * Impl class with '.' turned into '_') and its bnd/ext files under WEB-INF (web) or META-INF
	 * (ejb); for ejb also the Home and _RI interfaces of each port's portType, in its package.
	 */
	private void writeServerFiles() throws Exception {
		boolean ejb = "ejb".equals(container);
		String dir = ejb ? "META-INF" : "WEB-INF";
		Service service = service();
		String name = service.getQName().getLocalPart();
		String wsdlFile = copyWsdl(dir + "/wsdl");
		SymbolTable table = emitter.getSymbolTable();
		StringBuffer ports = new StringBuffer();
		for (Iterator i = service.getPorts().values().iterator(); i.hasNext();) {
			Port port = (Port) i.next();
			Binding binding = port.getBinding();
			String sei = table.getPortTypeEntry(binding.getPortType().getQName()).getName();
			String link = (table.getBindingEntry(binding.getQName()).getName() + "Impl").replace('.', '_');
			String linkElement = ejb ? "ejb-link" : "servlet-link";
			ports.append("<port-component>\n<port-component-name>" + port.getName() + "</port-component-name>\n"
				+ "<wsdl-port xmlns:pfx=\"" + service.getQName().getNamespaceURI() + "\">pfx:" + port.getName() + "</wsdl-port>\n"
				+ "<service-endpoint-interface>" + sei + "</service-endpoint-interface>\n"
				+ "<service-impl-bean><" + linkElement + ">" + link + "</" + linkElement + "></service-impl-bean>\n</port-component>\n");
			if (ejb) {
				String type = binding.getPortType().getQName().getLocalPart();
				int dot = sei.lastIndexOf('.');
				String pkg = dot < 0 ? "" : "package " + sei.substring(0, dot) + ";\n\n";
				String path = dot < 0 ? "" : sei.substring(0, dot).replace('.', '/') + "/";
				write(path + type + "Home.java", pkg + "public interface " + type + "Home extends javax.ejb.EJBHome {\n\t"
					+ type + "_RI create() throws javax.ejb.CreateException, java.rmi.RemoteException;\n}\n");
				write(path + type + "_RI.java", pkg + "public interface " + type + "_RI extends javax.ejb.EJBObject, " + sei + " {\n}\n");
			}
		}
		write(dir + "/webservices.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<webservices version=\"1.1\"" + NS
			+ ">\n<webservice-description>\n<webservice-description-name>" + name + "</webservice-description-name>\n"
			+ "<wsdl-file>" + wsdlFile + "</wsdl-file>\n" + ports + "</webservice-description>\n</webservices>\n");
		write(dir + "/ibm-webservices-bnd.xmi", "<WSBinding>\n<wsdescBindings wsDescNameLink=\"" + name + "\"/>\n</WSBinding>\n");
		write(dir + "/ibm-webservices-ext.xmi", "<WsExtension>\n<wsDescExt wsDescNameLink=\"" + name + "\"/>\n</WsExtension>\n");
	}

	/**
	 * client -> application-client.xml, ejb -> ejb-jar.xml (one session bean), else web.xml; beside
	 * it the client bnd and ext files, each with one serviceRefs for the service-ref.
	 */
	private void writeClientDescriptor() throws Exception {
		QName qname = service().getQName();
		String name = qname.getLocalPart();
		String dir = "client".equals(container) || "ejb".equals(container) ? "META-INF" : "WEB-INF";
		String ref = "<service-ref>\n<service-ref-name>service/" + name + "</service-ref-name>\n"
			+ "<service-interface>" + emitter.getSymbolTable().getServiceEntry(qname).getName() + "</service-interface>\n"
			+ "<wsdl-file>" + copyWsdl(dir + "/wsdl") + "</wsdl-file>\n"
			+ "<service-qname xmlns:pfx=\"" + qname.getNamespaceURI() + "\">pfx:" + name + "</service-qname>\n</service-ref>\n";
		String file, xml;
		if ("client".equals(container)) {
			file = "META-INF/application-client.xml";
			xml = "<application-client id=\"Application-client_ID\" version=\"1.4\"" + NS + ">\n<display-name>" + name
				+ "</display-name>\n" + ref + "</application-client>\n";
		} else if ("ejb".equals(container)) {
			file = "META-INF/ejb-jar.xml";
			xml = "<ejb-jar id=\"ejb-jar_ID\" version=\"2.1\"" + NS + ">\n<display-name>" + name
				+ "</display-name>\n<enterprise-beans>\n<session id=\"Session_1\">\n<ejb-name>" + name + "</ejb-name>\n"
				+ "<session-type>Stateless</session-type>\n<transaction-type>Container</transaction-type>\n" + ref
				+ "</session>\n</enterprise-beans>\n</ejb-jar>\n";
		} else {
			file = "WEB-INF/web.xml";
			xml = "<web-app id=\"WebApp_ID\" version=\"2.4\"" + NS + ">\n<display-name>" + name + "</display-name>\n" + ref
				+ "</web-app>\n";
		}
		write(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
		String serviceRefs = "<serviceRefs serviceRefLink=\"service/" + name + "\"/>\n";
		write(dir + "/ibm-webservicesclient-bnd.xmi", "<ClientBinding>\n" + serviceRefs + "</ClientBinding>\n");
		write(dir + "/ibm-webservicesclient-ext.xmi", "<ClientExtension>\n" + serviceRefs + "</ClientExtension>\n");
	}
}
