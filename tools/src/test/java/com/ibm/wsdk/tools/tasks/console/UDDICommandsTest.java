/*
 * Drives the UDDIPublish and UDDIUnpublish console commands end to end. A registry is started once
 * on two free ports. Each test calls a command's main with its output captured, then checks both
 * the printed messages and what the shared inquiry proxy reads back from the registry. The
 * registry and its data outlive each test and JUnit fixes no test order, so every test uses its
 * own business names (Acme1, Acme2, X6 and so on) to keep counts of businesses and tModels exact.
 * Expected text is built from the same Messages keys, and any test that changes
 * wsdk.app.server.home must restore it.
 */
package com.ibm.wsdk.tools.tasks.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.uddi4j.client.UDDIProxy;
import org.uddi4j.datatype.Name;
import org.uddi4j.datatype.binding.BindingTemplate;
import org.uddi4j.datatype.business.BusinessEntity;
import org.uddi4j.datatype.service.BusinessService;
import org.uddi4j.datatype.tmodel.TModel;
import org.uddi4j.response.BusinessInfo;
import org.uddi4j.util.FindQualifier;
import org.uddi4j.util.FindQualifiers;

import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.stubs.uddi.UDDIRegistry;

/** UDDIPublish and UDDIUnpublish through main against the registry stand-in on free ports. */
public class UDDICommandsTest {

	private static String inquiryUrl;
	private static String publishUrl;
	/**
	 * Inquiry-only client, pointed at the registry in startRegistry, through which tests read back
	 * what the commands saved without going through the commands themselves.
	 */
	private static UDDIProxy registry = new UDDIProxy();

	@BeforeClass
	public static void startRegistry() throws Exception {
		// freePort opens and closes a socket on port 0, so each port is one the OS just reported
		// free; they are passed to the registry as strings, HTTP first then HTTPS, matching the
		// schemes of the URLs built below.
		int http = freePort(), https = freePort();
		UDDIRegistry.main(new String[] { "" + http, "" + https });
		inquiryUrl = "http://localhost:" + http + "/uddisoap/inquiryapi";
		publishUrl = "https://localhost:" + https + "/uddisoap/publishapi";
		registry.setInquiryURL(inquiryUrl);
		// The commands depend on this property: mistakesPrintTheirMessageAndPublishNothing expects
		// distinct errors when it is unset or set to ".", so it is set here before any test runs.
		System.setProperty("wsdk.app.server.home", "../stubs/base_v61_stub");
	}

	@Test
	public void publishBusiness() throws Exception {
		String out = cmd(true, "-business", "-businessName", "Acme1", "-businessDescription", "Parts");
		// The exact-name lookup returns only the entity just created, so index 0 is its key, which
		// the success message must echo.
		String key = business("Acme1", 0).getBusinessKey();
		assertTrue(out, out.contains(msg("UDDIPublish.publish_success")) && out.contains(msg("UDDIPublish.business_created", key)));
		assertEquals("Parts", entity(key).getDefaultDescriptionString());
		// Publishing a second business under an existing name is not refused: a new entity is
		// created, giving two of that name.
		cmd(true, "-business", "-businessName", "Acme1");
		assertEquals(2, businesses("Acme1").size());
	}

