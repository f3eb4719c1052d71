/*
 * Parses the client's ejb-jar.xml, puts the given name into the first ejb-name of the first
 * session element, and writes the whole document back over the same file. Subclasses change only
 * the folder, by overriding getClientDirectory. Any failure, from reading to writing, ends the run
 * as a WSDKException.
 */
package com.ibm.wsdk.tools.tasks.console;

import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sets the name of the session bean in the EJB client's deployment descriptor
 * (META-INF/ejb-jar.xml of the client-side folder that the client generation wrote).
 */
public class EditWSClientXMLTask {

	protected KeyToolsDataModel model;
	/**
	 * The name that is written into the descriptor; it is never validated here.
	 */
	private String ejbName;

	public EditWSClientXMLTask(KeyToolsDataModel model, String ejbName) {
		this.model = model;
		this.ejbName = ejbName;
	}

	/**
	 * The client-side folder: <working dir>/<project>/client-side.
	 */
	String getClientDirectory() {
		JavaEntity je = model.getJavaEntity();
		return je.getWorkingDirectory() + File.separator + je.getProjectName() + File.separator + "client-side";
	}

	public void execute() {
		// The folder comes from getClientDirectory, so a subclass such as
		// ClientEditWSClientXMLTask decides where the file is looked for.
		File ejbJar = new File(getClientDirectory() + File.separator + "META-INF" + File.separator + "ejb-jar.xml");
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ejbJar);
			// The factory is left at its defaults, so the lookup is by plain tag name; only the
			// first session element and its first ejb-name are changed. If either is missing, the
			// exception that follows is caught below.
			Element session = (Element) doc.getElementsByTagName("session").item(0);
			session.getElementsByTagName("ejb-name").item(0).setTextContent(ejbName);
			// Writing to the file that was parsed replaces its earlier contents.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(ejbJar));
		} catch (Exception e) {
			// The message carries the file and the cause's message.
			throw new WSDKException(Messages.getFormattedString("EditWSClientXMLTask.edit_error", new Object[] {ejbJar, e.getMessage()}));
		}
	}
}
