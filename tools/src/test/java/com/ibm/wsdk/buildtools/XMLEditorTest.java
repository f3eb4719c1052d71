/*
 * Tests XMLEditor's static merge and edit helpers on small documents written to a temporary
 * folder. Results are read back through getData, getAttributes and the parsed document.
 */
package com.ibm.wsdk.buildtools;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLEditorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String name, String xml) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return f.getPath();
	}

	/**
	 * The J2EE default namespace puts every element in a namespace, which is why names looks
	 * elements up with a namespace wildcard.
	 */
	private static String ejbJar(String sessions) {
		return "<ejb-jar xmlns='http://java.sun.com/xml/ns/j2ee'><enterprise-beans>" + sessions
				+ "</enterprise-beans><assembly-descriptor/></ejb-jar>";
	}

	@Test
	public void mergeAddsTheOtherDocumentsElementsBesideTheFirstOnes() throws Exception {
		String a = write("a.xml", ejbJar("<session><ejb-name>A</ejb-name></session><entity/>"));
		String b = write("b.xml", ejbJar("<session><ejb-name>B</ejb-name></session><session><ejb-name>C</ejb-name></session>"));
		String out = new File(tmp.getRoot(), "out.xml").getPath();
		// With the trailing true, b's two session elements go after a's session and before entity,
		// giving the order checked below. The merged result goes to out, not over a.
		XMLEditor.mergeDocuments(new String[] { a, b }, "session", out, true);
		// getData returns each ejb-name text in document order.
		assertArrayEquals(new String[] { "A", "B", "C" }, XMLEditor.getData(out, "ejb-name"));
		assertArrayEquals(new String[] { "session", "session", "session", "entity" }, names(out));

		String w1 = write("w1.xml", "<webservices><webservice-description>1</webservice-description><x/></webservices>");
		String w2 = write("w2.xml", "<webservices><webservice-description>2</webservice-description></webservices>");
		// The four-argument overload merges documents without a namespace, and it overwrites out
		// from the first merge.
		XMLEditor.mergeDocuments(new String[] { w1, w2 }, "webservice-description", out);
		assertArrayEquals(new String[] { "1", "2" }, XMLEditor.getData(out, "webservice-description"));
	}

	private static String[] names(String file) {
		// The input holds no whitespace, so the children are only the bean elements. getLocalName
		// gives their names only because XMLEditor parses with namespace awareness.
		org.w3c.dom.NodeList beans = new XMLEditor(file).getDocument().getElementsByTagNameNS("*", "enterprise-beans")
				.item(0).getChildNodes();
		String[] names = new String[beans.getLength()];
		for (int i = 0; i < names.length; i++)
			names[i] = beans.item(i).getLocalName();
		return names;
	}

	@Test
	public void modifySetsEachPortsAddressToThePrefixAndThePortName() throws Exception {
		String wsdl = write("s.wsdl", "<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' "
				+ "xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'><service name='S'>"
				+ "<port name='P1' binding='b'><soap:address location='old'/></port>"
				+ "<port name='P2' binding='b'><soap:address location='old'/></port></service></definitions>");
		XMLEditor.modifyAttributeByParentAttribute(wsdl, "http://schemas.xmlsoap.org/wsdl/", "port", "name",
				"http://schemas.xmlsoap.org/wsdl/soap/", "address", "location", "http://h:9080/app/services/");
		assertArrayEquals(new String[] { "http://h:9080/app/services/P1", "http://h:9080/app/services/P2" },
				XMLEditor.getAttributes(wsdl, "http://schemas.xmlsoap.org/wsdl/soap/", "address", "location"));
	}
}