	@Test
	public void publishService() throws Exception {
		cmd(true, "-business", "-businessName", "Acme2");
		String[] service = { "-service", "-serviceName", "Stock2", "-businessName", "Acme2", "-wsdlLocation",
				"http://localhost/Stock.wsdl", "-accessPoint", "http://localhost:9080/Stock/services/Stock" };
		String out = cmd(true, service);
		// Acme2 has one business with one service at this point, so index 0 is the new service
		// both times.
		BusinessService saved = service(business("Acme2", 0), 0);
		BindingTemplate binding = saved.getBindingTemplates().get(0);
		// The tModel is reached through the binding's first tModel instance rather than by name,
		// which shows the binding refers to the tModel the command made.
		String tModelKey = binding.getTModelInstanceDetails().get(0).getTModelKey();
		TModel tModel = (TModel) registry.get_tModelDetail(tModelKey).getTModelVector().get(0);
		// The tModel name is the service name followed by " tModel", e.g. Stock2 gives "Stock2
		// tModel"; the find_tModel calls below depend on that.
		assertEquals("Stock2 tModel", tModel.getNameString());
		assertEquals("wsdlSpec", tModel.getCategoryBag().get(0).getKeyValue());
		assertEquals("http://localhost:9080/Stock/services/Stock", binding.getAccessPoint().getText());
		assertTrue(out, out.contains(tModelKey) && out.contains(msg("UDDIPublish.service_created", saved.getServiceKey()))
				&& out.contains(msg("UDDIPublish.binding_created", binding.getBindingKey())));

		// two businesses of that name: their keys are listed and nothing is saved, unless -businessKey picks one
		cmd(true, "-business", "-businessName", "Acme2");
		// Same arguments as before, now with two Acme2 businesses and no -businessKey.
		out = cmd(true, service);
		assertTrue(out, out.contains(msg("UDDIPublish.business_found", 2, "Acme2")));
		// Still one Stock2 tModel, so the ambiguous run saved no new tModel either.
		assertEquals(1, registry.find_tModel("Stock2 tModel", null, 0).getTModelInfos().size());
		// The registry's order for the two businesses is not assumed; the one with no services is
		// the newer one, whose key must be listed.
		BusinessInfo second = business("Acme2", 0).getServiceInfos().size() == 0 ? business("Acme2", 0) : business("Acme2", 1);
		assertTrue(out, out.contains(msg("UDDIPublish.business_key", second.getBusinessKey())));
		// The key is lowercased to show the command matches a business key regardless of case.
		String[] withKey = { "-businessKey", second.getBusinessKey().toLowerCase() };
		// Appending -businessKey to the same arguments resolves the ambiguity and publishes the
		// service under the chosen business.
		cmd(true, concat(service, withKey));
		assertEquals("Stock2", entity(second.getBusinessKey()).getBusinessServices().get(0).getDefaultNameString());
	}

	@Test
	public void unpublishBusiness() throws Exception {
		cmd(true, "-business", "-businessName", "Acme4");
		cmd(true, "-business", "-businessName", "Acme4");
		// With two matches, unpublishing by name alone lists them and deletes neither, as the
		// count after the keyed run confirms.
		String out = cmd(false, "-business", "-businessName", "Acme4");
		assertTrue(out, out.contains(msg("UDDIPublish.business_found", 2, "Acme4")));
		String key = business("Acme4", 0).getBusinessKey().toLowerCase();
		// A lowercased key still selects exactly one of the two businesses.
		out = cmd(false, "-business", "-businessName", "Acme4", "-businessKey", key);
		assertTrue(out, out.contains(msg("UDDIUnpublish.business_deleted_2", "Acme4", key)));
		assertEquals(1, businesses("Acme4").size());
		// Once only one business of the name remains, the name alone is enough to delete it.
		cmd(false, "-business", "-businessName", "Acme4");
		assertEquals(0, businesses("Acme4").size());
	}

	@Test
	public void unpublishService() throws Exception {
		cmd(true, "-business", "-businessName", "Acme5");
		// Each service gets its own tModel named after the service, so the two can be checked
		// separately.
		for (String name : new String[] { "Keep5", "Drop5" })
			cmd(true, "-service", "-serviceName", name, "-businessName", "Acme5", "-wsdlLocation",
					"http://localhost/" + name + ".wsdl", "-accessPoint", "http://localhost/" + name);
		// The key is read before unpublishing, since afterwards this tModel can no longer be found
		// to compare with the message.
		String dropKey = registry.find_tModel("Drop5 tModel", null, 0).getTModelInfos().get(0).getTModelKey();
		// Without -removeTModels the Keep5 service is removed but its tModel stays.
		cmd(false, "-service", "-serviceName", "Keep5", "-businessName", "Acme5");
		String out = cmd(false, "-service", "-serviceName", "Drop5", "-businessName", "Acme5", "-removeTModels");
		assertTrue(out, out.contains(msg("UDDIUnpublish.TModel_deleted", dropKey)));
		// Both services are gone from the business, while only the run with -removeTModels deleted
		// its tModel.
		assertEquals(0, business("Acme5", 0).getServiceInfos().size());
		assertEquals(1, registry.find_tModel("Keep5 tModel", null, 0).getTModelInfos().size());
		assertEquals(0, registry.find_tModel("Drop5 tModel", null, 0).getTModelInfos().size());
	}

