/*
 * Tests the -createEar stage on first-stage client projects built by hand: a descriptor, its WSDL
 * and empty class files under calc/client-side. The stage runs either through ClientTool.main or
 * through build, which chains ClientInstantiateModelTask and ClientBuildArchiveCommand on one
 * ConsoleEnvironment. Saved EARs are reopened with the common archive factory, and their
 * application, module and bean descriptors are checked for application, servlet and ejb clients.
 * The last test checks the Status returned for a missing home interface and for a deleted working
 * folder, and that no EAR is left. project sets the ear field, so it must run before ear or saved
 * is used.
 */
package com.ibm.wsdk.tools.tasks.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.etools.environment.common.ConsoleEnvironment;
import com.ibm.etools.environment.common.Status;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.ClientBuildArchiveCommand;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jst.j2ee.application.WebModule;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ApplicationClientFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EARFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.WARFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.impl.CommonarchiveFactoryImpl;
import org.eclipse.jst.j2ee.ejb.Session;
import org.eclipse.jst.j2ee.webapplication.Servlet;
import org.eclipse.jst.j2ee.webapplication.WebApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// the client tool's -createEar stage (ClientBuildArchiveCommand); the EAR is read back with the served library
public class CreateEarTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a whole descriptor: the root name, version and body fill the three %s, and %1$s
	 * reuses the root name for the closing tag; ("web-app", "2.4", "") gives <web-app ...
	 * version='2.4'></web-app> after the XML declaration.
	 */
	private static final String NS = "<?xml version='1.0'?><%s xmlns='http://java.sun.com/xml/ns/j2ee' version='%s'>%s</%1$s>";
	/**
	 * One service-ref for pkg.Calc; %s is the module's metadata folder, META-INF or WEB-INF, so
	 * wsdl-file points at the WSDL that project writes.
	 */
	private static final String REF = "<service-ref><service-ref-name>service/Calc</service-ref-name>"
			+ "<service-interface>pkg.Calc</service-interface><wsdl-file>%s/wsdl/Calc.wsdl</wsdl-file></service-ref>";

	/**
	 * The current test's EAR path, out/Calc.ear under the temp root, set by project.
	 */
	private File ear;

	// a project of the first stage: the client descriptor, its WSDL and the compiled classes
	private String project(String descriptor, String root, String version, String body, String... classes) throws Exception {
		// The fixed calc folder makes the project and EAR names "calc"/"Calc" in every test, and
		// class names are slash paths given without ".class".
		File side = new File(tmp.getRoot(), "calc/client-side");
		write(new File(side, descriptor), String.format(NS, root, version, body));
		// The descriptor's first path segment, e.g. "WEB-INF" from "WEB-INF/web.xml"; a descriptor
		// path without '/' gives indexOf -1, and substring then throws.
		String meta = descriptor.substring(0, descriptor.indexOf('/'));
		write(new File(side, meta + "/wsdl/Calc.wsdl"), "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/'/>");
		for (int i = 0; i < classes.length; i++)
			write(new File(side, classes[i] + ".class"), "");
		ear = new File(tmp.getRoot(), "out/Calc.ear");
		// Returns the calc folder, which the tool takes as its project argument, not client-side
		// itself.
		return side.getParent();
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	private Status build(String... args) throws Exception {
		ConsoleEnvironment env = new ConsoleEnvironment();
		KeyToolsDataModel model = new ClientInstantiateModelTask(null, args).execute(env);
		// The command receives as a URL the working directory the model task resolved, the
		// client-side folder, and both stages share one environment.
		return new ClientBuildArchiveCommand(model, new File(model.getJavaEntity().getWorkingDirectory()).toURI().toURL())
				.execute(env);
	}

	private EARFile saved() throws Exception {
		// Throws if no EAR was saved, so a failed build surfaces here.
		return CommonarchiveFactoryImpl.getActiveFactory().openEARFile(ear.getPath());
	}

	@Test
	public void applicationClient() throws Exception {
		String p = project("META-INF/application-client.xml", "application-client", "1.4", String.format(REF, "META-INF"),
				"pkg/CalcClient");
		ClientTool.main(new String[] { "-createEar", ear.getPath(), "-clientType", "application", "-main", "pkg.CalcClient", p });
		EARFile read = saved();
		// The display name and the module URI both derive from the EAR file name Calc.ear: "Calc"
		// and "Calc.jar".
		assertEquals("Calc", read.getDeploymentDescriptor().getDisplayName());
		assertEquals("Calc.jar", read.getDeploymentDescriptor().getFirstModule("Calc.jar").getUri());
		ApplicationClientFile client = (ApplicationClientFile) read.getApplicationClientFiles().get(0);
		// The -main value is expected as the client jar's manifest Main-Class.
		assertEquals("pkg.CalcClient", client.getManifest().getMainClass());
		assertEquals("Calc", client.getDeploymentDescriptor().getDisplayName());
		assertTrue(client.containsFile("META-INF/wsdl/Calc.wsdl") && client.containsFile("pkg/CalcClient.class"));
	}

	@Test
	public void servletClient() throws Exception {
		String p = project("WEB-INF/web.xml", "web-app", "2.4", String.format(REF, "WEB-INF"), "WEB-INF/classes/pkg/CalcServlet");
		ClientTool.main(new String[] { "-createEar", ear.getPath(), "-clientType", "servlet", "-main", "pkg.CalcServlet", p });
		EARFile read = saved();
		// The web module is Calc.war, and its context root is again the EAR name without
		// extension.
		assertEquals("Calc", ((WebModule) read.getDeploymentDescriptor().getFirstModule("Calc.war")).getContextRoot());
		WebApp web = ((WARFile) read.getWARFiles().get(0)).getDeploymentDescriptor();
		// The servlet is looked up as its class name with '.' turned into '_', and its URL pattern
		// is expected to be servlet-client/ plus the simple class name.
		Servlet servlet = web.getServletNamed("pkg_CalcServlet");
		assertEquals("servlet-client/CalcServlet", web.getServletMapping(servlet).getUrlPattern());
	}

	@Test
	public void ejbClient() throws Exception {
		String p = project("META-INF/ejb-jar.xml", "ejb-jar", "2.1", "<enterprise-beans><session><ejb-name>CalcClientEJB</ejb-name>"
				+ "<session-type>Stateless</session-type>" + String.format(REF, "META-INF") + "</session></enterprise-beans>",
				"pkg/CalcHome", "pkg/CalcEJB", "pkg/CalcInterface");
		// Only the remote interface is passed, through -ri; the home interface and bean class
		// checked below must be found among pkg/CalcHome and pkg/CalcEJB.
		ClientTool.main(new String[] { "-createEar", ear.getPath(), "-clientType", "ejb", "-ri", "pkg.CalcInterface", p });
		EJBJarFile jar = (EJBJarFile) saved().getEJBJarFiles().get(0);
		Session bean = (Session) jar.getDeploymentDescriptor().getSessionBeans().get(0);
		// The bean is expected as "CalcEJB", not the descriptor's ejb-name CalcClientEJB.
		assertEquals("CalcEJB", bean.getName());
		assertEquals("pkg.CalcHome", bean.getHomeInterfaceName());
		assertEquals("pkg.CalcInterface", bean.getRemoteInterfaceName());
		assertEquals("pkg.CalcEJB", bean.getEjbClassName());
	}

	@Test
	public void mistakesWriteNoEar() throws Exception {
		// pkg/CalcHome is left out of the classes, so the build must fail for want of a home
		// interface.
		String p = project("META-INF/ejb-jar.xml", "ejb-jar", "2.1", "<enterprise-beans><session><ejb-name>X</ejb-name>"
				+ String.format(REF, "META-INF") + "</session></enterprise-beans>", "pkg/CalcEJB", "pkg/CalcInterface");
		Status status = build("-createEar", ear.getPath(), "-clientType", "ejb", "-ri", "pkg.CalcInterface", p);
		assertEquals(Messages.getString("ClientBuildArchiveTask.no_home_interface_class"), status.getMessage());
		assertEquals(4, status.getSeverity());

		// the working folder is gone by the time the archive is built
		ConsoleUtil.deleteDirectory(new File(p), true);
		// With the first project removed, project writes a fresh calc folder for the second case
		// and resets ear to the same path.
		p = project("META-INF/application-client.xml", "application-client", "1.4", String.format(REF, "META-INF"), "pkg/Main");
		ConsoleEnvironment env = new ConsoleEnvironment();
		KeyToolsDataModel model = new ClientInstantiateModelTask(null, new String[] { "-createEar", ear.getPath(), "-clientType",
				"application", "-main", "pkg.Main", p }).execute(env);
		File side = new File(model.getJavaEntity().getWorkingDirectory());
		// Deleted after the model is built but before the command runs, so the model still names a
		// folder that no longer exists.
		ConsoleUtil.deleteDirectory(side, true);
		status = new ClientBuildArchiveCommand(model, side.toURI().toURL()).execute(env);
		assertEquals(Messages.getString("ClientBuildArchiveTask.source_file_access"), status.getMessage());
		// Both builds in this test fail, so no EAR may exist at the path.
		assertFalse(ear.exists());
	}
}
