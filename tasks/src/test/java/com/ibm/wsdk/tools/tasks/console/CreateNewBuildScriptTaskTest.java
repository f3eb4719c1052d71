/*
 * Runs CreateNewBuildScriptTask on a project whose folder name holds a space. The test checks that
 * sources in wsdl2java_output move to the project root and that compile_classes.txt lists each
 * source as a quoted canonical path. It then runs the generated compile_new.sh with sh and expects
 * it to compile MyPkg/Use.java. The server home system property is set before execute runs.
 */
package com.ibm.wsdk.tools.tasks.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateNewBuildScriptTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void writesAScriptThatCompilesTheProject() throws Exception {
		// The property is set for the whole JVM and never cleared, so later tests in the same run
		// see it too.
		System.setProperty("wsdk.app.server.home", new File("../stubs/base_v61_stub").getCanonicalPath());
		// a project path with a space stays one path for javac
		File project = tmp.newFolder("P Q");
		// generated code needs the server's jars; a folder name keeps its case
		write(new File(project, "wsdl2java_output/foo/FooLocator.java"),
				"package foo; public class FooLocator extends org.apache.axis.client.Service {}");
		File use = write(new File(project, "MyPkg/Use.java"), "package MyPkg; class Use { foo.FooLocator l; }");
		// The working directory is the folder that holds the project folder, and the project name
		// is that folder's name, space included.
		KeyToolsDataModel model = new KeyToolsDataModel(0);
		model.getJavaEntity().setWorkingDirectory(tmp.getRoot().getPath());
		model.getJavaEntity().setProjectName("P Q");

		new CreateNewBuildScriptTask(model).execute();

		File locator = new File(project, "foo/FooLocator.java").getCanonicalFile();
		assertTrue(!new File(project, "wsdl2java_output").exists() && locator.isFile());
		// Each path is wrapped in double quotes so that the space in "P Q" does not split it.
		List listed = Files.readAllLines(new File(project, "compile_classes.txt").toPath());
		assertEquals(2, listed.size());
		assertTrue(listed.containsAll(Arrays.asList('"' + locator.getPath() + '"', '"' + use.getCanonicalPath() + '"')));
		// Needs sh on the PATH; inheritIO sends the compiler's output to the test's console.
		Process p = new ProcessBuilder("sh", "compile_new.sh").directory(project).inheritIO().start();
		assertEquals(0, p.waitFor());
		assertTrue(new File(project, "MyPkg/Use.class").isFile());
	}
}