	@Test
	public void mistakesPrintTheirMessageAndPublishNothing() throws Exception {
		// The usage text is formatted with a script suffix: empty on Windows, ".sh" elsewhere.
		String sh = System.getProperty("os.name").toLowerCase().contains("windows") ? "" : ".sh";
		// No arguments at all prints the usage; run is used because cmd would add URL flags.
		assertTrue(run(true).contains(msg("UDDIPublish.usage", sh)));
		assertTrue(run(false, "-business", "-help").contains(msg("UDDIUnpublish.usage", sh)));
		// Each argument set pairs by index with the message in the next array: both -business and
		// -service, a flag with no value, an unknown flag, and a key given with -business.
		String[][] cases = { { "-business", "-service", "-businessName", "X6" }, { "-business", "-businessName" },
				{ "-business", "-businessName", "X6", "-bogus" }, { "-business", "-businessName", "X6", "-businessKey", "K" } };
		String[] messages = { msg("UDDIPublish.business_or_service"), msg("UDDIPublish.no_business_name"),
				msg("UDDIPublish.invalid_arg", "-bogus"), msg("UDDIPublish.not_valid_with_business", "-businessKey") };
		for (int i = 0; i < cases.length; i++) {
			String out = cmd(true, cases[i]);
			// A bad input prints its specific message wrapped in the bad_input text and followed
			// by the usage.
			assertTrue(out, out.contains(msg("UDDIPublish.bad_input", messages[i])) && out.contains(msg("UDDIPublish.usage", sh)));
		}
		assertTrue(cmd(false, "-business", "-service", "-businessName", "X6").contains(msg("UDDIUnpublish.business_or_service")));

		String[] publishX6 = { "-business", "-businessName", "X6" };
		// Clearing the property and then setting it to "." yields two distinct errors; it is
		// restored right after so the remaining steps and later tests publish normally.
		System.clearProperty("wsdk.app.server.home");
		assertTrue(cmd(true, publishX6).contains(msg("UDDIPublish.no_was_home")));
		System.setProperty("wsdk.app.server.home", ".");
		assertTrue(cmd(false, publishX6).contains(msg("UDDIPublish.no_client_key_file")));
		System.setProperty("wsdk.app.server.home", "../stubs/base_v61_stub");
		// Only -publishUrl is given, pointing at a port that was just freed and has no listener,
		// so the command reports a transport error instead of publishing.
		String out = run(true, concat(publishX6, new String[] { "-publishUrl", "http://localhost:" + freePort() + "/uddisoap/publishapi" }));
		assertTrue(out, out.contains(msg("UDDIPublish.transport_error", "Error opening socket")));
		// None of the failed runs left an X6 business behind.
		assertEquals(0, businesses("X6").size());
	}

