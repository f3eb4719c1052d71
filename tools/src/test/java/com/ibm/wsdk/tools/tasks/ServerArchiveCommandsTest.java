/*
 * Tests the commands that pack server-side web service projects into App.ear: BuildArchiveCommand,
 * BuildSingleArchiveCommand, EndptEnablerTask and CopyDependenciesCommand. project renames the
 * shared sample WSDL to a given name and runs WSDL2JavaMasterTask in the server role. It then
 * compiles the output and points the model's entity at the descriptors and at App.ear in the temp
 * root. In these tests, models made with 0 give a WAR and models made with 1 give an EJB jar.
 * setRootModule and setHost are static, so their values carry into later tests.
 */
package com.ibm.wsdk.tools.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.etools.commonarchive.impl.CommonarchiveFactoryImpl;
import com.ibm.etools.environment.common.ConsoleEnvironment;
import com.ibm.etools.environment.common.Status;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.ClassPath;
import com.ibm.wsdk.tools.datamodel.EJBEntity;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.console.EndptEnablerTask;
import com.ibm.wsdk.tools.tasks.console.WSDL2JavaMasterTask;
import com.ibm.wsdk.tools.tasks.console.WSDL2JavaMasterTaskTest;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.Vector;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.eclipse.jst.j2ee.application.WebModule;
import org.eclipse.jst.j2ee.commonarchivecore.internal.Archive;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EARFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.WARFile;
import org.eclipse.jst.j2ee.ejb.Session;
import org.eclipse.jst.j2ee.ejb.SessionType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerArchiveCommandsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ConsoleEnvironment env = new ConsoleEnvironment();

	/**
	 * Makes the project folder <name> with <name>.wsdl (in WEB-INF/wsdl, an EJB's in META-INF/wsdl),
	 * whose port names the binding <name>SoapBinding of portType <name> in the namespace
	 * http://<name>.org; runs WSDL2JavaMasterTask (server role) on it, compiles what it generated
	 * into WEB-INF/classes and points the model's entity at the descriptors it wrote.
	 */
	private JavaEntity project(KeyToolsDataModel m, String name) throws Exception {
		JavaEntity e = m.getJavaEntity();
		// EJB entities keep their WSDL under META-INF and find their generated files under
		// wsdl2java_output. Other entities use WEB-INF in the project folder itself.
		boolean ejb = e instanceof EJBEntity;
		File wd = tmp.getRoot(), wsdl = write(new File(wd, name + (ejb ? "/META-INF" : "/WEB-INF") + "/wsdl/" + name + ".wsdl"),
			WSDL2JavaMasterTaskTest.WSDL.replace("urn:calc", "http://" + name.toLowerCase() + ".org")
				.replace("CalcBinding", name + "SoapBinding").replace("Calc", name));
		e.setWorkingDirectory(wd.getPath());
		e.setProjectName(name);
		e.getWSDL().setOutput(wsdl.getPath());
		WSDL2JavaMasterTask task = new WSDL2JavaMasterTask(m, env, false);
		task.run();
		assertNull(task.getException());
		File out = new File(wd, name + (ejb ? "/wsdl2java_output" : "")), inf = new File(out, ejb ? "META-INF" : "WEB-INF");
		// Sources compile against the test JVM's classpath. The classes always go to
		// <name>/WEB-INF/classes, even for EJB projects, where the later deletions look for them.
		Vector args = new Vector(Arrays.asList("-cp", System.getProperty("java.class.path"), "-d", wd + "/" + name + "/WEB-INF/classes"));
		// Every generated .java file under the output folder, at any depth, is added to the
		// compiler arguments.
		Files.walk(out.toPath()).filter(f -> f.toString().endsWith(".java")).forEach(f -> args.add(f.toString()));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, (String[]) args.toArray(new String[0])));
		e.getWSDL().setContextRoot(name);
		e.setWebservicesXML(inf + "/webservices.xml");
		e.setIBM_webservices_bndXMI(inf + "/ibm-webservices-bnd.xmi");
		e.setIBM_webservices_extXMI(inf + "/ibm-webservices-ext.xmi");
		// All projects share one App.ear in the temp root, and ear() reopens that file.
		e.setEarFileName(new File(wd, "App.ear").toURI().toURL());
		return e;
	}

	private static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private URL wd() throws Exception {
		return tmp.getRoot().toURI().toURL();
	}

	private EARFile ear() throws Exception {
		return CommonarchiveFactoryImpl.getActiveFactory().openEARFile(new File(tmp.getRoot(), "App.ear").getPath());
	}

	private static String text(Archive archive, String uri) throws Exception {
		// With the \A delimiter the Scanner returns the whole stream as one token.
		return new Scanner(archive.getInputStream(uri), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void beanWarIsBuiltAndReplaced() throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(0);
		project(model, "Stock");
		// On the second build the existing module must be replaced; the EAR still has one module
		// and the WAR one servlet.
		for (int run = 0; run < 2; run++)
			assertEquals(0, new BuildArchiveCommand(model, wd(), false).execute(env).getSeverity());

		EARFile ear = ear();
		assertEquals(1, ear.getDeploymentDescriptor().getModules().size());
		assertEquals("Stock", ((WebModule) ear.getDeploymentDescriptor().getFirstModule("Stock.war")).getContextRoot());
		WARFile war = (WARFile) ear.getFile("Stock.war");
		assertEquals(1, war.getDeploymentDescriptor().getServlets().size());
		// The servlet is named after the impl class with dots changed to underscores, and it loads
		// on startup with order 1.
		assertEquals(1, war.getDeploymentDescriptor().getServletNamed("org_stock_StockSoapBindingImpl").getLoadOnStartup().intValue());
		assertTrue(war.containsFile("WEB-INF/classes/org/stock/StockSoapBindingImpl.class"));
		ear.close();
	}

	@Test
	public void ejbJarHoldsASessionBeanPerBinding() throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(1);
		project(model, "Stock");
		assertEquals(0, new BuildArchiveCommand(model, wd(), false).execute(env).getSeverity());

		EARFile ear = ear();
		Session bean = (Session) ((EJBJarFile) ear.getFile("Stock.jar")).getDeploymentDescriptor()
			.getEnterpriseBeanNamed("org_stock_StockSoapBindingImpl");
		assertEquals("org.stock.StockHome", bean.getHomeInterfaceName());
		assertEquals("org.stock.Stock_RI", bean.getRemoteInterfaceName());
		assertEquals("org.stock.Stock", bean.getServiceEndpointName());
		assertEquals("org.stock.StockSoapBindingImpl", bean.getEjbClassName());
		assertEquals(SessionType.STATELESS_LITERAL, bean.getSessionType());
		ear.close();
	}

	@Test
	public void archivesStopWithoutHomeOrImpl() throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(1);
		project(model, "Stock");
		File classes = new File(tmp.getRoot(), "Stock/WEB-INF/classes/org/stock/");
		assertTrue(new File(classes, "StockHome.class").delete());
		// With only the home class gone, the home message comes back. With the impl also gone, the
		// impl message comes back instead, so the impl is checked first.
		assertEquals(Messages.getString("BuildArchiveTask.no_home_interface_class"),
			new BuildArchiveCommand(model, wd(), false).execute(env).getMessage());
		assertTrue(new File(classes, "StockSoapBindingImpl.class").delete());
		assertEquals(Messages.getString("BuildArchiveTask.cant_find_impl"),
			new BuildArchiveCommand(model, wd(), false).execute(env).getMessage());
		// a bean's WAR without its impl class is not packed
		model = new KeyToolsDataModel(0);
		project(model, "Quote");
		assertTrue(new File(tmp.getRoot(), "Quote/WEB-INF/classes/org/quote/QuoteSoapBindingImpl.class").delete());
		// For a bean project a missing impl gives severity 4, a message ending with the impl text,
		// and no App.ear on disk.
		Status status = new BuildArchiveCommand(model, wd(), false).execute(env);
		assertEquals(4, status.getSeverity());
		assertTrue(status.getMessage().endsWith(Messages.getString("BuildArchiveTask.cant_find_impl")));
		assertFalse(new File(tmp.getRoot(), "App.ear").exists());
	}

	@Test
	public void saveFailuresAreReturned() throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(0);
		JavaEntity e = project(model, "Stock");
		// The EAR path lies under a plain file, so saving cannot create it, and both commands must
		// return severity 4 with the save-failure message first.
		e.setEarFileName(new File(tmp.newFile("plain"), "App.ear").toURI().toURL());
		Status status = new BuildArchiveCommand(model, wd(), false).execute(env);
		assertEquals(4, status.getSeverity());
		assertTrue(status.getMessage().startsWith(Messages.getString("BuildArchiveTask.save_failure_exception")));
		// BuildSingleArchiveCommand names its modules after the root module, here App.
		KeyToolsDataModel.setRootModule("App");
		status = new BuildSingleArchiveCommand(model, wd(), false).execute(env);
		assertEquals(4, status.getSeverity());
		assertTrue(status.getMessage().startsWith(Messages.getString("BuildArchiveTask.save_failure_exception")));
	}

	@Test
	public void jarsOfTheBaseFolderGoIntoTheEarAndManifests() throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(0);
		JavaEntity e = project(model, "Stock");
		File jar = new File(tmp.getRoot(), "util.jar");
		new JarOutputStream(new FileOutputStream(jar)).close();
		e.setClassPath(new ClassPath(new URL[] { jar.toURI().toURL() }, new URL[0]));
		// With the third argument true, the test expects the classpath jar to be copied into the
		// EAR and listed in the WAR manifest by its bare name.
		assertEquals(0, new BuildArchiveCommand(model, wd(), true).execute(env).getSeverity());

		EARFile ear = ear();
		assertTrue(ear.containsFile("util.jar"));
		assertEquals("util.jar", ((WARFile) ear.getFile("Stock.war")).getManifest().getClassPath());
		ear.close();
	}

	@Test
	public void singleArchiveMergesTheServices() throws Exception {
		KeyToolsDataModel.setRootModule("App");
		KeyToolsDataModel.setHost("localhost:9080");
		KeyToolsDataModel model = new KeyToolsDataModel(0);
		// Two bean and two EJB projects are merged into App_WEB.war and App_EJB.jar, each holding
		// both services in the order they were added.
		project(model, "Stock");
		model.addElement(project(new KeyToolsDataModel(0), "Quote"));
		model.addElement(project(new KeyToolsDataModel(1), "Bond"));
		model.addElement(project(new KeyToolsDataModel(1), "Fund"));
		assertEquals(0, new BuildSingleArchiveCommand(model, wd(), false).execute(env).getSeverity());

		EARFile ear = ear();
		assertEquals("App_WEB", ((WebModule) ear.getDeploymentDescriptor().getFirstModule("App_WEB.war")).getContextRoot());
		WARFile war = (WARFile) ear.getFile("App_WEB.war");
		assertEquals(2, war.getDeploymentDescriptor().getServlets().size());
		assertTrue(war.getDeploymentDescriptor().getServletNamed("org_quote_QuoteSoapBindingImpl") != null);
		// (?s) lets . match line breaks, so the pattern checks that Stock comes before Quote
		// anywhere in the file.
		assertTrue(text(war, "WEB-INF/webservices.xml").matches("(?s).*Stock.*Quote.*"));
		assertTrue(text(war, "WEB-INF/ibm-webservices-bnd.xmi").matches("(?s).*Stock.*Quote.*"));
		assertTrue(text(war, "WEB-INF/ibm-webservices-ext.xmi").matches("(?s).*Stock.*Quote.*"));
		// Endpoint addresses are rewritten to the set host plus the merged module's name as
		// context root.
		assertTrue(text(war, "WEB-INF/wsdl/Quote.wsdl").contains("location=\"http://localhost:9080/App_WEB/services/Quote\""));
		EJBJarFile jar = (EJBJarFile) ear.getFile("App_EJB.jar");
		assertEquals(2, jar.getDeploymentDescriptor().getSessionBeans().size());
		assertTrue(text(jar, "META-INF/webservices.xml").matches("(?s).*Bond.*Fund.*"));
		assertTrue(text(jar, "META-INF/wsdl/Fund.wsdl").contains("location=\"http://localhost:9080/App_EJB/services/Fund\""));
		ear.close();
	}

	@Test
	public void endpointEnablerAddsARouterWar() throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(1);
		project(model, "Stock");
		// The build must come first, because the enabler opens the existing App.ear and adds a WAR
		// for Stock.jar.
		new BuildArchiveCommand(model, wd(), false).execute(env);
		assertEquals(0, new EndptEnablerTask(model, wd()).execute(env).getSeverity());

		EARFile ear = ear();
		assertEquals("Stock", ((WebModule) ear.getDeploymentDescriptor().getFirstModule("Stock.war")).getContextRoot());
		WARFile router = (WARFile) ear.getFile("Stock.war");
		assertTrue(router.containsFile("WEB-INF/wsdl/Stock.wsdl"));
		assertEquals(1, router.getDeploymentDescriptor().getServlets().size());
		assertTrue(ear.containsFile("Stock.jar"));
		ear.close();

		// without an EAR the task only reports that
		final Vector reported = new Vector();
		model.getJavaEntity().setEarFileName(new File(tmp.getRoot(), "None.ear").toURI().toURL());
		// This environment collects each reported status, so the assert can check that only the
		// open error for None.ear was reported.
		new EndptEnablerTask(model, wd()).execute(new ConsoleEnvironment() {
			public void reportStatus(Status s) {
				reported.add(s.getMessage());
			}
		});
		assertEquals(Arrays.asList(Messages.getFormattedString("BuildArchiveTask.open_EAR_error",
			new Object[] { model.getJavaEntity().getEarFileName() })), reported);
	}

	@Test
	public void copyDependenciesTakesJarsAndPlacedClasses() throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(0);
		JavaEntity e = project(model, "Dep");
		File dir = tmp.newFolder("dir"), project = tmp.newFolder("P");
		// the class in its package's folder, a copy in another folder, and a file that is no class
		File compiled = new File(tmp.getRoot(), "Dep/WEB-INF/classes/org/dep/DepSoapBindingImpl.class");
		String[] places = { "org/dep/", "other/" };
		for (int i = 0; i < places.length; i++) {
			new File(dir, places[i]).mkdirs();
			Files.copy(compiled.toPath(), new File(dir, places[i] + compiled.getName()).toPath());
		}
		write(new File(dir, "org/dep/Junk.class"), "not a class");
		File jar = write(new File(tmp.getRoot(), "lib/util.jar"), "jar");
		e.setProjectName("P");
		// The first array lists jars, which go to WEB-INF/lib. The second lists class folders,
		// whose classes are copied only where their folder path matches their package.
		e.setClassPath(new ClassPath(new URL[] { jar.toURI().toURL() }, new URL[] { dir.toURI().toURL() }));
		assertEquals(0, new CopyDependenciesCommand(model, project.toURI().toURL()).execute(env).getSeverity());

		assertTrue(new File(project, "WEB-INF/lib/util.jar").isFile());
		assertTrue(new File(project, "WEB-INF/classes/org/dep/DepSoapBindingImpl.class").isFile());
		// The copy under other/ and the non-class Junk.class are skipped, and a bean project gets
		// no META-INF or web.xml.
		assertFalse(new File(project, "WEB-INF/classes/other").exists());
		assertFalse(new File(project, "WEB-INF/classes/org/dep/Junk.class").exists());
		assertFalse(new File(project, "META-INF").exists() || new File(project, "WEB-INF/web.xml").exists());
		// an EJB project's descriptors in META-INF stay; the temporary archive's manifest goes
		write(new File(project, "META-INF/webservices.xml"), "<webservices/>");
		new CopyDependenciesCommand(model, project.toURI().toURL()).execute(env);
		assertTrue(new File(project, "META-INF/webservices.xml").isFile() && !new File(project, "META-INF/MANIFEST.MF").exists());
	}
}
