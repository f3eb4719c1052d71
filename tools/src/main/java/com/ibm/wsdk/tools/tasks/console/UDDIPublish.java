package com.ibm.wsdk.tools.tasks.console;

import com.ibm.jsse.IBMJSSEProvider;
import com.ibm.wsdk.resources.Messages;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Security;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.uddi4j.UDDIException;
import org.uddi4j.client.UDDIProxy;
import org.uddi4j.datatype.Name;
import org.uddi4j.datatype.OverviewDoc;
import org.uddi4j.datatype.binding.AccessPoint;
import org.uddi4j.datatype.binding.BindingTemplate;
import org.uddi4j.datatype.binding.BindingTemplates;
import org.uddi4j.datatype.binding.InstanceDetails;
import org.uddi4j.datatype.binding.TModelInstanceDetails;
import org.uddi4j.datatype.binding.TModelInstanceInfo;
import org.uddi4j.datatype.business.BusinessEntity;
import org.uddi4j.datatype.service.BusinessService;
import org.uddi4j.datatype.tmodel.TModel;
import org.uddi4j.response.AuthToken;
import org.uddi4j.response.BindingDetail;
import org.uddi4j.response.BusinessDetail;
import org.uddi4j.response.BusinessInfo;
import org.uddi4j.response.BusinessInfos;
import org.uddi4j.response.BusinessList;
import org.uddi4j.response.DispositionReport;
import org.uddi4j.response.ErrInfo;
import org.uddi4j.response.Result;
import org.uddi4j.response.ServiceDetail;
import org.uddi4j.response.TModelDetail;
import org.uddi4j.transport.TransportException;
import org.uddi4j.util.CategoryBag;
import org.uddi4j.util.FindQualifier;
import org.uddi4j.util.FindQualifiers;
import org.uddi4j.util.KeyedReference;

/**
 * This class contains all the methods needed to publish Web services to a UDDI
 * registry.
 *
 */
public class UDDIPublish {
	/**
	 * Separates multiple disposition-report results in getUDDIExceptionErrInfoText.
	 */
	private final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Record that credentials came from the command line, so a non-default URL in the properties
	 * file does not reset them.
	 */
	private boolean idChanged = false;
	private boolean pwChanged = false;

	private final String defaultID = "admin";
	private final String defaultPW = "adminpwd";
	private final String defaultInquiryURL = "http://localhost:9080/uddisoap/inquiryapi";
	private final String defaultPublishURLnonsecure = "http://localhost:9080/uddisoap/publishapi";
	private final String defaultPublishURLsecure = "https://localhost:9443/uddisoap/publishapi";

	private String inquiryURL = defaultInquiryURL; // needed by UDDI4J
	private String publishURLnonsecure = defaultPublishURLnonsecure;
	private String publishURLsecure = defaultPublishURLsecure;
	private String uddiUserID = defaultID; // UDDI registry userID
	private String uddiPassword = defaultPW; // password for UDDI registry

	/**
	 * No shown code assigns this field, so initialize takes the secure branch.
	 */
	private boolean WASSecurityOn = true; // WAS is configured is secure mode

	private String uddi4jLoggingEnabled = "false"; // ensure paranoid logging is off by default

	private String trustStoreDirPath; // trust & key files path from WebSphere install

	// key file filename for an HTTPS connection
	private final String trustStoreFilename = "DummyClientTrustFile.jks";
	// keystore password for key file
	private final String trustStorePassword = "WebAS";

	private String tModelKey; // provided by UDDI4j when tModel is created
	private String businessKey; // provided by registry on creation, or on query
	private String serviceKey; // provided by UDDI4j when service is created,
								// don't set
	private String bindingKey; // provided by UDDI4j when binding is created,
								// don't set

	private UDDIProxy proxy; // UDDI4J proxy object used make the API calls
	private AuthToken myAuthToken; // authorization token returned from
									// registry
	private String myAuthInfo; // authorization info returned as part of token

	/**
	 * Set from -business or -service in the first pass of parseArguments. It decides which options
	 * are valid and which category-bag prefixes are read.
	 */
	private boolean isBusiness = true;
	private String businessDescription;
	private String businessName; // needed for business creation
	private String serviceDescription;
	private String serviceName; // needed for service creation
	private String wsdlLocation; // needed for tModel creation
	private String accessPoint; // needed for binding creation
	@SuppressWarnings("unused")
	private String publishedBusinessKey; // provided by UDDI4J when business
											// created, don't set

	private String[] args;
	private PrintWriter pw;
	private StringWriter sw;

	private boolean showUsage;
	private String propsFilename;
	private String cmdLinePublishUrl;
	private String cmdLineInquiryUrl;
	private Properties uddiProps;

	/**
	 * Left null when the properties file yields no complete keyed reference; the business or
	 * service is then saved without categories.
	 */
	private CategoryBag publishCatBag; // build from KeyedReference values in
										// property

	private final String publishURLKey = "wsdk.uddi.publish.url";
	private final String inquiryURLKey = "wsdk.uddi.inquiry.url";

	private final String businessPropertyNamePrefix = "wsdk.uddi.publish.be.keyref.name.";
	private final String businessPropertyValuePrefix = "wsdk.uddi.publish.be.keyref.value.";
	private final String businessPropertyTModelPrefix = "wsdk.uddi.publish.be.keyref.tmodelkey.";

	private final String servicePropertyNamePrefix = "wsdk.uddi.publish.bs.keyref.name.";
	private final String servicePropertyValuePrefix = "wsdk.uddi.publish.bs.keyref.value.";
	private final String servicePropertyTModelPrefix = "wsdk.uddi.publish.bs.keyref.tmodelkey.";

