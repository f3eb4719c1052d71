package com.ibm.wsdk.tools.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.etools.commonarchive.impl.CommonarchiveFactoryImpl;
import com.ibm.etools.environment.common.ConsoleEnvironment;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.BeanEntity;
import com.ibm.wsdk.tools.datamodel.ClassPath;
import com.ibm.wsdk.tools.datamodel.EJBEntity;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.console.EndptEnablerTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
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
	 * Makes the project folder <name> (a bean's files under WEB-INF, an EJB's under META-INF) with
	 * <name>.wsdl, whose port names the binding <name>SoapBinding of portType <name> in the
	 * namespace http://<name>.org, its webservices descriptors, and the compiled classes
	 * org.<name>.<name><suffix> in WEB-INF/classes; sets the entity up for it.
	 */
	private JavaEntity project(JavaEntity e, String name, String[] suffixes) throws Exception {
		File wd = tmp.getRoot(), dir = new File(wd, name + (e instanceof EJBEntity ? "/META-INF" : "/WEB-INF"));
		String ns = "http://" + name.toLowerCase() + ".org", pkg = "org." + name.toLowerCase();
		write(new File(dir, "wsdl/" + name + ".wsdl"), "<definitions targetNamespace='" + ns + "' xmlns:tns='" + ns
			+ "' xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'>"
			+ "<portType name='" + name + "'/><binding name='" + name + "SoapBinding' type='tns:" + name + "'/>"
			+ "<service name='" + name + "Service'><port name='" + name + "' binding='tns:" + name + "SoapBinding'>"
			+ "<soap:address location='http://h/x'/></port></service></definitions>");
		write(new File(dir, "webservices.xml"), "<webservices><webservice-description>" + name + "</webservice-description></webservices>");
		write(new File(dir, "ibm-webservices-bnd.xmi"), "<WSBinding><wsdescBindings>" + name + "</wsdescBindings></WSBinding>");
		write(new File(dir, "ibm-webservices-ext.xmi"), "<WsExtension><wsDescExt>" + name + "</wsDescExt></WsExtension>");
		File classes = new File(wd, name + "/WEB-INF/classes");
		classes.mkdirs();
		String[] args = { "-d", classes.getPath(), null, null, null };
		for (int i = 0; i < suffixes.length; i++)
			args[i + 2] = write(new File(wd, "src/" + name + suffixes[i] + ".java"),
				"package " + pkg + "; public class " + name + suffixes[i] + " {}").getPath();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, java.util.Arrays.copyOf(args, suffixes.length + 2)));
		e.setWorkingDirectory(wd.getPath());
		e.setProjectName(name);
		e.getWSDL().setOutput(dir + "/wsdl/" + name + ".wsdl");
		e.getWSDL().setContextRoot(name);
		e.setWebservicesXML(dir + "/webservices.xml");
		e.setIBM_webservices_bndXMI(dir + "/ibm-webservices-bnd.xmi");
		e.setIBM_webservices_extXMI(dir + "/ibm-webservices-ext.xmi");
		e.setEarFileName(new File(wd, "App.ear").toURI().toURL());
		return e;
	}

	private static final String[] BEAN = { "SoapBindingImpl" }, EJB = { "SoapBindingImpl", "Home", "_RI" };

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
		return new Scanner(archive.getInputStream(uri), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void beanWarIsBuiltAndReplaced() throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(0);
		project(model.getJavaEntity(), "Stock", BEAN);
		for (int run = 0; run < 2; run++)
			assertEquals(0, new BuildArchiveCommand(model, wd(), false).execute(env).getSeverity());

		EARFile ear = ear();
		assertEquals(1, ear.getDeploymentDescriptor().getModules().size());
		assertEquals("Stock", ((WebModule) ear.getDeploymentDescriptor().getFirstModule("Stock.war")).getContextRoot());
		WARFile war = (WARFile) ear.getFile("Stock.war");
		assertEquals(1, war.getDeploymentDescriptor().getServlets().size());
		assertEquals(1, war.getDeploymentDescriptor().getServletNamed("org_stock_StockSoapBindingImpl").getLoadOnStartup().intValue());
		assertTrue(war.containsFile("WEB-INF/classes/org/stock/StockSoapBindingImpl.class"));
		ear.close();
	}

	@Test
	public void ejbJarHoldsASessionBeanPerBinding() throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(1);
		project(model.getJavaEntity(), "Stock", EJB);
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
	public void ejbJarStopsWithoutHomeOrImpl() throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(1);
		project(model.getJavaEntity(), "Stock", BEAN);
		assertEquals(Messages.getString("BuildArchiveTask.no_home_interface_class"),
			new BuildArchiveCommand(model, wd(), false).execute(env).getMessage());
		model = new KeyToolsDataModel(1);
		project(model.getJavaEntity(), "Quote", new String[] { "Home", "_RI" });
		assertEquals(Messages.getString("BuildArchiveTask.cant_find_impl"),
			new BuildArchiveCommand(model, wd(), false).execute(env).getMessage());
	}

	@Test
	public void jarsOfTheBaseFolderGoIntoTheEarAndManifests() throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(0);
		JavaEntity e = project(model.getJavaEntity(), "Stock", BEAN);
		File jar = new File(tmp.getRoot(), "util.jar");
		new JarOutputStream(new FileOutputStream(jar)).close();
		e.setClassPath(new ClassPath(new URL[] { jar.toURI().toURL() }, new URL[0]));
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
		project(model.getJavaEntity(), "Stock", BEAN);
		model.addElement(project(new BeanEntity(null, model), "Quote", BEAN));
		model.addElement(project(new EJBEntity(null, model), "Bond", EJB));
		model.addElement(project(new EJBEntity(null, model), "Fund", EJB));
		assertEquals(0, new BuildSingleArchiveCommand(model, wd(), false).execute(env).getSeverity());

		EARFile ear = ear();
		assertEquals("App_WEB", ((WebModule) ear.getDeploymentDescriptor().getFirstModule("App_WEB.war")).getContextRoot());
		WARFile war = (WARFile) ear.getFile("App_WEB.war");
		assertEquals(2, war.getDeploymentDescriptor().getServlets().size());
		assertTrue(war.getDeploymentDescriptor().getServletNamed("org_quote_QuoteSoapBindingImpl") != null);
		assertTrue(text(war, "WEB-INF/webservices.xml").matches("(?s).*Stock.*Quote.*"));
		assertTrue(text(war, "WEB-INF/ibm-webservices-bnd.xmi").matches("(?s).*Stock.*Quote.*"));
		assertTrue(text(war, "WEB-INF/ibm-webservices-ext.xmi").matches("(?s).*Stock.*Quote.*"));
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
		project(model.getJavaEntity(), "Stock", EJB);
		new BuildArchiveCommand(model, wd(), false).execute(env);
		assertEquals(0, new EndptEnablerTask(model, wd()).execute(env).getSeverity());

		EARFile ear = ear();
		assertEquals("Stock", ((WebModule) ear.getDeploymentDescriptor().getFirstModule("Stock.war")).getContextRoot());
		WARFile router = (WARFile) ear.getFile("Stock.war");
		assertTrue(router.containsFile("WEB-INF/wsdl/Stock.wsdl"));
		assertEquals(1, router.getDeploymentDescriptor().getServlets().size());
		assertTrue(ear.containsFile("Stock.jar"));
		ear.close();
	}

	@Test
	public void copyDependenciesTakesJarsAndPlacedClasses() throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(0);
		JavaEntity e = project(model.getJavaEntity(), "Dep", BEAN);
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
		e.setClassPath(new ClassPath(new URL[] { jar.toURI().toURL() }, new URL[] { dir.toURI().toURL() }));
		assertEquals(0, new CopyDependenciesCommand(model, project.toURI().toURL()).execute(env).getSeverity());

		assertTrue(new File(project, "WEB-INF/lib/util.jar").isFile());
		assertTrue(new File(project, "WEB-INF/classes/org/dep/DepSoapBindingImpl.class").isFile());
		assertFalse(new File(project, "WEB-INF/classes/other").exists());
		assertFalse(new File(project, "WEB-INF/classes/org/dep/Junk.class").exists());
		assertFalse(new File(project, "META-INF").exists() || new File(project, "WEB-INF/web.xml").exists());
	}
}
