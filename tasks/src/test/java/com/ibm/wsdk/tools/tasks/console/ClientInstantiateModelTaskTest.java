/*
 * Tests the command-line parsing of the client model task in its two stages. The first stage takes
 * -project and -genMain and is expected to copy the WSDL into client-side/META-INF/wsdl and record
 * the options on the model's JavaEntity. The second stage takes -createEar with -main or -ri and
 * reads a prepared client-side folder. Each case builds files under a JUnit temporary folder and
 * runs the task with a ConsoleEnvironment. It then either inspects the returned KeyToolsDataModel
 * or, through fails, compares the WSDKException message with bundle text from Messages.
 */
package com.ibm.wsdk.tools.tasks.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.etools.environment.common.ConsoleEnvironment;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientInstantiateModelTaskTest {

	/**
	 * Gives each test a fresh root folder, deleted afterwards, so projects and WSDL copies never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every test goes through this helper, which passes null as the task's first constructor
	 * argument, so a change to that constructor touches only this call.
	 */
	private static KeyToolsDataModel run(String... args) {
		return new ClientInstantiateModelTask(null, args).execute(new ConsoleEnvironment());
	}

	private static void write(File f, String text) throws Exception {
		// Files.write does not create missing parent folders, so they are made first.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	private static void fails(String message, String... args) {
		// Passes only when the task throws WSDKException with exactly this message; a normal
		// return reaches fail, and any other exception type errors the test.
		try {
			run(args);
			fail("accepted: " + String.join(" ", args));
		} catch (WSDKException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private String wsdl() throws Exception {
		// Each call rewrites the same in/Foo.wsdl, a definitions root with only a target
		// namespace.
		File wsdl = new File(tmp.getRoot(), "in/Foo.wsdl");
		write(wsdl, "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' targetNamespace='urn:foo'/>");
		return wsdl.getPath();
	}

	@Test
	public void firstStageCopiesTheWsdlAndFillsTheModel() throws Exception {
		// The project folder is not created here; the task is expected to create it together with
		// client-side.
		String project = tmp.getRoot() + "/p";
		JavaEntity je = run("-project", project, "-clientType", "application", "-genMain", "Main",
				"-NStoPkg", "urn:foo=foo.pkg", "-all", wsdl()).getJavaEntity();
		// The "/./" segment is kept because the copy path is compared as a plain string, so the
		// task's output path must match this exact spelling.
		String copy = project + "/./client-side/META-INF/wsdl/Foo.wsdl";
		assertTrue(new File(copy).isFile());
		assertEquals(copy, je.getWSDL().getOutput());
		assertEquals(project, je.getWorkingDirectory());
		assertEquals("application", je.getClientType());
		assertEquals("Main", je.getMain());
		// The -NStoPkg value is expected back as one unsplit "namespace=package" entry.
		assertArrayEquals(new String[] { "urn:foo=foo.pkg" }, je.getNSToPkgMappings());
		// The WSDL path follows -all, yet it was still copied above, so -all is expected to take
		// no value of its own.
		assertTrue(je.getAllFlag());
	}

	@Test
	public void firstStageMistakes() throws Exception {
		String wsdl = wsdl();
		String p = tmp.getRoot() + "/p";
		// With every other option valid, -clientType web alone makes the first stage fail with
		// type_error.
		fails(Messages.getString("ClientInstantiateModelTask.type_error"), "-project", p, "-clientType", "web", "-genMain", "M", wsdl);
		// An application client without -genMain fails with no_genmain.
		fails(Messages.getString("ClientInstantiateModelTask.no_genmain"), "-project", p, "-clientType", "application", wsdl);
		fails("", "-project", p, "-clientType", "application", "-genMain", "M");
		// This path under the temp root is never written, so the task must report it through
		// wsdl_not_found with the path as argument {0}.
		String missing = tmp.getRoot() + "/none.wsdl";
		fails(Messages.getFormattedString("ClientInstantiateModelTask.wsdl_not_found", new Object[] { missing }),
				"-project", p, "-clientType", "application", "-genMain", "M", missing);
		// An existing client-side folder makes the project count as taken, and the message is
		// formatted with the project path.
		new File(p, "client-side").mkdirs();
		fails(Messages.getFormattedString("ClientInstantiateModelTask.unique_name_2", new Object[] { p }),
				"-project", p, "-clientType", "application", "-genMain", "M", wsdl);
		// Combining the first stage's -project with the second stage's -main is rejected.
		fails("", "-project", p, "-main", "pkg.Main", wsdl);
	}

	// a project of the first stage with the compiled main class and a client descriptor
	private File clientProject(File project) throws Exception {
		File side = new File(project, "client-side");
		// The class file is empty; these tests rely only on its location, pkg/Main.class, matching
		// -main pkg.Main.
		write(new File(side, "pkg/Main.class"), "");
		write(new File(side, "META-INF/application-client.xml"), "<application-client xmlns='http://java.sun.com/xml/ns/j2ee'>"
				+ "<service-ref><wsdl-file>META-INF/wsdl/Foo.wsdl</wsdl-file></service-ref></application-client>");
		// Returned in canonical form because the second stage's working directory is compared with
		// canonical paths below.
		return side.getCanonicalFile();
	}

	@Test
	public void secondStageMakesOneEntityPerService() throws Exception {
		File side = clientProject(tmp.newFolder("p"));
		KeyToolsDataModel model = run("-createEar", "X.ear", "-clientType", "application", "-main", "pkg.Main",
				tmp.getRoot() + "/p/");
		assertEquals(1, model.getNumberOfElements());
		JavaEntity je = (JavaEntity) model.getElements().nextElement();
		// The project name and context root come from the EAR name without ".ear", so "X.ear"
		// gives "X".
		assertEquals("X", je.getProjectName());
		assertEquals(side.getPath(), je.getWorkingDirectory());
		// The relative EAR name resolves against the client-side folder, so "X.ear" becomes
		// file:<side>/X.ear.
		assertEquals("file:" + side + "/X.ear", je.getEarFileName().toString());
		assertEquals("X", je.getWSDL().getContextRoot());
		// The output is the descriptor's wsdl-file value, META-INF/wsdl/Foo.wsdl, joined to the
		// client-side folder.
		assertEquals(side + "/META-INF/wsdl/Foo.wsdl", je.getWSDL().getOutput());

		// a bare project name is the client-side folder below the current directory too
		File here = new File("it5-client-project");
		try {
			clientProject(here);
			assertEquals(new File(here, "client-side").getCanonicalPath(), run("-createEar", "X.ear", "-clientType",
					"application", "-main", "pkg.Main", here.getName()).getJavaEntity().getWorkingDirectory());
		} finally {
			ConsoleUtil.deleteDirectory(here, true);
		}
	}

	@Test
	public void secondStageMistakes() throws Exception {
		// p is the project folder, the parent of client-side.
		String p = clientProject(tmp.newFolder("p")).getParent();
		// Giving both -ri and -main for an application client is rejected.
		fails("", "-createEar", "X.ear", "-clientType", "application", "-ri", "pkg.Main", "-main", "pkg.Main", p);
		fails("", "-createEar", "X.ear", "-clientType", "application", p);
		// A folder without client-side is refused with project_dir_bad.
		fails(Messages.getString("ClientInstantiateModelTask.project_dir_bad"), "-createEar", "X.ear", "-clientType",
				"application", "-main", "pkg.Main", tmp.newFolder("empty").getPath());
		// pkg.Other has no class file under client-side, so invalid_main is expected.
		fails(Messages.getString("ClientInstantiateModelTask.invalid_main"), "-createEar", "X.ear", "-clientType",
				"application", "-main", "pkg.Other", p);
	}
}