	@Test
	public void propertiesFile() throws Exception {
		Properties props = new Properties();
		// Both registry URLs come from the file rather than from flags, so run is used below
		// instead of cmd.
		props.setProperty("wsdk.uddi.publish.url", publishUrl);
		props.setProperty("wsdk.uddi.inquiry.url", inquiryUrl);
		// One complete keyref group each for business entities (be) and business services (bs),
		// with name, value and tModel key under the same kw suffix.
		for (String[] ref : new String[][] { { "be", "Sector", "Parts" }, { "bs", "Kind", "Quotes" } }) {
			props.setProperty("wsdk.uddi.publish." + ref[0] + ".keyref.name.kw", ref[1]);
			props.setProperty("wsdk.uddi.publish." + ref[0] + ".keyref.value.kw", ref[2]);
			props.setProperty("wsdk.uddi.publish." + ref[0] + ".keyref.tmodelkey.kw", "uuid:A035A07C-F362-44DD-8F95-E2B134BF43B4");
		}
		// A group with only a name and no value or tModel key; the single-entry category bag
		// checked below shows it is not published.
		props.setProperty("wsdk.uddi.publish.be.keyref.name.half", "NoValue");
		File file = File.createTempFile("uddi", ".properties");
		// deleteOnExit removes the file when the JVM exits, since the test never deletes it
		// itself.
		file.deleteOnExit();
		FileOutputStream os = new FileOutputStream(file);
		props.store(os, null);
		os.close();

		// non-default URLs turn the default user and password into "?", which the registry refuses
		String out = run(true, "-business", "-businessName", "Acme7", "-uddiprops", file.getPath());
		assertTrue(out, out.contains(msg("UDDIPublish.using_publish_url", publishUrl)) && out.contains(msg("UDDIPublish.auth_uddi_error")));
		assertEquals(0, businesses("Acme7").size());

		// Same file plus -username admin, which the registry accepts, so Acme7 is saved this time.
		run(true, "-business", "-businessName", "Acme7", "-uddiprops", file.getPath(), "-username", "admin");
		BusinessEntity acme = entity(business("Acme7", 0).getBusinessKey());
		assertEquals(1, acme.getCategoryBag().size());
		// The value comes from the be group.
		assertEquals("Parts", acme.getCategoryBag().get(0).getKeyValue());
		run(true, "-service", "-serviceName", "Stock7", "-businessName", "Acme7", "-wsdlLocation", "http://localhost/S.wsdl",
				"-accessPoint", "http://localhost/S", "-uddiprops", file.getPath(), "-username", "admin");
		// The service's category comes from the bs group, so each group applies only to its own
		// kind of entry.
		assertEquals("Quotes", service(business("Acme7", 0), 0).getCategoryBag().get(0).getKeyValue());
	}

	/**
	 * Runs a command's main in-process and returns everything it printed; publish picks
	 * UDDIPublish over UDDIUnpublish.
	 */
	private static String run(boolean publish, String... args) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(buf, true));
		// System.out is already the buffer here, so stderr goes to the same buffer and error text
		// interleaves with normal output in order.
		System.setErr(System.out);
		try {
			if (publish)
				UDDIPublish.main(args);
			else
				UDDIUnpublish.main(args);
		} finally {
			// The real streams are restored even when main throws, so a failing command cannot
			// swallow later test output.
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	/** Runs with the test registry's URLs. */
	private static String cmd(boolean publish, String... args) {
		// The URL flags come before the caller's arguments.
		return run(publish, concat(new String[] { "-publishUrl", publishUrl, "-inquiryUrl", inquiryUrl }, args));
	}

	/**
	 * The exactNameMatch qualifier stops a search for "Acme1" from also returning longer names
	 * that begin with it, as UDDI name matching otherwise does by prefix; the raw Vector holds
	 * BusinessInfo entries in registry order.
	 */
	private static Vector businesses(String name) throws Exception {
		Vector names = new Vector();
		names.add(new Name(name));
		FindQualifiers exact = new FindQualifiers();
		exact.add(new FindQualifier("exactNameMatch"));
		return registry.find_business(names, null, null, null, null, exact, 0).getBusinessInfos().getBusinessInfoVector();
	}

	/**
	 * Throws if fewer than i + 1 businesses carry the name.
	 */
	private static BusinessInfo business(String name, int i) throws Exception {
		return (BusinessInfo) businesses(name).get(i);
	}

	private static BusinessEntity entity(String key) throws Exception {
		// A detail request for one key yields one entity, taken at index 0.
		return (BusinessEntity) registry.get_businessDetail(key).getBusinessEntityVector().get(0);
	}

	private static BusinessService service(BusinessInfo business, int i) throws Exception {
		// Uses the summary's i-th service key to fetch the full BusinessService with its bindings
		// and category bag.
		String key = business.getServiceInfos().get(i).getServiceKey();
		return (BusinessService) registry.get_serviceDetail(key).getBusinessServiceVector().get(0);
	}

	private static String msg(String key, Object... args) {
		// Formats with the same message bundle the commands print from, so expected and printed
		// text match exactly.
		return Messages.getFormattedString(key, args);
	}

	private static String[] concat(String[] a, String[] b) {
		// The result is a followed by b, e.g. URL flags then command arguments.
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick an unused port; the socket is closed so the port can be handed
		// to the registry or left without a listener.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
