/*
 * Tests the commands that take an EJB module out of an existing EAR and put it back, and the one
 * that packs client projects into a single EAR. extract builds Impl.ear with the common archive
 * factory, fills the model's JavaEntity and runs ExtractEJBModuleCommand. The later commands reuse
 * that model and the dest and work folders, so they only work after extract. savedJar reopens the
 * EAR that InsertEJBModuleCommand saved. client runs WSDL2JavaMasterTask for one client project
 * and points the entity at what it produced.
 */
package com.ibm.wsdk.tools.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.etools.commonarchive.impl.CommonarchiveFactoryImpl;
import com.ibm.etools.environment.common.ConsoleEnvironment;
import com.ibm.etools.environment.common.Status;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.console.AddServiceEndpointToEJBJarCommand;
import com.ibm.wsdk.tools.tasks.console.WSDL2JavaMasterTask;
import com.ibm.wsdk.tools.tasks.console.WSDL2JavaMasterTaskTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import javax.tools.ToolProvider;

import org.eclipse.jst.j2ee.application.WebModule;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ApplicationClientFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.Archive;
import org.eclipse.jst.j2ee.commonarchivecore.internal.CommonarchiveFactory;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EARFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.WARFile;
import org.eclipse.jst.j2ee.ejb.Session;
import org.eclipse.jst.j2ee.ejb.SessionType;
import org.eclipse.jst.j2ee.ejb.internal.impl.EjbFactoryImpl;
import org.eclipse.jst.j2ee.webapplication.Servlet;
import org.eclipse.jst.j2ee.webapplication.WebApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EJBModuleCommandsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ConsoleEnvironment env = new ConsoleEnvironment();
	/**
	 * Both are set by extract and read by savedJar and the insert test, so a test must call
	 * extract first.
	 */
	private File dest, work;

	// impl/Impl.ear: CalcEJB.jar (a local-only session, then stateless Calc and Calc2 with the
	// remote calc.Calc, and the compiled calc.CalcBean) and Util.jar; then ExtractEJBModuleCommand
	// on it.
	private Status extract(KeyToolsDataModel m, String remoteName) throws Exception {
		File impl = tmp.newFolder("impl"), classes = tmp.newFolder("classes"), util = tmp.newFolder("util");
		dest = tmp.newFolder("dest");
		work = tmp.newFolder("work");
		File src = write(tmp.getRoot(), "CalcBean.java", "package calc; public class CalcBean implements javax.ejb.SessionBean {"
				+ " public int add(int a, int b) { return a + b; } public void ejbCreate() {} public void ejbActivate() {}"
				+ " public void ejbPassivate() {} public void ejbRemove() {} public void setSessionContext(javax.ejb.SessionContext c) {} }");
		// This is the location of the jar or folder that holds the javax.ejb classes, used as the
		// compile classpath for CalcBean.
		String api = javax.ejb.SessionBean.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// Classes go into the classes folder, which is copied as a read-only directory into
		// CalcEJB.jar, so the jar holds calc/CalcBean.class.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api, "-d", classes.getPath(), src.getPath()));
		write(util, "util/readme.txt", "util");

		CommonarchiveFactory f = CommonarchiveFactoryImpl.getActiveFactory();
		EARFile ear = f.createEARFileInitialized(impl + "/Impl.ear");
		EJBJarFile jar = f.createEJBJarFileInitialized("CalcEJB.jar");
		jar.addCopy(f.openReadOnlyDirectory(classes.getPath()));
		List beans = jar.getDeploymentDescriptor().getEnterpriseBeans();
		// Order matters: the endpoint test expects only index 1 to be marked. Local has no remote
		// interface, and Calc2 repeats calc.Calc to show that only the first match is used.
		beans.add(session("Local", null));
		beans.add(session("Calc", "calc.Calc"));
		beans.add(session("Calc2", "calc.Calc"));
		ear.addCopy(jar);
		// The util folder is opened as an archive and renamed, so the EAR gets a Util.jar; the
		// extract test expects its file under wsdk_temp_jars/util.
		Archive utilJar = f.openArchive(util.getPath());
		utilJar.setURI("Util.jar");
		ear.addCopy(utilJar);
		ear.saveNoReopen();

		JavaEntity je = m.getJavaEntity();
		// ExtractEJBModuleCommand reads these: it takes the source EAR from impl/Impl.ear, writes
		// the copy to dest/Svc.ear and expands the module into work/Svc.
		je.setImplLocation(impl.toURI().toURL());
		je.setImplName("Impl.ear");
		je.setEarFileName(new File(dest, "Svc.ear").toURI().toURL());
		je.setWorkingDirectory(work.getPath());
		je.setProjectName("Svc");
		je.setRemoteName(remoteName);
		return new ExtractEJBModuleCommand(m, dest.toURI().toURL()).execute(env);
	}

	private static Session session(String name, String remote) {
		Session s = EjbFactoryImpl.getActiveFactory().createSession();
		s.setName(name);
		s.setSessionType(SessionType.STATELESS_LITERAL);
		// A null remote gives a bean with only the local interface calc.CalcLocal, which the
		// remote-name lookup cannot match.
		if (remote != null)
			s.setRemoteInterfaceName(remote);
		else
			s.setLocalInterfaceName("calc.CalcLocal");
		s.setEjbClassName("calc.CalcBean");
		return s;
	}

	private static File write(File dir, String path, String text) throws Exception {
		File f = new File(dir, path);
		// Creating parent folders lets paths such as util/readme.txt or
		// WEB-INF/classes/web/X.class be written in one call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private EJBJarFile savedJar() throws Exception {
		// The EAR's display name is expected to be the project name Svc set in extract; its only
		// EJB jar is CalcEJB.jar.
		EARFile ear = CommonarchiveFactoryImpl.getActiveFactory().openEARFile(dest + "/Svc.ear");
		assertEquals("Svc", ear.getDeploymentDescriptor().getDisplayName());
		return (EJBJarFile) ear.getEJBJarFiles().get(0);
	}

	// A client project as the second stage finds it: what WSDL2JavaMasterTask (client role) wrote
	// into p/<project>/client-side, and class files (the command only packs them).
	private JavaEntity client(KeyToolsDataModel m, String project, String type, String descriptor, String main, String... classes) throws Exception {
		JavaEntity je = m.getJavaEntity();
		je.setWorkingDirectory(tmp.getRoot() + "/p");
		je.setProjectName(project);
		je.setClientType(type);
		je.getWSDL().setOutput(write(tmp.getRoot(), "calc.wsdl", WSDL2JavaMasterTaskTest.WSDL).getPath());
		WSDL2JavaMasterTask task = new WSDL2JavaMasterTask(m, env, true);
		task.run();
		assertNull(task.getException());
		File wd = new File(tmp.getRoot(), "p/" + project + "/client-side"), dir = new File(wd, descriptor).getParentFile();
		for (String c : classes)
			write(wd, c, "");
		// The entity is moved from the project folder to client-side. For a descriptor such as
		// WEB-INF/web.xml, dir is client-side/WEB-INF, so the binding files and wsdl/calc.wsdl are
		// looked up beside it.
		je.setWorkingDirectory(wd.getPath());
		je.setMain(main);
		je.setWebservicesXML(wd + "/" + descriptor);
		je.setIBM_webservices_bndXMI(dir + "/ibm-webservicesclient-bnd.xmi");
		je.setIBM_webservices_extXMI(dir + "/ibm-webservicesclient-ext.xmi");
		je.getWSDL().setOutput(dir + "/wsdl/calc.wsdl");
		return je;
	}

	@Test
	public void extractCopiesTheEarAndExtractsTheBeansModule() throws Exception {
		KeyToolsDataModel m = new KeyToolsDataModel(1);
		// Severity 0 is success; the failing case below returns 4.
		assertEquals(0, extract(m, "calc.Calc").getSeverity());
		JavaEntity je = m.getJavaEntity();
		assertTrue(new File(dest, "Svc.ear").isFile());
		// Only the renamed copy exists in dest; the source name Impl.ear is not reused.
		assertFalse(new File(dest, "Impl.ear").exists());
		assertTrue(new File(work, "Svc/calc/CalcBean.class").isFile());
		assertTrue(new File(work, "Svc/META-INF/ejb-jar.xml").isFile());
		assertTrue(new File(work, "Svc/wsdk_temp_jars/util/readme.txt").isFile());
		assertEquals("calc.CalcBean", je.getEJBClass());
		// The link name is the first bean whose remote interface matches, Calc, not Local or
		// Calc2; the port name is the simple name of the bean class.
		assertEquals("Calc", je.getLinkName());
		assertEquals("CalcEJB.jar", je.getEjbJarFile().getName());
		assertEquals("Svc.ear", je.getEarFile().getName());
		assertEquals("CalcBean", je.getWSDL().getServicePortName());
		// Only the business method add is exposed; the ejbCreate, ejbActivate, ejbPassivate,
		// ejbRemove and setSessionContext callbacks are left out.
		assertArrayEquals(new String[] { "add" }, je.getExposedMethods());

		// A remote interface that no session has gives severity 4 and a message that names it.
		je.setRemoteName("calc.Other");
		Status s = new ExtractEJBModuleCommand(m, dest.toURI().toURL()).execute(env);
		assertEquals(4, s.getSeverity());
		assertTrue(s.getMessage(), s.getMessage().contains("calc.Other"));
	}

	@Test
	public void addServiceEndpointSetsItOnTheFirstMatchingSession() throws Exception {
		KeyToolsDataModel m = new KeyToolsDataModel(1);
		extract(m, "calc.Calc");
		assertEquals(0, new AddServiceEndpointToEJBJarCommand(m).execute(env).getSeverity());
		// Insert saves Svc.ear, which savedJar reads back to see the endpoint change.
		new InsertEJBModuleCommand(m, dest.toURI().toURL()).execute(env);
		List sessions = savedJar().getDeploymentDescriptor().getSessionBeans();
		assertNull(((Session) sessions.get(0)).getServiceEndpointName());
		assertEquals("calc.Calc", ((Session) sessions.get(1)).getServiceEndpointName());
		assertNull(((Session) sessions.get(2)).getServiceEndpointName());
	}

	@Test
	public void insertPutsTheProjectFilesIntoTheModuleAndSavesTheEar() throws Exception {
		KeyToolsDataModel m = new KeyToolsDataModel(1);
		extract(m, "calc.Calc");
		// Only META-INF/wsdl/Calc.wsdl should be packed. The client-side folder, the .ear, the
		// .WAR in upper case and the .ear.backup must stay out of the jar.
		for (String name : new String[] { "META-INF/wsdl/Calc.wsdl", "client-side/Stub.java", "Svc.ear", "Web.WAR", "Old.ear.backup" })
			write(new File(work, "Svc"), name, "x");
		assertEquals(0, new InsertEJBModuleCommand(m, dest.toURI().toURL()).execute(env).getSeverity());
		EJBJarFile jar = savedJar();
		assertTrue(jar.containsFile("META-INF/wsdl/Calc.wsdl"));
		assertTrue(jar.containsFile("calc/CalcBean.class"));
		for (String name : new String[] { "client-side/Stub.java", "Svc.ear", "Web.WAR", "Old.ear.backup" })
			assertFalse(name, jar.containsFile(name));
	}

	@Test
	public void clientBuildSingleArchivePacksTheClientsIntoOneEar() throws Exception {
		// These setters are static, so they carry over to later tests. Root module Calc gives the
		// names Calc_WEB.war, Calc_APP.jar and Calc_EJB.jar, asserted below.
		KeyToolsDataModel m = new KeyToolsDataModel(0);
		KeyToolsDataModel.setRootModule("Calc");
		KeyToolsDataModel.setMainClass(null);
		client(m, "web", "servlet", "WEB-INF/web.xml", "web.CalcServlet", "WEB-INF/classes/web/CalcServlet.class");
		// Only the first model's EAR name is set, and the packed EAR is read back from that path.
		m.getJavaEntity().setEarFileName(new File(tmp.getRoot(), "Calc.ear").toURI().toURL());
		m.addElement(client(new KeyToolsDataModel(0), "web2", "servlet", "WEB-INF/web.xml", "web.Calc2", "WEB-INF/classes/web/Calc2.class"));
		m.addElement(client(new KeyToolsDataModel(0), "app", "application", "META-INF/application-client.xml", "app.CalcMain", "app/CalcMain.class"));
		// The EJB client is built from a type-1 model with no main class; its session bean comes
		// from these two classes plus the remote interface set next.
		JavaEntity ejb = client(new KeyToolsDataModel(1), "ejb", "ejb", "META-INF/ejb-jar.xml", null, "ejbc/CalcClientHome.class", "ejbc/CalcClientEJB.class");
		ejb.setRemoteInterface("ejbc.CalcClient");
		m.addElement(ejb);
		assertEquals(0, new ClientBuildSingleArchiveCommand(m, tmp.getRoot().toURI().toURL()).execute(env).getSeverity());

		EARFile ear = CommonarchiveFactoryImpl.getActiveFactory().openEARFile(tmp.getRoot() + "/Calc.ear");
		WARFile war = (WARFile) ear.getFile("Calc_WEB.war");
		assertTrue(war.containsFile("WEB-INF/classes/web/Calc2.class"));
		assertTrue(war.containsFile("WEB-INF/wsdl/calc.wsdl"));
		WebApp web = war.getDeploymentDescriptor();
		// Servlet names are the main class names with dots changed to underscores, in the order
		// the projects were added.
		assertEquals("web_CalcServlet", ((Servlet) web.getServlets().get(0)).getServletName());
		assertEquals("web_Calc2", ((Servlet) web.getServlets().get(1)).getServletName());
		assertEquals(2, web.getServiceRefs().size());
		// Splitting on "<serviceRefs" and subtracting one counts the elements: both servlet
		// clients must appear in each merged binding and extension file.
		for (String file : new String[] { "WEB-INF/ibm-webservicesclient-bnd.xmi", "WEB-INF/ibm-webservicesclient-ext.xmi" })
			assertEquals(file, 2, new Scanner(war.getInputStream(file), "UTF-8").useDelimiter("\\A").next().split("<serviceRefs").length - 1);
		// The context root is the WAR's URI without .war.
		assertEquals("Calc_WEB", ((WebModule) ear.getDeploymentDescriptor().getFirstModule("Calc_WEB.war")).getContextRoot());
		ApplicationClientFile appJar = (ApplicationClientFile) ear.getFile("Calc_APP.jar");
		assertEquals("app.CalcMain", appJar.getManifest().getMainClass());
		assertTrue(appJar.containsFile("app/CalcMain.class"));
		Session session = (Session) ((EJBJarFile) ear.getFile("Calc_EJB.jar")).getDeploymentDescriptor().getSessionBeans().get(0);
		// The bean name comes from the EJB class with dots changed to underscores; the home and
		// class names come from the packed class files.
		assertEquals("ejbc_CalcClientEJB", session.getName());
		assertEquals("ejbc.CalcClientHome", session.getHomeInterfaceName());
		assertEquals("ejbc.CalcClient", session.getRemoteInterfaceName());
		assertEquals("ejbc.CalcClientEJB", session.getEjbClassName());
	}
}
