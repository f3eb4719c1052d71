/*
 * Runs the client tool's first stage end to end through ClientTool.main on an rpc/literal WSDL
 * with one service. It then compiles everything generated under client-side/calc with the JDK's
 * system compiler. The test passes when the application-client descriptor names the copied WSDL
 * and javac returns 0.
 */
package com.ibm.wsdk.tools.tasks.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatesACompilableApplicationClient() throws Exception {
		File wsdl = new File(tmp.getRoot(), "Calc.wsdl");
		Files.write(wsdl.toPath(), ("<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
			+ " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:calc' targetNamespace='urn:calc'>"
			+ "<message name='add'><part name='a' type='xsd:int'/></message>"
			+ "<portType name='Calc'><operation name='add'><input message='tns:add'/><output message='tns:add'/></operation></portType>"
			+ "<binding name='CalcBinding' type='tns:Calc'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
			+ "<operation name='add'><input><soap:body use='literal' namespace='urn:calc'/></input>"
			+ "<output><soap:body use='literal' namespace='urn:calc'/></output></operation></binding>"
			+ "<service name='CalcService'><port name='Calc' binding='tns:CalcBinding'>"
			+ "<soap:address location='http://localhost:9080/calc/services/Calc'/></port></service></definitions>").getBytes("UTF-8"));
		// The client-side folder of the project path given below, where both the descriptor and
		// the generated sources are expected.
		File clientSide = new File(tmp.getRoot(), "work/calc/client-side");

		ClientTool.main(new String[] {"-project", tmp.getRoot() + "/work/calc", "-clientType", "application", "-genMain", "CalcClient", wsdl.getPath()});

		String xml = new String(Files.readAllBytes(new File(clientSide, "META-INF/application-client.xml").toPath()), "UTF-8");
		assertTrue(xml.contains("<wsdl-file>META-INF/wsdl/Calc.wsdl</wsdl-file>"));
		Vector args = new Vector();
		args.add("-d");
		args.add(tmp.newFolder("classes").getPath());
		args.add("-cp");
		// Compiling against the test's own class path lets the types the generated code refers to
		// resolve as they do in this JVM.
		args.add(System.getProperty("java.class.path"));
		// File.listFiles returns null when the folder is absent, so absent output shows as a
		// NullPointerException in the loop rather than an assertion failure.
		File[] sources = new File(clientSide, "calc").listFiles();
		for (int i = 0; i < sources.length; i++)
			args.add(sources[i].getPath());
		// ToolProvider.getSystemJavaCompiler returns null on a runtime without a compiler; run
		// with null streams uses System.in, out and err, and returns 0 only on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, (String[]) args.toArray(new String[0])));
	}
}
