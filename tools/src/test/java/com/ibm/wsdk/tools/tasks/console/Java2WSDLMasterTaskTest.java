/*
 * Runs Java2WSDLMasterTask on models made by model(). Each names the interface demo.calc.Calc and
 * the implementation CalcImpl in the project calc under the temp root. The task stores the path of
 * the WSDL it writes in the entity's WSDL, and the tests read that file back. A failed generation
 * is thrown as WSDKException, not returned.
 */
package com.ibm.wsdk.tools.tasks.console;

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

public class Java2WSDLMasterTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private KeyToolsDataModel model(int type, String folder) {
		KeyToolsDataModel model = new KeyToolsDataModel(type);
		JavaEntity je = model.getJavaEntity();
		je.setWorkingDirectory(tmp.getRoot().getPath());
		je.setProjectName("calc");
		// The task writes its WSDL under this folder, which is WEB-INF for a bean model and
		// META-INF for an EJB model.
		new File(tmp.getRoot(), "calc/" + folder).mkdirs();
		je.getSEInterface().setPackageName("demo.calc");
		je.getSEInterface().setName("Calc");
		je.setPackageName("demo.calc");
		je.setImplName("CalcImpl");
		je.getWSDL().setHost("localhost:9080");
		je.getWSDL().setContextRoot("calc");
		je.getWSDL().setServicePortName("Calc");
		je.getWSDL().setStyle("wrapped");
		return model;
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}

	@Test
	public void writesTheWSDLOfABean() throws Exception {
		KeyToolsDataModel model = model(0, "WEB-INF");
		new Java2WSDLMasterTask(model, new ConsoleEnvironment()).run();
		String wsdl = model.getJavaEntity().getWSDL().getOutput();
		// The WSDL goes to <project>/WEB-INF/wsdl/<impl name>.wsdl, and the address uses the host,
		// the context root and the port name.
		assertEquals(new File(tmp.getRoot(), "calc/WEB-INF/wsdl/CalcImpl.wsdl").getPath(), wsdl);
		assertTrue(read(wsdl).contains("location=\"http://localhost:9080/calc/services/Calc\""));
		assertTrue(read(wsdl).contains("style=\"document\""));
	}

	@Test
	public void splitMappingEJBAndMissingClass() throws Exception {
		KeyToolsDataModel model = model(0, "WEB-INF");
		model.getJavaEntity().getWSDL().setSplit("TRUE");
		model.getJavaEntity().setPkgToNSMappings(new String[] {"demo.calc=urn:calc"});
		new Java2WSDLMasterTask(model, new ConsoleEnvironment()).run();
		String impl = read(model.getJavaEntity().getWSDL().getOutput());
		assertTrue(impl.contains("targetNamespace=\"http://impl.calc.demo\""));
		assertTrue(impl.contains("location=\"CalcImpl_interface.wsdl\""));
		assertTrue(read(tmp.getRoot() + "/calc/WEB-INF/wsdl/CalcImpl_interface.wsdl").contains("targetNamespace=\"urn:calc\""));

		model = model(1, "META-INF");
		model.getJavaEntity().setRemoteName("demo.calc.Calc");
		model.getJavaEntity().setEJBClass("demo.calc.CalcImpl");
		new Java2WSDLMasterTask(model, new ConsoleEnvironment()).run();
		// An EJB model names its WSDL after the simple name of the remote interface, in
		// META-INF/wsdl.
		assertTrue(new File(tmp.getRoot(), "calc/META-INF/wsdl/Calc.wsdl").isFile());

		model = model(0, "WEB-INF");
		model.getJavaEntity().setImplName("Missing");
		model.getJavaEntity().getSEInterface().setName("Missing");
		// A class that cannot be found must throw the generation-failure message; fail() catches a
		// run that returns normally.
		try {
			new Java2WSDLMasterTask(model, new ConsoleEnvironment()).run();
			fail();
		} catch (WSDKException e) {
			assertEquals(Messages.getString("WSDL2JavaMasterTask.wsdl_generation_failure"), e.getMessage());
		}
	}
}
