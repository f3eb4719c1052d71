/*
 * Stand-in for the application server's WSDL-to-Java generator (outside code): hands the work on
 * to Axis 1.4's org.apache.axis.wsdl.toJava.Emitter. For the client role it also writes the
 * client deployment descriptor with one service-ref naming the WSDL.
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

import javax.wsdl.Service;
import javax.xml.namespace.QName;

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
			return new SimpleStatus("id?");
		} catch (Throwable t) {
			return new SimpleStatus("id?", t.getMessage(), 4, t);
		}
	}

	/** client -> application-client.xml, ejb -> ejb-jar.xml (one session bean), else web.xml */
	private void writeClientDescriptor() throws Exception {
		Service service = (Service) emitter.getCurrentDefinition().getServices().values().iterator().next();
		QName qname = service.getQName();
		String name = qname.getLocalPart();
		String wsdlDir = "client".equals(container) || "ejb".equals(container) ? "META-INF/wsdl" : "WEB-INF/wsdl";
		File wsdl = new File(url);
		File copy = new File(output, wsdlDir + "/" + wsdl.getName());
		if (!copy.getCanonicalFile().equals(wsdl.getCanonicalFile())) {
			copy.getParentFile().mkdirs();
			Files.copy(wsdl.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String ref = "<service-ref>\n<service-ref-name>service/" + name + "</service-ref-name>\n"
			+ "<service-interface>" + emitter.getSymbolTable().getServiceEntry(qname).getName() + "</service-interface>\n"
			+ "<wsdl-file>" + wsdlDir + "/" + wsdl.getName() + "</wsdl-file>\n"
			+ "<service-qname xmlns:pfx=\"" + qname.getNamespaceURI() + "\">pfx:" + name + "</service-qname>\n</service-ref>\n";
		String ns = " xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
		String file, xml;
		if ("client".equals(container)) {
			file = "META-INF/application-client.xml";
			xml = "<application-client id=\"Application-client_ID\" version=\"1.4\"" + ns + ">\n<display-name>" + name
				+ "</display-name>\n" + ref + "</application-client>\n";
		} else if ("ejb".equals(container)) {
			file = "META-INF/ejb-jar.xml";
			xml = "<ejb-jar id=\"ejb-jar_ID\" version=\"2.1\"" + ns + ">\n<display-name>" + name
				+ "</display-name>\n<enterprise-beans>\n<session id=\"Session_1\">\n<ejb-name>" + name + "</ejb-name>\n"
				+ "<session-type>Stateless</session-type>\n<transaction-type>Container</transaction-type>\n" + ref
				+ "</session>\n</enterprise-beans>\n</ejb-jar>\n";
		} else {
			file = "WEB-INF/web.xml";
			xml = "<web-app id=\"WebApp_ID\" version=\"2.4\"" + ns + ">\n<display-name>" + name + "</display-name>\n" + ref
				+ "</web-app>\n";
		}
		File descriptor = new File(output, file);
		descriptor.getParentFile().mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(descriptor), "UTF-8");
		try {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
		} finally {
			out.close();
		}
	}
}