	private final String[] possibleOptions = new String[] { "-business", "-service", "-businessName",
			"-businessDescription", "-businessKey", "-serviceName", "-serviceDescription", "-serviceKey",
			"-wsdlLocation", "-accessPoint", "-username", "-password", "-uddiprops", "-publishUrl", "-inquiryUrl" };

	/**
	 * A WSDKException from parsing shows the usage text; one from later steps prints only its
	 * message. Usage is shown before initialize, so -help never touches the registry or system
	 * properties.
	 */
	public static void main(String[] args) {

		UDDIPublish publisher = new UDDIPublish(args);
		try {
			publisher.parseArguments();
		} catch (WSDKException e) {
			publisher.writeUsageError(e.getMessage());
			return;
		}

		if (publisher.showUsage) {
			publisher.writeUsage();
			return;
		}

		try {
			publisher.initialize();
			publisher.execute();
			publisher.writeOutcomeDetails();
		} catch (WSDKException e) {
			Messages.printerr(e.getLocalizedMessage());
		}
		return;
	}

	/**
	 * Must run after parseArguments, since it reads the properties file name, URLs and credentials
	 * stored there. The properties file is read first so that its URLs, and any credentials it
	 * turns into "?", are in place before the basic-auth system properties and the proxy are set.
	 */
	private void initialize() {
		// Read property file, if it exists.
		if (propsFilename != null)
			processProps();

		if (WASSecurityOn) {
			// Set only when non-null; processProps may already have replaced the default with "?".
			if (uddiUserID != null)
				System.setProperty("http.basicAuthUserName", uddiUserID);

			if (uddiPassword != null)
				System.setProperty("http.basicAuthPassword", uddiPassword);

			String wasHome = System.getProperty("wsdk.app.server.home"); // get
																			// WebSphere
																			// Home
																			// Directory
			File homeDir = (wasHome == null) ? null : new File(wasHome);

			// The short-circuit means homeDir is only dereferenced when wasHome is not null.
			if ((wasHome == null) || (wasHome.equals("")) || (!homeDir.exists())) {
				throw new WSDKException(Messages.getString("UDDIPublish.no_was_home")); //$NON-NLS-1$
			} else {
				// For example, a home of "/opt/was" gives a trust file path of
				// "/opt/was/profiles/AppSrv01/etc/DummyClientTrustFile.jks" on a system with "/"
				// separators.
				trustStoreDirPath = wasHome + File.separatorChar + "profiles" + File.separatorChar + "AppSrv01"
						+ File.separatorChar + "etc" + File.separatorChar; //$NON-NLS-1$
				// construct key file path for file in default location from
				// WebSphere install
				String trustStorePath = trustStoreDirPath + trustStoreFilename;
				File trustStoreFile = new File(trustStorePath);

				if ((trustStorePath == null) || (trustStorePath.equals("")) || (!trustStoreFile.exists())) {
					throw new WSDKException(Messages.getString("UDDIPublish.no_client_key_file")); //$NON-NLS-1$
				} else {

					// Java system properties used for HTTPS connnection
					System.setProperty("javax.net.ssl.trustStore", trustStorePath);
					System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);

					System.setProperty("java.protocol.handler.pkgs", "com.ibm.net.ssl.internal.www.protocol");
					Security.addProvider(new IBMJSSEProvider());

					java.security.Security.setProperty("ssl.SocketFactory.provider",
							"com.ibm.jsse2.SSLSocketFactoryImpl");
					java.security.Security.setProperty("ssl.ServerSocketFactory.provider",
							"com.ibm.jsse2.SSLServerSocketFactoryImpl");
				}
			}
		}

		System.setProperty("org.uddi4j.logEnabled", uddi4jLoggingEnabled);

		sw = new StringWriter();
		pw = new PrintWriter(new BufferedWriter(sw));

