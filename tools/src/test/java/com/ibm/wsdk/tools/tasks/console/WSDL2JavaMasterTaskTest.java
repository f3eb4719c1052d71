/*
 * Runs WSDL2JavaMasterTask on a small RPC/literal calculator WSDL written into a JUnit temporary
 * folder and checks which Java and descriptor files it generates. The model helper builds a
 * KeyToolsDataModel of a given type whose working directory is the temp root and whose project is
 * calc. The tests expect type 0 to write sources under calc/calc and type 1 under
 * calc/wsdl2java_output/calc. A failed run shows up through getException rather than as a thrown
 * exception. The client-role test checks the generated EJB descriptor for the configured name and
 * the WSDL path.
 */
package com.ibm.wsdk.tools.tasks.console;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.etools.environment.common.ConsoleEnvironment;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSDL2JavaMasterTaskTest {

	/**
	 * One rpc-style SOAP service, CalcService, with port Calc on binding CalcBinding and an int
	 * add operation in namespace urn:calc; the expected generated file names below use these
	 * names.
	 */
	public static final String WSDL = "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
		+ " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:calc' targetNamespace='urn:calc'>"
		+ "<message name='addRequest'><part name='a' type='xsd:int'/></message>"
		+ "<message name='addResponse'><part name='r' type='xsd:int'/></message>"
		+ "<portType name='Calc'><operation name='add'><input message='tns:addRequest'/><output message='tns:addResponse'/></operation></portType>"
		+ "<binding name='CalcBinding' type='tns:Calc'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/>"
		+ "<operation name='add'><soap:operation soapAction=''/><input><soap:body use='literal' namespace='urn:calc'/></input>"
		+ "<output><soap:body use='literal' namespace='urn:calc'/></output></operation></binding>"
		+ "<service name='CalcService'><port name='Calc' binding='tns:CalcBinding'>"
		+ "<soap:address location='http://localhost:9080/calc/services/Calc'/></port></service></definitions>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every call writes the WSDL to the same calc.wsdl in the temp root, overwriting the previous
	 * one, and points the model's WSDL output path at it.
	 */
	private KeyToolsDataModel model(int type, String wsdl) throws Exception {
		KeyToolsDataModel model = new KeyToolsDataModel(type);
		JavaEntity je = model.getJavaEntity();
		je.setWorkingDirectory(tmp.getRoot().getPath());
		je.setProjectName("calc");
		File file = new File(tmp.getRoot(), "calc.wsdl");
		Files.write(file.toPath(), wsdl.getBytes("UTF-8"));
		je.getWSDL().setOutput(file.getPath());
		return model;
	}

	@Test
	public void serverRole() throws Exception {
		WSDL2JavaMasterTask task = new WSDL2JavaMasterTask(model(0, WSDL), new ConsoleEnvironment(), false);
		task.run();
		assertNull(task.getException());
		assertTrue(new File(tmp.getRoot(), "calc/calc/CalcBindingSkeleton.java").isFile());
		assertTrue(new File(tmp.getRoot(), "calc/calc/CalcBindingImpl.java").isFile());

		// Type 1 on the same folder places the implementation under wsdl2java_output instead.
		task = new WSDL2JavaMasterTask(model(1, WSDL), new ConsoleEnvironment(), false);
		task.run();
		assertTrue(new File(tmp.getRoot(), "calc/wsdl2java_output/calc/CalcBindingImpl.java").isFile());

		// Truncated WSDL: run does not throw, and the failure is instead recorded and exposed with
		// a message.
		task = new WSDL2JavaMasterTask(model(0, "<definitions"), new ConsoleEnvironment(), false);
		task.run();
		assertNotNull(task.getException().getMessage());
	}

	@Test
	public void clientRoleNamesTheClientEJB() throws Exception {
		KeyToolsDataModel model = model(1, WSDL);
		model.getJavaEntity().setClientType("ejb");
		model.getJavaEntity().setClientEJBName("CalcClientEJB");
		// Here the third constructor argument is true, unlike serverRole, and the output is
		// expected under calc/client-side.
		new WSDL2JavaMasterTask(model, new ConsoleEnvironment(), true).run();
		File clientSide = new File(tmp.getRoot(), "calc/client-side");
		assertTrue(new File(clientSide, "calc/CalcServiceLocator.java").isFile());
		String ejbJar = new String(Files.readAllBytes(new File(clientSide, "META-INF/ejb-jar.xml").toPath()), "UTF-8");
		assertTrue(ejbJar.contains("<ejb-name>CalcClientEJB</ejb-name>"));
		// The descriptor refers to the WSDL by its file name under META-INF/wsdl.
		assertTrue(ejbJar.contains("<wsdl-file>META-INF/wsdl/calc.wsdl</wsdl-file>"));
	}
}
