/*
 * Stand-in for the application server's endpoint enabler (outside code): for each EJB module of
 * an EAR not marked "<module>.http.skip", builds a router WAR "<routerModuleName>.war" whose
 * web.xml routes /services/* to the Axis servlet, with the context root "<module>.http.contextRoot".
 */
package com.ibm.ws.webservices.tools.wsad;

import com.ibm.etools.commonarchive.WARFile;
import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;
import com.ibm.ws.webservices.enabler.HTTPRouterDescriptor;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.jst.j2ee.commonarchivecore.internal.CommonarchiveFactory;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EARFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;
import org.eclipse.jst.j2ee.webapplication.Servlet;
import org.eclipse.jst.j2ee.webapplication.ServletMapping;
import org.eclipse.jst.j2ee.webapplication.ServletType;
import org.eclipse.jst.j2ee.webapplication.WebApp;
import org.eclipse.jst.j2ee.webapplication.WebapplicationFactory;
import org.eclipse.jst.j2ee.webapplication.internal.impl.WebapplicationFactoryImpl;

public class EndpointEnabler {

	private CommonarchiveFactory factory;
	private EARFile earFile;
	private Properties props = new Properties();
	private Hashtable routerModules = new Hashtable();

	public void setArchiveFactory(CommonarchiveFactory factory) {
		this.factory = factory;
	}

	public void setEarFile(EARFile earFile) {
		this.earFile = earFile;
	}

	public void setProps(String key, String value) {
		props.setProperty(key, value);
	}

	public Hashtable getRouterModules() {
		return routerModules;
	}

	public Status execute(Environment env) {
		Vector routers = new Vector();
		try {
			WebapplicationFactory wf = WebapplicationFactoryImpl.getActiveFactory();
			List jars = earFile.getEJBJarFiles();
			for (int i = 0; i < jars.size(); i++) {
				String uri = ((EJBJarFile) jars.get(i)).getURI();
				String module = uri.endsWith(".jar") ? uri.substring(0, uri.length() - 4) : uri;
				if ("true".equals(props.getProperty(module + ".http.skip")))
					continue;
				String name = props.getProperty(module + ".http.routerModuleName", module + "_HttpRouter");
				WARFile war = (WARFile) factory.createWARFileInitialized(name + ".war");
				WebApp webApp = war.getDeploymentDescriptor();
				Servlet servlet = wf.createServlet();
				servlet.setServletName("Router");
				ServletType type = wf.createServletType();
				type.setClassName("org.apache.axis.transport.http.AxisServlet");
				servlet.setWebType(type);
				servlet.setLoadOnStartup(new Integer(1));
				webApp.getServlets().add(servlet);
				ServletMapping mapping = wf.createServletMapping();
				mapping.setServlet(servlet);
				mapping.setUrlPattern("/services/*");
				webApp.getServletMappings().add(mapping);
				// the router reaches the EJB module's classes through its manifest
				war.getManifest().appendClassPath(uri);
				routers.addElement(new HTTPRouterDescriptor(war, props.getProperty(module + ".http.contextRoot", name)));
			}
		} catch (RuntimeException e) {
			return new SimpleStatus("id?", e.toString(), 4, e);
		}
		routerModules.put("HTTP", routers);
		return new SimpleStatus("id?");
	}
}
