package com.ibm.wsdk.buildtools;

import java.io.File;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and edits XML files (deployment descriptors, WSDL files) through a namespace-aware DOM.
 * A file that cannot be read as XML raises XMLParserException.
 */
public class XMLEditor {

	private Document document;

	public XMLEditor(String file) {
		document = parse(new File(file));
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * The value of the attribute on every element (namespace, local name) that has it.
	 */
	public static String[] getAttributes(String file, String ns, String element, String attribute) {
		NodeList nodes = parse(new File(file)).getElementsByTagNameNS(ns, element);
		Vector values = new Vector();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (e.hasAttribute(attribute))
				values.addElement(e.getAttribute(attribute));
		}
		String[] result = new String[values.size()];
		values.copyInto(result);
		return result;
	}

	/**
	 * One String[] per element (namespace, local name): its values of the attributes, in their
	 * order ("" for one it lacks).
	 */
	public static Vector getAttributeList(String file, String ns, String element, String[] attributes) {
		NodeList nodes = parse(new File(file)).getElementsByTagNameNS(ns, element);
		Vector list = new Vector();
		for (int i = 0; i < nodes.getLength(); i++) {
			String[] values = new String[attributes.length];
			for (int j = 0; j < attributes.length; j++)
				values[j] = ((Element) nodes.item(i)).getAttribute(attributes[j]);
			list.addElement(values);
		}
		return list;
	}

	/**
	 * The text of every element with this local name, in any namespace.
	 */
	public static String[] getData(String file, String element) {
		NodeList nodes = parse(new File(file)).getElementsByTagNameNS("*", element);
		String[] data = new String[nodes.getLength()];
		for (int i = 0; i < data.length; i++)
			data[i] = nodes.item(i).getTextContent().trim();
		return data;
	}

	/**
	 * For every parent element, sets the attribute of its child elements to value followed by the
	 * parent's own attribute, e.g. each port's address location to a prefix plus the port name.
	 */
	public static void modifyAttributeByParentAttribute(String file, String parentNs, String parent,
			String parentAttribute, String childNs, String child, String childAttribute, String value) {
		File f = new File(file);
		Document doc = parse(f);
		NodeList parents = doc.getElementsByTagNameNS(parentNs, parent);
		for (int i = 0; i < parents.getLength(); i++) {
			Element p = (Element) parents.item(i);
			NodeList children = p.getElementsByTagNameNS(childNs, child);
			for (int j = 0; j < children.getLength(); j++)
				((Element) children.item(j)).setAttribute(childAttribute, value + p.getAttribute(parentAttribute));
		}
		write(doc, f);
	}

	/**
	 * Writes outFile as the first document with the named elements (children of the root) of the
	 * other documents added beside its own.
	 */
	public static void mergeDocuments(String[] files, String element, String outFile) {
		mergeDocuments(files, element, outFile, false);
	}

	/**
	 * As above; with nested set the named elements are looked for at any depth (e.g. the session
	 * beans inside enterprise-beans) and added to the parent of the first document's own ones.
	 */
	public static void mergeDocuments(String[] files, String element, String outFile, boolean nested) {
		Document merged = parse(new File(files[0]));
		for (int i = 1; i < files.length; i++) {
			Element[] own = find(merged, element, nested);
			Node next = own.length > 0 ? own[own.length - 1].getNextSibling() : null;
			Element[] others = find(parse(new File(files[i])), element, nested);
			for (int j = 0; j < others.length; j++) {
				Node copy = merged.importNode(others[j], true);
				if (own.length > 0)
					own[0].getParentNode().insertBefore(copy, next);
				else
					parentFor(merged, others[j], nested).appendChild(copy);
			}
		}
		write(merged, new File(outFile));
	}

	private static Element[] find(Document doc, String element, boolean nested) {
		Vector found = new Vector();
		NodeList nodes = doc.getElementsByTagNameNS("*", element);
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nested || nodes.item(i).getParentNode() == doc.getDocumentElement())
				found.addElement(nodes.item(i));
		}
		Element[] result = new Element[found.size()];
		found.copyInto(result);
		return result;
	}

	// Where an element goes when the first document has none of its kind: the root, or (nested)
	// the first element named like the element's parent in its own document.
	private static Node parentFor(Document doc, Element other, boolean nested) {
		Node parent = other.getParentNode();
		if (nested && parent != other.getOwnerDocument().getDocumentElement()) {
			NodeList same = doc.getElementsByTagNameNS("*", parent.getLocalName());
			if (same.getLength() > 0)
				return same.item(0);
		}
		return doc.getDocumentElement();
	}

	private static Document parse(File file) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DTDs named by a document are not fetched: the tools run offline
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(file);
		} catch (Exception e) {
			throw new XMLParserException(file + ": " + e.getMessage(), e);
		}
	}

	private static void write(Document doc, File file) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new XMLParserException(file + ": " + e.getMessage(), e);
		}
	}
}
