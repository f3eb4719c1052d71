/*
 * Stand-in for the UDDI version 2 registry that the application server hosts: the served jUDDI
 * registry runs in-process on an in-memory Derby database (see juddi.properties), behind a small
 * SOAP-over-HTTP front end on the loopback address. Inquiry and publish over http, publish over
 * https (key store registry.jks beside this class). Arguments: [http port] [https port],
 * 9080 and 9443 by default.
 */
package com.ibm.wsdk.stubs.uddi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.juddi.datatype.RegistryObject;
import org.apache.juddi.datatype.response.DispositionReport;
import org.apache.juddi.error.FatalErrorException;
import org.apache.juddi.error.RegistryException;
import org.apache.juddi.handler.HandlerMaker;
import org.apache.juddi.registry.local.InquiryService;
import org.apache.juddi.registry.local.PublishService;
import org.apache.juddi.registry.local.Registry;
import org.apache.juddi.util.Config;
import org.apache.juddi.util.jdbc.ConnectionManager;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class UDDIRegistry implements HttpHandler {

	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final char[] KEY_STORE_PASSWORD = "uddiregistry".toCharArray();

	private final boolean publish;

	UDDIRegistry(boolean publish) {
		this.publish = publish;
	}

	public static void main(String[] args) throws Exception {
		int httpPort = (args.length > 0) ? Integer.parseInt(args[0]) : 9080;
		int httpsPort = (args.length > 1) ? Integer.parseInt(args[1]) : 9443;

		System.setProperty("derby.stream.error.field", "java.lang.System.err"); // no derby.log file
		Registry.getRegistry();
		// jUDDI only logs a failed database set-up: this query fails instead. It also adds the
		// commands' default publisher (any password is accepted for a known publisher).
		Connection c = ConnectionManager.acquireConnection();
		try {
			PreparedStatement q = c.prepareStatement("SELECT COUNT(*) FROM PUBLISHER WHERE PUBLISHER_ID = ?");
			q.setString(1, "admin");
			ResultSet rs = q.executeQuery();
			rs.next();
			if (rs.getInt(1) == 0) {
				PreparedStatement ins = c.prepareStatement("INSERT INTO PUBLISHER (PUBLISHER_ID,PUBLISHER_NAME,"
						+ "EMAIL_ADDRESS,IS_ENABLED,IS_ADMIN,MAX_BUSINESSES,MAX_SERVICES_PER_BUSINESS,"
						+ "MAX_BINDINGS_PER_SERVICE,MAX_TMODELS) VALUES (?,?,?,?,?,?,?,?,?)");
				Object[] values = { "admin", "Administrator", "admin@localhost", "true", "true",
						new Integer(100), new Integer(100), new Integer(100), new Integer(100) };
				for (int i = 0; i < values.length; i++)
					ins.setObject(i + 1, values[i]);
				ins.executeUpdate();
			}
		} finally {
			c.close();
		}

		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/uddisoap/inquiryapi", new UDDIRegistry(false));
		http.createContext("/uddisoap/publishapi", new UDDIRegistry(true));
		http.start();

		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(UDDIRegistry.class.getResourceAsStream("registry.jks"), KEY_STORE_PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/uddisoap/publishapi", new UDDIRegistry(true));
		https.start();

		System.out.println("UDDI registry: http://localhost:" + httpPort + "/uddisoap/inquiryapi, http://localhost:"
				+ httpPort + "/uddisoap/publishapi, https://localhost:" + httpsPort + "/uddisoap/publishapi");
	}

	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String generic = "2.0";
		Document response;
		try {
			DocumentBuilder builder = builder();
			Element body = (Element) builder.parse(exchange.getRequestBody()).getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
			Element request = firstElement(body);
			upperCaseKeys(request);
			String operation = request.getLocalName();
			generic = request.getAttribute("generic");
			if (publish)
				new PublishService().validateRequest(operation, generic, request);
			else
				new InquiryService().validateRequest(operation, generic, request);
			RegistryObject result = Registry.getRegistry().execute(HandlerMaker.getInstance().lookup(operation).unmarshal(request));
			response = envelope(builder);
			HandlerMaker.getInstance().lookup(result.getClass().getName()).marshal(result, body(response));
		} catch (Exception e) {
			// a SOAP fault whose detail holds the registry's dispositionReport
			RegistryException re = (e instanceof RegistryException) ? (RegistryException) e : new FatalErrorException(e.toString());
			DispositionReport report = re.getDispositionReport();
			if (report == null)
				report = new FatalErrorException(String.valueOf(re.getMessage())).getDispositionReport();
			report.setGeneric(generic);
			report.setOperator(Config.getOperator());
			status = 500;
			try {
				response = envelope(builder());
			} catch (Exception pe) {
				throw new IOException(pe);
			}
			Element fault = child(body(response), SOAP_ENV, "soapenv:Fault");
			String code = (re.getFaultCode() != null) ? re.getFaultCode() : "Server";
			child(fault, null, "faultcode").setTextContent("soapenv:" + code);
			child(fault, null, "faultstring").setTextContent(String.valueOf(re.getFaultString() != null ? re.getFaultString() : re.getMessage()));
			HandlerMaker.getInstance().lookup("dispositionReport").marshal(report, child(fault, null, "detail"));
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(bytes));
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.size());
		OutputStream out = exchange.getResponseBody();
		out.write(bytes.toByteArray());
		out.close();
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	private static Document envelope(DocumentBuilder builder) {
		Document doc = builder.newDocument();
		Element env = doc.createElementNS(SOAP_ENV, "soapenv:Envelope");
		env.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:soapenv", SOAP_ENV);
		doc.appendChild(env);
		child(env, SOAP_ENV, "soapenv:Body");
		return doc;
	}

	private static Element body(Document doc) {
		return firstElement(doc.getDocumentElement());
	}

	private static Element child(Element parent, String ns, String name) {
		Element e = parent.getOwnerDocument().createElementNS(ns, name);
		parent.appendChild(e);
		return e;
	}

	private static Element firstElement(Node parent) {
		Node n = parent.getFirstChild();
		while ((n != null) && (n.getNodeType() != Node.ELEMENT_NODE))
			n = n.getNextSibling();
		return (Element) n;
	}

	/**
	 * jUDDI compares keys with case, UDDI keys are case-insensitive: every key attribute and key
	 * element goes upper-case, with a lower-case "uuid:" prefix as jUDDI makes them.
	 */
	private static void upperCaseKeys(Element e) {
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (isKey(a.getLocalName()))
				a.setValue(upperCaseKey(a.getValue()));
		}
		if (isKey(e.getLocalName()))
			e.setTextContent(upperCaseKey(e.getTextContent()));
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				upperCaseKeys((Element) n);
	}

	private static boolean isKey(String name) {
		return "businessKey".equals(name) || "serviceKey".equals(name) || "bindingKey".equals(name)
				|| "tModelKey".equals(name);
	}

	private static String upperCaseKey(String key) {
		String upper = key.trim().toUpperCase();
		return upper.startsWith("UUID:") ? "uuid:" + upper.substring(5) : upper;
	}
}