		proxy = new UDDIProxy();
		try {
			// WSDK uses the proxy directly, rather than defining it
			// with system properties or external configuration files

			proxy.setInquiryURL(createURL(inquiryURL));

			// The secure URL goes through createURL, while the non-secure one is passed as a
			// String. Only the inquiry URL and the secure URL can raise MalformedURLException
			// here.
			if (WASSecurityOn)
				proxy.setPublishURL(createURL(publishURLsecure));
			else
				proxy.setPublishURL(publishURLnonsecure);

		} catch (MalformedURLException e) {
			// A bad inquiry URL and a bad publish URL give the same message.
			throw new WSDKException(Messages.getString("UDDIPublish.malformed_url"));
		}

	}

	/**
	 * Only stores the arguments; nothing is parsed until parseArguments.
	 */
	UDDIPublish(String[] args) {
		this.args = args;
	}

	@SuppressWarnings("unchecked")
	private void execute() {
		try {
			// Every save call below passes myAuthInfo, so the token must be obtained before
			// publishing.
			myAuthToken = proxy.get_authToken(uddiUserID, uddiPassword); // will
																			// only
																			// work
																			// if
																			// publishURL
																			// is
																			// set
																			// correctly.

			myAuthInfo = myAuthToken.getAuthInfoString();

		} catch (java.lang.NullPointerException e) {
			throw new WSDKException(Messages.getString("UDDIPublish.auth_error")); //$NON-NLS-1$
		} catch (org.uddi4j.UDDIException e) {
			throw new WSDKException(Messages.getString("UDDIPublish.auth_uddi_error") //$NON-NLS-1$
					+ getUDDIExceptionErrInfoText(e));
		} catch (org.uddi4j.transport.TransportException e) {
			e.printStackTrace();
			throw new WSDKException(
					Messages.getFormattedString("UDDIPublish.transport_error", new Object[] { e.getLocalizedMessage() })); //$NON-NLS-1$
		}

		if (isBusiness)
			publishBusiness(); // only save_business is needed
		else
			publishService(); // get businessKey, then save_tModel, save_service
								// & save_binding

	} // end execute()

	/**
	 * The empty business key passed to the constructor asks the registry to create a new entity
	 * rather than update one.
	 */
	@SuppressWarnings("unchecked")
	private void publishBusiness() {
		// create the new business entity (no businessKey, just businessName)
		BusinessEntity newBusiness = new BusinessEntity("", businessName); //$NON-NLS-1$

		if (businessDescription != null)
			newBusiness.setDefaultDescriptionString(businessDescription);

		if (publishCatBag != null) // set category bag built from properties
			newBusiness.setCategoryBag(publishCatBag);

		Vector businessVector = new Vector();
		businessVector.addElement(newBusiness);

		try {
			BusinessDetail businessDetail = proxy.save_business(myAuthInfo, businessVector);

			// print the returned business info
			Vector returnedBusinesses = businessDetail.getBusinessEntityVector();
			Enumeration returnedBusEnum = returnedBusinesses.elements();

			// save for next processing step
			BusinessEntity returnedBusiness = (BusinessEntity) returnedBusEnum.nextElement();
			publishedBusinessKey = returnedBusiness.getBusinessKey();

			println(Messages.getString("UDDIPublish.publish_success")); //$NON-NLS-1$
			println(Messages.getFormattedString("UDDIPublish.business_created", //$NON-NLS-1$
					new Object[] { returnedBusiness.getBusinessKey() }));
		} catch (org.uddi4j.UDDIException e) {
			throw new WSDKException(Messages.getString("UDDIPublish.business_uddi_error") //$NON-NLS-1$
					+ getUDDIExceptionErrInfoText(e));
		} catch (org.uddi4j.transport.TransportException e) {
			throw new WSDKException(
					Messages.getString("UDDIPublish.business_uddi_error") + e.getLocalizedMessage()); //$NON-NLS-1$
		}
	} // end publishBusiness

	/**
	 * Matches the name exactly. When several businesses share the name and -businessKey was given,
	 * the list is narrowed to entries whose key equals it, ignoring case. If none match, the full
	 * list is returned unchanged, so the caller reports every candidate.
	 */
	@SuppressWarnings("unchecked")
	private BusinessInfos locateBusiness() {
		BusinessInfos infos = null;
		Vector nameVector;
		BusinessList businessList;

		nameVector = new Vector();
		Name wantedName = new Name(businessName);
		nameVector.add(wantedName);

		FindQualifiers findQualifiers;

		// Set findQualifier, limit method to names guaranteed unique.
		findQualifiers = new FindQualifiers();
		FindQualifier findQualifier = new FindQualifier("exactNameMatch"); //$NON-NLS-1$
		findQualifiers.add(findQualifier);

		try {
			businessList = proxy.find_business(nameVector, null, null, null, null, findQualifiers, 0);

			infos = businessList.getBusinessInfos(); // get BusinessInfo vector
														// from BusinessList

			// Now check to see if more than one business was found (allowed if
			// exact match).
			// If so, find the specific one to which user wants to add the
			// service.
			if ((infos.size() > 1) && (businessKey != null)) {
				BusinessInfos uniqueInfos = new BusinessInfos();
				BusinessInfo nextInfo = null;
				for (int i = 0; i < infos.size(); i++) {
					nextInfo = infos.get(i);
					// The key comparison ignores case.
					if (nextInfo.getBusinessKey().equalsIgnoreCase(businessKey))
						uniqueInfos.add(nextInfo);
				}
				if (uniqueInfos.size() > 0)
					infos = uniqueInfos;

			}

		} catch (UDDIException e) {
			throw new WSDKException(
					Messages.getString("UDDIPublish.locate_uddi_error") + getUDDIExceptionErrInfoText(e)); //$NON-NLS-1$
		} catch (TransportException e) {
			throw new WSDKException(
					Messages.getString("UDDIPublish.locate_soap_error") + e.getLocalizedMessage()); //$NON-NLS-1$
		}
		return infos;
	} // end locateBusiness

	/**
	 * Needs businessKey from publishService. The empty service key asks the registry to assign a
	 * new key. The key it returns is stored for createBindingTemplate.
	 */
	@SuppressWarnings("unchecked")
	private void createBusinessService() {
		BusinessService newService = new BusinessService();
		newService.setDefaultNameString(serviceName, null);
		newService.setBusinessKey(businessKey);
		newService.setServiceKey(""); ////$NON-NLS-1$
		if (serviceDescription != null)
			newService.setDefaultDescriptionString(serviceDescription);

		// The binding template is saved separately, once the service key is
		// known, so the service starts with an empty template list
		Vector bindingTemplateVector = new Vector();

		BindingTemplates bindings = new BindingTemplates();
		bindings.setBindingTemplateVector(bindingTemplateVector);
		newService.setBindingTemplates(bindings);

		if (publishCatBag != null)
			newService.setCategoryBag(publishCatBag); // set category bag built
														// from properties

		Vector serviceVector = new Vector();
		serviceVector.addElement(newService);

		try {
			ServiceDetail serviceDetail = proxy.save_service(myAuthInfo, serviceVector);

			// Get the key of the returned new service definition
			Vector serviceInfos = serviceDetail.getBusinessServiceVector();
			Enumeration serviceEnum = serviceInfos.elements();

			BusinessService returnedService = (BusinessService) serviceEnum.nextElement();
			serviceKey = returnedService.getServiceKey(); // save for next
															// processing step

			println(Messages.getFormattedString("UDDIPublish.service_created", //$NON-NLS-1$
					new Object[] { returnedService.getServiceKey() }));
		} catch (UDDIException e) {
			throw new WSDKException(
					Messages.getString("UDDIPublish.service_uddi_error") + getUDDIExceptionErrInfoText(e)); //$NON-NLS-1$
		} catch (TransportException e) {
			throw new WSDKException(
					Messages.getString("UDDIPublish.service_soap_error") + e.getLocalizedMessage()); //$NON-NLS-1$
		}
	} // end createBusinessService

	/**
	 * The tModel name is derived from the service name, for example "Quote" gives "Quote tModel".
	 * The returned key is stored for createBindingTemplate, so this must run first.
	 */
	@SuppressWarnings("unchecked")
	private void createTModel() {
		TModel tModel = new TModel();
		tModel.setName(serviceName + " tModel"); //$NON-NLS-1$
		tModel.setTModelKey(""); //$NON-NLS-1$

		OverviewDoc overviewDoc = new OverviewDoc();
		overviewDoc.setOverviewURL(wsdlLocation);

		tModel.setOverviewDoc(overviewDoc);

		// Set the "uddi-org:types" classification to "wsdlSpec".
		KeyedReference keyRef = new KeyedReference("uddi-org:types", "wsdlSpec"); //$NON-NLS-1$
		keyRef.setTModelKey("UUID:C1ACF26D-9672-4404-9D70-39B756E62AB4"); // predefined
																			// wsdlSpec
																			// tModelKey
		Vector keyRefVector = new Vector();
		keyRefVector.addElement(keyRef);
		CategoryBag categoryBag = new CategoryBag();
		categoryBag.setKeyedReferenceVector(keyRefVector); // only the "wsdlSpec"
															// classification
		tModel.setCategoryBag(categoryBag);

		Vector tModelVector = new Vector();
		tModelVector.addElement(tModel);

		try {
			TModelDetail tModelDetail = proxy.save_tModel(myAuthInfo, tModelVector);
			Vector tModelInfos = tModelDetail.getTModelVector();
			Enumeration tModelEnum = tModelInfos.elements();
			TModel returnedTModel = (TModel) tModelEnum.nextElement();
			tModelKey = returnedTModel.getTModelKey(); // save for next
														// processing step

			println(Messages.getFormattedString("UDDIPublish.TModel_created", //$NON-NLS-1$
					new Object[] { businessName, businessKey, returnedTModel.getTModelKey() }));
		} catch (UDDIException e) {
			throw new WSDKException(Messages.getString("UDDIPublish.TModel_uddi_error") //$NON-NLS-1$
					+ getUDDIExceptionErrInfoText(e));
		} catch (TransportException e) {
			throw new WSDKException(Messages.getString("UDDIPublish.TModel_soap_error") //$NON-NLS-1$
					+ e.getLocalizedMessage());
		}
	} // end createTModel

	/**
	 * Needs serviceKey and tModelKey from the two earlier steps. The empty binding key asks the
	 * registry to assign one. The URL type is always "http", whatever scheme accessPoint uses.
	 */
	@SuppressWarnings("unchecked")
	private void createBindingTemplate() {

		BindingTemplate bindTemp = new BindingTemplate();
		bindTemp.setServiceKey(serviceKey);
		bindTemp.setBindingKey(""); ////$NON-NLS-1$

		AccessPoint ap = new AccessPoint();
		ap.setURLType("http"); //$NON-NLS-1$
		ap.setText(accessPoint);
		bindTemp.setAccessPoint(ap);

		OverviewDoc overviewDoc = new OverviewDoc();
		overviewDoc.setOverviewURL(wsdlLocation);

		InstanceDetails id = new InstanceDetails();
		id.setOverviewDoc(overviewDoc);

		TModelInstanceInfo tModelInfo = new TModelInstanceInfo(tModelKey);
		tModelInfo.setInstanceDetails(id);

		Vector tModelInfoVector = new Vector();
		tModelInfoVector.addElement(tModelInfo);

		TModelInstanceDetails tModelDetails = new TModelInstanceDetails();
		tModelDetails.setTModelInstanceInfoVector(tModelInfoVector);
		bindTemp.setTModelInstanceDetails(tModelDetails);

		Vector bindingTemplateVector = new Vector();
		bindingTemplateVector.addElement(bindTemp);

		try {
			BindingDetail returnedBind = proxy.save_binding(myAuthInfo, bindingTemplateVector);

			Vector returnedBindingTemplates = returnedBind.getBindingTemplateVector();
			Enumeration bindingTemplateEnum = returnedBindingTemplates.elements();
			BindingTemplate returnedBindingTemplate = (BindingTemplate) bindingTemplateEnum.nextElement();

			bindingKey = returnedBindingTemplate.getBindingKey(); // save for
																	// next
																	// processing
																	// step

			println(Messages.getFormattedString("UDDIPublish.binding_created", new Object[] { bindingKey }));
		} catch (UDDIException e) {
			throw new WSDKException(Messages.getString("UDDIPublish.binding_uddi_error") //$NON-NLS-1$
					+ getUDDIExceptionErrInfoText(e));
		} catch (TransportException e) {
			throw new WSDKException(Messages.getString("UDDIPublish.binding_soap_error") //$NON-NLS-1$
					+ e.getLocalizedMessage());
		}
	} // end createBindingTemplate

	/**
	 * The business must resolve to exactly one entry before anything is saved. With zero or
	 * several matches only a message is printed; no exception is thrown, so main still goes on to
	 * write the outcome. The steps run as tModel, then service, then binding, because the binding
	 * needs both keys. If a later step throws, entities saved by earlier steps stay in the
	 * registry.
	 */
	private void publishService() {
		// Check to see if business exists for service, and how many
		BusinessInfos infos = locateBusiness();
		int count = infos.size();

		// If no business, report it
		if (count == 0)
			println(Messages.getFormattedString("UDDIPublish.business_not_found", new Object[] { businessName })); //$NON-NLS-1$
		// else if more than one business with name, ask user to select correct
		// business.
		else if (count > 1) {
			println(Messages.getFormattedString("UDDIPublish.business_found", new Object[] { new Integer(count), businessName })); //$NON-NLS-1$

			buildBusKeyList(infos); // print businessKey list in infos vector
		}
		// else if only one business, add service to it.
		else if (count == 1) {
			BusinessInfo info = infos.get(0);
			businessKey = info.getBusinessKey();

			createTModel();
			createBusinessService();
			createBindingTemplate();
		}
	} // end publishService

	/**
	 * Two passes are needed: the first fixes the mode from -business or -service wherever it
	 * appears, so the second can judge each option against that mode regardless of order. For
	 * example, "-serviceName Quote -service" is accepted because the mode is already known when
	 * -serviceName is read.
	 */
	private void parseArguments() {
		boolean businessOrService = false;
		boolean showHelp = false;

		// check for -help anywhere in the arguments
		for (int i = 0; i < args.length; i++)
			if (args[i].toLowerCase().equals("-help")) //$NON-NLS-1$
				showHelp = true;

		// With -help anywhere, or with no arguments, usage is shown and no other argument is
		// checked.
		if (((args.length == 0)) || (showHelp == true)) {
			showUsage = true;
			return;
		}

		// Parse arguments, store in class variables.
		for (int i = 0; i < args.length; ++i) {

			// check to see if user is specifying business and service
			if (args[i].toLowerCase().equals("-business")) //$NON-NLS-1$
			{
				// Repeating the same mode flag is allowed; giving both -business and -service
				// throws.
				if (businessOrService)
					if (!isBusiness)
						throw new WSDKException(Messages.getString("UDDIPublish.business_or_service")); //$NON-NLS-1$
				isBusiness = true;
				businessOrService = true;
			} else if (args[i].toLowerCase().equals("-service")) //$NON-NLS-1$
			{
				if (businessOrService)
					if (isBusiness)
						throw new WSDKException(Messages.getString("UDDIPublish.business_or_service")); //$NON-NLS-1$

				isBusiness = false;
				businessOrService = true;
			}
		}
		if (!businessOrService)
			throw new WSDKException(Messages.getString("UDDIPublish.must_specify_type")); //$NON-NLS-1$

		// The value after an option is not skipped. On the next iteration it matches no option
		// name, so it is ignored unless it begins with a hyphen.
		for (int i = 0; i < args.length; ++i) {

			if (args[i].toLowerCase().equals("-business")) //$NON-NLS-1$
			{
				// just move along
			} else if (args[i].toLowerCase().equals("-service")) //$NON-NLS-1$
			{
				// just move along
			}

			else if (args[i].toLowerCase().equals("-businessname")) //$NON-NLS-1$
			{
				if (businessName != null)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.already_specified", new Object[] { args[i] })); //$NON-NLS-1$
				if (i + 1 >= args.length)
					// int variable from arg array exceeding the bounds of array
					throw new WSDKException(Messages.getString("UDDIPublish.no_business_name")); //$NON-NLS-1$
				businessName = args[i + 1].trim();
				if ((businessName.length() == 0) ||
						(!ConsoleUtil.allowedParameter(possibleOptions, businessName)))
					throw new WSDKException(Messages.getString("UDDIPublish.no_business_name")); //$NON-NLS-1$
			} else if (args[i].toLowerCase().equals("-businesskey")) //$NON-NLS-1$
			{
				if (isBusiness)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.not_valid_with_business", new Object[] { args[i] })); //$NON-NLS-1$
				if (businessKey != null)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.already_specified", new Object[] { args[i] })); //$NON-NLS-1$
				if (i + 1 >= args.length)
					// int variable from arg array exceeding the bounds of array
					throw new WSDKException(Messages.getString("UDDIPublish.unique_business_name")); //$NON-NLS-1$
				businessKey = args[i + 1].trim();
				if ((businessKey.length() == 0) ||
						(!ConsoleUtil.allowedParameter(possibleOptions, businessKey)))
					throw new WSDKException(Messages.getString("UDDIPublish.no_business_key")); //$NON-NLS-1$
			} else if (args[i].toLowerCase().equals("-businessdescription")) //$NON-NLS-1$
			{
				if (!isBusiness)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.not_valid_with_service", new Object[] { args[i] })); //$NON-NLS-1$
				if (businessDescription != null)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.already_specified", new Object[] { args[i] })); //$NON-NLS-1$
				if (i + 1 >= args.length)
					// int variable from arg array exceeding the bounds of array
					throw new WSDKException(Messages.getString("UDDIPublish.no_business_description")); //$NON-NLS-1$
				businessDescription = args[i + 1].trim();
				if ((businessDescription.length() == 0) ||
						(!ConsoleUtil.allowedParameter(possibleOptions, businessDescription)))
					throw new WSDKException(Messages.getString("UDDIPublish.no_business_description")); //$NON-NLS-1$
			} else if (args[i].toLowerCase().equals("-servicename")) //$NON-NLS-1$
			{
				if (isBusiness)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.not_valid_with_business", new Object[] { args[i] })); //$NON-NLS-1$
				if (serviceName != null)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.already_specified", new Object[] { args[i] })); //$NON-NLS-1$
				if (i + 1 >= args.length)
					throw new WSDKException(Messages.getString("UDDIPublish.no_service_name")); //$NON-NLS-1$
				serviceName = args[i + 1].trim();
				if ((serviceName.length() == 0) ||
						(!ConsoleUtil.allowedParameter(possibleOptions, serviceName)))
					throw new WSDKException(Messages.getString("UDDIPublish.no_service_name")); //$NON-NLS-1$
			} else if (args[i].toLowerCase().equals("-servicedescription")) //$NON-NLS-1$
			{
				if (isBusiness)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.not_valid_with_business", new Object[] { args[i] })); //$NON-NLS-1$
				if (serviceDescription != null)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.already_specified", new Object[] { args[i] })); //$NON-NLS-1$
				if (i + 1 >= args.length)
					// int variable from arg array exceeding the bounds of array
					throw new WSDKException(Messages.getString("UDDIPublish.no_service_description")); //$NON-NLS-1$
				serviceDescription = args[i + 1].trim();
				if ((serviceDescription.length() == 0) ||
						(!ConsoleUtil.allowedParameter(possibleOptions, serviceDescription)))
					throw new WSDKException(Messages.getString("UDDIPublish.no_service_description")); //$NON-NLS-1$
			} else if (args[i].toLowerCase().equals("-wsdllocation")) //$NON-NLS-1$
			{
				if (isBusiness)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.not_valid_with_business", new Object[] { args[i] })); //$NON-NLS-1$
				if (wsdlLocation != null)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.already_specified", new Object[] { args[i] })); //$NON-NLS-1$
				if (i + 1 >= args.length)
					throw new WSDKException(Messages.getString("UDDIPublish.no_wsdl_interface")); //$NON-NLS-1$
				wsdlLocation = args[i + 1].trim();
				if ((wsdlLocation.length() == 0) ||
						(!ConsoleUtil.allowedParameter(possibleOptions, wsdlLocation)))
					throw new WSDKException(Messages.getString("UDDIPublish.no_wsdl_interface")); //$NON-NLS-1$
			} else if (args[i].toLowerCase().equals("-accesspoint")) //$NON-NLS-1$
			{
				if (isBusiness)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.not_valid_with_business", new Object[] { args[i] })); //$NON-NLS-1$
				if (accessPoint != null)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.already_specified", new Object[] { args[i] })); //$NON-NLS-1$
				if (i + 1 >= args.length)
					// int variable from arg array exceeding the bounds of array
					throw new WSDKException(Messages.getString("UDDIPublish.no_accesspoint")); //$NON-NLS-1$
				accessPoint = args[i + 1].trim();
				if ((accessPoint.length() == 0) ||
						(!ConsoleUtil.allowedParameter(possibleOptions, accessPoint)))
					throw new WSDKException(Messages.getString("UDDIPublish.no_accesspoint")); //$NON-NLS-1$
			}

			else if (args[i].toLowerCase().equals("-username")) //$NON-NLS-1$
			{
				// A repeated -username is detected only when the stored value no longer equals the
				// default.
				if (!uddiUserID.equals(defaultID))
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.already_specified", new Object[] { args[i] })); //$NON-NLS-1$
				if (i + 1 >= args.length)
					throw new WSDKException(Messages.getString("UDDIPublish.no_username")); //$NON-NLS-1$
				uddiUserID = args[i + 1].trim();
				// Set even when the given value equals the default, so setURLsFromProperties will
				// not replace a user ID the user typed explicitly.
				idChanged = true; // user ID given on the command line
				if ((uddiUserID.length() == 0) ||
						(!ConsoleUtil.allowedParameter(possibleOptions, uddiUserID)))
					throw new WSDKException(Messages.getString("UDDIPublish.no_username")); //$NON-NLS-1$
			} else if (args[i].toLowerCase().equals("-password")) //$NON-NLS-1$
			{
				// A repeated -password is detected only when the stored value no longer equals the
				// default.
				if (!uddiPassword.equals(defaultPW))
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.already_specified", new Object[] { args[i] })); //$NON-NLS-1$
				if (i + 1 >= args.length)
					// int variable from arg array exceeding the bounds of array
					throw new WSDKException(Messages.getString("UDDIPublish.no_password")); //$NON-NLS-1$
				uddiPassword = args[i + 1].trim();
				// Set even when the given value equals the default, so setURLsFromProperties will
				// not replace a password the user typed explicitly.
				pwChanged = true; // password given on the command line
				if ((uddiPassword.length() == 0) ||
						(!ConsoleUtil.allowedParameter(possibleOptions, uddiPassword)))
					throw new WSDKException(Messages.getString("UDDIPublish.no_password")); //$NON-NLS-1$
			} else if (args[i].toLowerCase().equals("-uddiprops")) //$NON-NLS-1$
			{
				if (propsFilename != null)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.already_specified", new Object[] { args[i] })); //$NON-NLS-1$
				if (i + 1 >= args.length)
					throw new WSDKException(Messages.getString("UDDIPublish.no_properties_file")); //$NON-NLS-1$
				propsFilename = args[i + 1].trim();
				if ((propsFilename.length() == 0) ||
						(!ConsoleUtil.allowedParameter(possibleOptions, propsFilename)))
					throw new WSDKException(Messages.getString("UDDIPublish.no_properties_file")); //$NON-NLS-1$
			} else if (args[i].toLowerCase().equals("-publishurl")) //$NON-NLS-1$
			{
				if (cmdLinePublishUrl != null)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.already_specified", new Object[] { args[i] })); //$NON-NLS-1$
				if (i + 1 >= args.length)
					throw new WSDKException(Messages.getString("UDDIPublish.no_publish_url")); //$NON-NLS-1$
				cmdLinePublishUrl = args[i + 1].trim();
				if ((cmdLinePublishUrl.length() == 0) ||
						(!ConsoleUtil.allowedParameter(possibleOptions, cmdLinePublishUrl)))
					throw new WSDKException(Messages.getString("UDDIPublish.no_publish_url")); //$NON-NLS-1$
				// A command-line publish URL replaces both the secure and the non-secure URL,
				// whichever one initialize chooses.
				publishURLnonsecure = cmdLinePublishUrl;
				publishURLsecure = cmdLinePublishUrl;
			} else if (args[i].toLowerCase().equals("-inquiryurl")) //$NON-NLS-1$
			{
				if (cmdLineInquiryUrl != null)
					throw new WSDKException(
							Messages.getFormattedString("UDDIPublish.already_specified", new Object[] { args[i] })); //$NON-NLS-1$
				if (i + 1 >= args.length)
					throw new WSDKException(Messages.getString("UDDIPublish.no_inquiry_url")); //$NON-NLS-1$
				cmdLineInquiryUrl = args[i + 1].trim();
				if ((cmdLineInquiryUrl.length() == 0) ||
						(!ConsoleUtil.allowedParameter(possibleOptions, cmdLineInquiryUrl)))
					throw new WSDKException(Messages.getString("UDDIPublish.no_inquiry_url")); //$NON-NLS-1$
				inquiryURL = cmdLineInquiryUrl;
			} else if (args[i].startsWith("-") && !args[i].startsWith("-D")) //$NON-NLS-1$
			{
				throw new WSDKException(Messages.getFormattedString("UDDIPublish.invalid_arg", //$NON-NLS-1$
						new Object[] { args[i] }));
			}
		}// end for each argument

		// Check that all required arguments have been set.
		if (isBusiness) {
			if (businessName == null)
				throw new WSDKException(Messages.getString("UDDIPublish.no_business_name")); //$NON-NLS-1$
		} else
		// create service
		{
			if (serviceName == null)
				throw new WSDKException(Messages.getString("UDDIPublish.no_service_name")); //$NON-NLS-1$
			if (businessName == null)
				throw new WSDKException(Messages.getString("UDDIPublish.no_parent_business")); //$NON-NLS-1$
			if (wsdlLocation == null)
				throw new WSDKException(Messages.getString("UDDIPublish.no_wsdl_uri")); //$NON-NLS-1$
			if (accessPoint == null)
				throw new WSDKException(Messages.getString("UDDIPublish.no_access_point")); //$NON-NLS-1$

		} // end check for service input fields
	}

	void writeUsageError(String errorMsg) {
		Messages.println(Messages.getFormattedString("UDDIPublish.bad_input", new Object[] { errorMsg }));
		writeUsage();
	}

	/**
	 * For example, on a non-Windows system the usage text is given ".sh" as its command suffix; on
	 * Windows the suffix is empty.
	 */
	void writeUsage() {
		String libCommand = ""; // windows command name
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1) //$NON-NLS-1$
			libCommand = ".sh"; // non-Windows platforms //$NON-NLS-1$

		Messages.println(Messages.getFormattedString("UDDIPublish.usage", //$NON-NLS-1$
				new Object[] { libCommand }));
	}

	/**
	 * URLs are applied before the category bag. A missing file, an I/O error or a malformed file
	 * all become a WSDKException naming the file.
	 */
	private void processProps() // read the properties file, if present
			throws WSDKException {

		uddiProps = new Properties();
		FileInputStream propFS = null;

		try {
			propFS = new FileInputStream(propsFilename);
			if (propFS == null)
				throw new WSDKException(
						Messages.getFormattedString("UDDIPublish.properties_error", new Object[] { propsFilename })); //$NON-NLS-1$
			uddiProps.load(propFS);
		} catch (FileNotFoundException e) {
			throw new WSDKException(
					Messages.getFormattedString("UDDIPublish.properties_not_found", new Object[] { propsFilename })); //$NON-NLS-1$
		} catch (IOException e) {
			throw new WSDKException(
					Messages.getFormattedString("UDDIPublish.properties_io_error", new Object[] { propsFilename }) //$NON-NLS-1$
							+ e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			throw new WSDKException(
					Messages.getFormattedString("UDDIPublish.properties_arg_error", new Object[] { propsFilename }) //$NON-NLS-1$
							+ e.getLocalizedMessage());
		} finally {
			try {
				if (propFS != null)
					propFS.close();
			} catch (IOException e) {
			}
		}

		// Printed only after the file has loaded successfully.
		Messages.println(Messages.getFormattedString("UDDIPublish.using_properties", new Object[] { propsFilename }));
		setURLsFromProperties();
		setCategoryBagFromProperties();
	}

	/**
	 * Command-line URLs always win; a property only replaces a URL that was not given with
	 * -publishUrl or -inquiryUrl, and an empty property value is ignored. Only the secure publish
	 * URL is taken from the properties file. If either resulting URL differs from its default, any
	 * default user ID or password not given on the command line is replaced by "?".
	 */
	private void setURLsFromProperties() {
		boolean newURL = false;

		// get standard property value
		String propValue = uddiProps.getProperty(publishURLKey);

		// if properties override, use property urlValue (if valid) instead of
		// defaults
		if ((propValue != null) && (propValue.length() > 0)) {
			if (cmdLinePublishUrl == null) {
				publishURLsecure = propValue;
				Messages.println(
						Messages.getFormattedString("UDDIPublish.using_publish_url", new Object[] { propValue })); //$NON-NLS-1$
				if (!publishURLsecure.equals(defaultPublishURLsecure))
					newURL = true;

			}
		}

		// get standard property value
		propValue = uddiProps.getProperty(inquiryURLKey);

		// if properties override, use property urlValue (if valid) instead of
		// defaults
		if ((propValue != null) && (propValue.length() > 0)) {
			if (cmdLineInquiryUrl == null) {
				inquiryURL = propValue;
				Messages.println(
						Messages.getFormattedString("UDDIPublish.using_inquiry_url", new Object[] { propValue })); //$NON-NLS-1$
				if (!inquiryURL.equals(defaultInquiryURL))
					newURL = true;
			}
		}

		if (!newURL)
			Messages.println(Messages.getString("UDDIPublish.publishing"));
		else {
			// remove userId and password defaults, only valid for default URLs
			if (!idChanged) {
				if (uddiUserID.equals(defaultID)) {
					uddiUserID = "?"; //$NON-NLS-1$
				}
			}
			if (!pwChanged) {
				if (uddiPassword.equals(defaultPW)) {
					uddiPassword = "?"; //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Groups properties by the text after the prefix. For example,
	 * "wsdk.uddi.publish.be.keyref.name.geo", "...value.geo" and "...tmodelkey.geo" together form
	 * one KeyedReference. A group needs both a name and a value; the tModel key is optional. The
	 * business or service prefixes are chosen by isBusiness, so the mode must already be parsed.
	 */
	private void setCategoryBagFromProperties() {

		boolean gotName = false;
		boolean gotValue = false;

		String keyedRefNamePrefix = null;
		String keyedRefValuePrefix = null;
		String keyedRefTModelPrefix = null;

		if (isBusiness) {
			keyedRefNamePrefix = businessPropertyNamePrefix;
			keyedRefValuePrefix = businessPropertyValuePrefix;
			keyedRefTModelPrefix = businessPropertyTModelPrefix;
		} else {
			keyedRefNamePrefix = servicePropertyNamePrefix;
			keyedRefValuePrefix = servicePropertyValuePrefix;
			keyedRefTModelPrefix = servicePropertyTModelPrefix;
		}

		Vector keyedRefVector = new Vector();
		// A set, so a suffix seen under two or three prefixes yields only one KeyedReference. The
		// keyed references come out in set iteration order, not file order.
		HashSet refSuffixes = new HashSet();

		// get all property names
		for (Enumeration e = uddiProps.propertyNames(); e.hasMoreElements();) {
			String nextSuffix = null;
			String nextPropname = (String) e.nextElement();

			if (nextPropname.startsWith(keyedRefNamePrefix)) {
				// get the keyedRef suffix of the form
				// wsdk.uddi.publish.be.keyref.name.myName
				nextSuffix = nextPropname.substring(keyedRefNamePrefix.length());
			} else if (nextPropname.startsWith(keyedRefValuePrefix)) {
				// get the keyedRef suffix of the form
				// wsdk.uddi.publish.be.keyref.value.myName
				nextSuffix = nextPropname.substring(keyedRefValuePrefix.length());
			} else if (nextPropname.startsWith(keyedRefTModelPrefix)) {
				// get the keyedRef suffix of the form
				// wsdk.uddi.publish.be.keyref.tmodelkey.myName
				nextSuffix = nextPropname.substring(keyedRefTModelPrefix.length());
			}

			// A property named exactly as a prefix has an empty suffix and is skipped.
			if ((nextSuffix != null) && (nextSuffix.length() > 0))
				refSuffixes.add(nextSuffix);
		} // end for each property name

		for (Iterator it = refSuffixes.iterator(); it.hasNext();) {
			String key = (String) it.next();

			KeyedReference keyedRef = new KeyedReference();
			gotName = false;
			gotValue = false;

			String keyedRefName = uddiProps.getProperty(keyedRefNamePrefix + key);
			if ((keyedRefName != null) && (keyedRefName.length() > 0)) {
				keyedRef.setKeyName(keyedRefName);
				gotName = true;
			}

			String keyedRefKeyValue = uddiProps.getProperty(keyedRefValuePrefix + key);
			if ((keyedRefKeyValue != null) && (keyedRefKeyValue.length() > 0)) {
				keyedRef.setKeyValue(keyedRefKeyValue);
				gotValue = true;
			}

			String keyedRefTModelKey = uddiProps.getProperty(keyedRefTModelPrefix + key);
			if ((keyedRefTModelKey != null) && (keyedRefTModelKey.length() > 0)) {
				keyedRef.setTModelKey(keyedRefTModelKey);
			}

			// if valid, add to keyedRefVector
			if (gotName && gotValue)
				keyedRefVector.add(keyedRef);
		} // end for each suffix

		// create CategoryBag if keyedRefVector is nonEmpty
		if (keyedRefVector.size() > 0) {
			publishCatBag = new CategoryBag();
			publishCatBag.setKeyedReferenceVector(keyedRefVector);
		} else {
			// No category bag is built; publishing continues without one.
			Messages.println(Messages.getString("UDDIPublish.no_keyed_ref"));
		}

	} // end setCategoryBagFromProperties

	private void buildBusKeyList(BusinessInfos infos) {
		for (int i = 0; i < infos.size(); i++)
			println(Messages.getFormattedString("UDDIPublish.business_key", //$NON-NLS-1$
					new Object[] { infos.get(i).getBusinessKey() }));
	}

	private void println(String message) {
		Messages.println(message); 
	}

	private void close() {
		if (pw != null) {
			pw.flush();
			pw.close();
		}
	}

	/**
	 * The BufferedWriter holds text until it is flushed, so close must come before sw is printed.
	 */
	private void writeOutcomeDetails() {
		close();
		System.out.println(sw);
	}

	// helper method to build a URL from a string
	private final URL createURL(String urlString) throws MalformedURLException {
		return new URL(urlString);
	}

	// helper method to get string details on UDDI Exception
	@SuppressWarnings("unchecked")
	private final String getUDDIExceptionErrInfoText(UDDIException e) {
		StringBuffer resultText = new StringBuffer();
		DispositionReport dispReport = e.getDispositionReport();
		Vector resultVector = dispReport.getResultVector();
		for (int i = 0; i < resultVector.size(); ++i) {
			Result result = (Result) resultVector.elementAt(i);
			if (resultText.length() > 0) {
				resultText.append(LINE_SEPARATOR);
			}
			ErrInfo errInfo = result.getErrInfo();
			String errInfoText = errInfo.getText();
			resultText.append(errInfoText);
		}
		return resultText.toString();
	}

}
