/*
 * Checks DelegateClass.main against a jar it has to find through a classpath file and the
 * WSDK_HOME system property. setUp builds that jar and the file. run points wsdk.app.server.home
 * at a folder, captures standard output and calls main with the classpath file, a class name and
 * the arguments "-v" and "x". Hello reports that it ran by storing its arguments in the hello.args
 * system property. System properties are shared by the whole JVM, so each test clears hello.args
 * first.
 */
package com.ibm.wsdk.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DelegateClassTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	private File classpathFile;

	/** A jar under WSDK_HOME/tools holding Hello (public static main) and NoMain, and its classpath file. */
	@Before
	public void setUp() throws Exception {
		// This is the server home that the passing tests use; eachCheckPrintsItsMessageAndStops
		// expects the temp root and a missing folder to be turned away.
		home = tmp.newFolder("was_base_v61_stub");
		File src = tmp.newFolder("src");
		File hello = new File(src, "Hello.java");
		Files.writeString(hello.toPath(), "public class Hello { public static void main(String[] a) {"
				+ " System.setProperty(\"hello.args\", String.join(\",\", a)); } }");
		File noMain = new File(src, "NoMain.java");
		Files.writeString(noMain.toPath(), "public class NoMain { }");
		// With no -d option, javac writes Hello.class and NoMain.class next to their sources,
		// which is where the jar loop reads them; 0 is the compiler's success code.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, hello.getPath(), noMain.getPath()));
		File tools = tmp.newFolder("wsdk", "tools");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(tools, "hello.jar")));
		for (String name : new String[] { "Hello.class", "NoMain.class" }) {
			jar.putNextEntry(new JarEntry(name));
			jar.write(Files.readAllBytes(new File(src, name).toPath()));
		}
		jar.close();
		classpathFile = tmp.newFile("cp.txt");
		// WSDK_HOME is set to tmp/wsdk, the parent of tools, so the tests expect this line to
		// resolve to tmp/wsdk/tools/hello.jar.
		Files.writeString(classpathFile.toPath(), "wsdkhome:tools:jar:hello.jar\n");
		System.setProperty("WSDK_HOME", tools.getParent());
	}

	private String run(String serverHome, String mainClass) {
		System.setProperty("wsdk.app.server.home", serverHome);
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush pushes every println into the buffer. The finally block restores the real
		// stream even when main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			DelegateClass.main(new String[] { classpathFile.getPath(), mainClass, "-v", "x" });
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void runsTheMainClassFromTheListedJarWithTheRemainingArguments() {
		System.clearProperty("hello.args");
		// Empty output means no check printed a message; the property then shows that Hello got
		// only the arguments after the class name.
		assertEquals("", run(home.getPath(), "Hello"));
		assertEquals("-v,x", System.getProperty("hello.args"));
	}

	private static void jar(File jar, File dir, String... names) throws Exception {
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (String name : names) {
			out.putNextEntry(new JarEntry(name));
			out.write(Files.readAllBytes(new File(dir, name).toPath()));
		}
		out.close();
	}

	@Test
	public void takesTheNewestVersionOfAPlugin() throws Exception {
		File plugins = tmp.newFolder("wsdk", "plugins"), classes = new File(tmp.getRoot(), "src");
		// Version 9 holds only NoMain and version 10 holds Hello, so Hello loads only if 10.0.0
		// ranks above 9.0.0 by number, since a text comparison puts "9" after "10".
		jar(new File(plugins, "org.foo_9.0.0.jar"), classes, "NoMain.class");
		jar(new File(plugins, "org.foo_10.0.0.jar"), classes, "Hello.class");
		Files.writeString(classpathFile.toPath(), "wsdkhome:plugins:plugin:org.foo\n");
		System.clearProperty("hello.args");
		assertEquals("", run(home.getPath(), "Hello"));
		assertEquals("-v,x", System.getProperty("hello.args"));
	}

	@Test(timeout = 60000)
	public void loadsAClassThatFillsTheReadBuffer() throws Exception {
		File src = tmp.newFolder("big"), big = new File(src, "Big.java"), compiled = new File(src, "Big.class");
		// The first compile gives some length L, and pad grows by 65000 - L. Each extra ASCII 'x'
		// in the constant adds one byte to the class, so the second compile lands on exactly 65000
		// (for example, L = 60400 gives pad 64600).
		int pad = 60000;
		for (int i = 0; i < 2; i++) {
			Files.writeString(big.toPath(), "public class Big { static final String PAD = \"" + "x".repeat(pad) + "\";"
					+ " public static void main(String[] a) { System.setProperty(\"hello.args\", \"big\"); } }");
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, big.getPath()));
			pad += 65000 - (int) compiled.length();
		}
		assertEquals(65000, compiled.length());
		jar(new File(tmp.getRoot(), "wsdk/tools/big.jar"), src, "Big.class");
		Files.writeString(classpathFile.toPath(), "wsdkhome:tools:jar:big.jar\n");
		System.clearProperty("hello.args");
		assertEquals("", run(home.getPath(), "Big"));
		assertEquals("big", System.getProperty("hello.args"));
	}

	@Test
	public void eachCheckPrintsItsMessageAndStops() {
		System.clearProperty("hello.args");
		assertTrue(run(tmp.getRoot().getPath(), "Hello").contains(tmp.getRoot().getPath()));
		assertTrue(run(new File(tmp.getRoot(), "gone_base_v6_stub").getPath(), "Hello").contains("gone_base_v6_stub"));
		assertTrue(run(home.getPath(), "NotThere").contains("NotThere"));
		assertTrue(run(home.getPath(), "NoMain").contains("NoMain"));
		assertEquals(null, System.getProperty("hello.args"));
	}
}
