/*
 * Deletes a business, or one named service of a business, from a UDDI registry through a UDDI4J
 * proxy. main runs parseArguments, then initialize, then execute, in that order, because each step
 * reads fields the one before it set: options and keys, then system properties and proxy
 * endpoints, then the auth token. execute hands off to unpublishBusiness or unpublishService. Both
 * look up entries by exact name, narrow them by key when one was given, and delete only when a
 * single entry remains; otherwise they print the candidate keys so the user can rerun with a key.
 * Every failure is raised as a WSDKException, which main reports.
 */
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
import java.util.Properties;
import java.util.Vector;

import org.uddi4j.UDDIException;
import org.uddi4j.client.UDDIProxy;
import org.uddi4j.datatype.Name;
import org.uddi4j.datatype.binding.BindingTemplate;
import org.uddi4j.datatype.binding.BindingTemplates;
import org.uddi4j.datatype.binding.TModelInstanceDetails;
import org.uddi4j.datatype.binding.TModelInstanceInfo;
import org.uddi4j.datatype.service.BusinessService;
import org.uddi4j.response.AuthToken;
import org.uddi4j.response.BusinessInfo;
import org.uddi4j.response.BusinessInfos;
import org.uddi4j.response.BusinessList;
import org.uddi4j.response.DispositionReport;
import org.uddi4j.response.Result;
import org.uddi4j.response.ServiceDetail;
import org.uddi4j.response.ServiceInfo;
import org.uddi4j.response.ServiceInfos;
import org.uddi4j.response.ServiceList;
import org.uddi4j.transport.TransportException;
import org.uddi4j.util.FindQualifier;
import org.uddi4j.util.FindQualifiers;

/**
 * This class uses UDDI4J to delete (unpublish) a business, or a service of a
 * business, from a UDDI registry.
 * <p>
 * You should provide your WebSphere admin userid and password. 
 */

public class UDDIUnpublish {

  /**
   * Placed between the ErrInfo texts when getDispositionReportErrInfoText joins several results.
   */
  private final String LINE_SEPARATOR = System.getProperty("line.separator");
  /**
   * These flags record that -username or -password appeared on the command line, so
   * setURLsFromProperties leaves the user's own credentials in place when it swaps the defaults
   * for "?".
   */
  private boolean idChanged = false;
  private boolean pwChanged = false;
  
  /**
   * These defaults are the starting credentials and also the markers parseArguments compares
   * against to detect a repeated -username or -password.
   */
  private final String defaultID = "admin";
  private final String defaultPW = "adminpwd";
  
  /**
   * The secure publish default is used when WASSecurityOn is set and the non-secure one otherwise;
   * the inquiry URL has only one default.
   */
  private final String defaultInquiryURL = "http://localhost:9080/uddisoap/inquiryapi";
  private final String defaultPublishURLnonsecure = "http://localhost:9080/uddisoap/publishapi";
  private final String defaultPublishURLsecure = "https://localhost:9443/uddisoap/publishapi";
  
  /**
   * -publishUrl and -inquiryUrl overwrite these in parseArguments, and properties-file values can
   * overwrite them in setURLsFromProperties; initialize reads them when it configures the proxy.
   */
  private String inquiryURL = defaultInquiryURL;
  private String publishURLnonsecure = defaultPublishURLnonsecure; 
  private String publishURLsecure = defaultPublishURLsecure;

  private String uddiUserID = defaultID;
  private String uddiPassword = defaultPW;
  /**
   * No code here assigns this field after its initializer, so initialize always takes its secure
   * branch.
   */
  private boolean WASSecurityOn = true;
  /**
   * Copied into the org.uddi4j.logEnabled system property in initialize.
   */
  private String uddi4jLoggingEnabled = "false";
  /**
   * Set in initialize to the etc directory under the server home; the trust store file name is
   * appended to it.
   */
  private String trustStoreDirPath;
  private final String trustStoreFilename = "DummyClientTrustFile.jks";
  private final String trustStorePassword = "WebAS";
  /**
   * Created in initialize; the auth call and every find, get and delete call go through this one
   * proxy.
   */
  private UDDIProxy    proxy;
  private AuthToken    myAuthToken;
  /**
   * The auth info string from the token; each delete_* call passes it to prove the caller was
   * authenticated.
   */
  private String       myAuthInfo;
  private String       businessName;
  /**
   * Set by -businessKey, or filled in from the single lookup result before a delete; locateService
   * uses it to limit the service search to one business.
   */
  private String       businessKey;
  private String       serviceName;
  /**
   * Set by -serviceKey, or taken from the single matching service; removeTModels and
   * deleteService() both rely on it.
   */
  private String       serviceKey;
  private boolean      removeTModels = false;
  /**
   * Chooses the business or the service flow; parseArguments requires an explicit -business or
   * -service in every case, so this default never decides on its own.
   */
  private boolean      isBusiness = true;
  private String[]     args;
  private PrintWriter  pw;
  /**
   * sw collects whatever is written through pw; both are created at the end of initialize and
   * printed by writeOutcomeDetails.
   */
  private StringWriter sw;
  /**
   * Set when there are no arguments or -help appears; main then prints usage and makes no registry
   * calls.
   */
  private boolean      showUsage;
  private String       propsFilename;
  private Properties   uddiProps;
  /**
   * A non-null value means the URL came from the command line, which then takes priority over the
   * properties file in setURLsFromProperties.
   */
  private String       cmdLinePublishUrl;
  private String       cmdLineInquiryUrl;
  /**
   * Keys read from the file given with -uddiprops.
   */
  private final String publishURLKey = "wsdk.uddi.publish.url";
  private final String inquiryURLKey = "wsdk.uddi.inquiry.url";

  /**
   * Each option value is checked with ConsoleUtil.allowedParameter against this list before it is
   * accepted.
   */
  private static final String[] possibleOptions =
        {
        "-business", 
        "-service",
        "-businessName", 
        "-businessKey", 
        "-serviceName",
        "-serviceKey",
        "-removeTModels",
        "-username", 
        "-password",
        "-uddiprops",
        "-publishUrl",
        "-inquiryUrl"
        };
  
  /**
   * The main method is the entry point for the console class.
   * 
   * @param args the command line parameters provided.
   */
  public static void main(String[] args) {
    // The constructor only stores the arguments; parsing happens in the next call.
    UDDIUnpublish cmd = new UDDIUnpublish(args);
    try {
      // A parse error prints the message followed by the usage text, and nothing is contacted.
      cmd.parseArguments();
    } catch (WSDKException e) {
      cmd.writeUsageError(e.getMessage());
      return;
    }
    // Help or empty arguments end the run here, before initialize sets any system property.
    if (cmd.showUsage) {
      cmd.writeUsage();
      return;
    }
    try {
      // writeOutcomeDetails runs only when both calls succeed; a WSDKException from either is
      // printed through Messages.printerr instead.
      cmd.initialize();
      cmd.execute();
      cmd.writeOutcomeDetails();
    } catch (WSDKException e) {
      Messages.printerr(e.getLocalizedMessage());
    }
  }

  /**
   * Keeps the raw arguments for parseArguments; every other field keeps its initializer until
   * then.
   */
  UDDIUnpublish(String[] args) {
    this.args = args;
  }

  /**
   * Configures the process and the proxy; it must run after parseArguments, because it reads the
   * URLs, credentials and properties file name that parseArguments set.
   */
  private void initialize() {
    // The properties file is read first, so URLs taken from it are in place before the proxy
    // endpoints are set below.
    if (propsFilename != null) processProps();
    // The secure branch publishes credentials as HTTP basic-auth system properties and points JSSE
    // at the server's client trust store.
    if (WASSecurityOn) {
      if (uddiUserID != null)
        System.setProperty("http.basicAuthUserName", uddiUserID);
      if (uddiPassword != null)
        System.setProperty("http.basicAuthPassword", uddiPassword);
      // The server home comes from the wsdk.app.server.home system property; a null or empty
      // value, or a path that does not exist, stops the run with no_was_home.
      String WAS7_HOME = System.getProperty("wsdk.app.server.home");
      File   was7home = (WAS7_HOME == null) ? null : new File(WAS7_HOME);
      // confirm WAS7_HOME is non-null and valid
      if (WAS7_HOME == null || WAS7_HOME.equals("") || !was7home.exists()) {
        throw new WSDKException(Messages.getString("UDDIPublish.no_was_home"));
      }
      // With a home of "/opt/as" on a system using '/', this yields
      // "/opt/as/profiles/AppSrv01/etc/", and the key file path below becomes that plus
      // DummyClientTrustFile.jks.
      trustStoreDirPath = new StringBuffer(WAS7_HOME)
                             .append(File.separatorChar)
                             .append("profiles")
                             .append(File.separatorChar)
                             .append("AppSrv01")
                             .append(File.separatorChar)
                             .append("etc")
                             .append(File.separatorChar)
                             .toString();
      String WAS7ClientKeyFile = new StringBuffer(trustStoreDirPath)
                                   .append(trustStoreFilename)
                                   .toString();
      File   jksFile = new File(WAS7ClientKeyFile);
      // The key file must exist on disk; otherwise the run fails with no_client_key_file before
      // any connection is tried.
      if (WAS7ClientKeyFile == null || WAS7ClientKeyFile.equals("") || !jksFile.exists()) {
        throw new WSDKException(Messages.getString("UDDIPublish.no_client_key_file"));
      }
      // Standard JSSE trust store properties; they are set before the proxy opens any HTTPS
      // connection to the secure publish URL.
      System.setProperty("javax.net.ssl.trustStore", WAS7ClientKeyFile);
      System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);

      // Registers the IBM JSSE provider and its socket factories process-wide, so later HTTPS URLs
      // use that implementation.
      System.setProperty("java.protocol.handler.pkgs","com.ibm.net.ssl.internal.www.protocol");
      Security.addProvider(new IBMJSSEProvider());
      Security.setProperty("ssl.SocketFactory.provider", "com.ibm.jsse2.SSLSocketFactoryImpl");
      Security.setProperty("ssl.ServerSocketFactory.provider", "com.ibm.jsse2.SSLServerSocketFactoryImpl");
    }
    // Setting the system property for logging
    System.setProperty("org.uddi4j.logEnabled", uddi4jLoggingEnabled);
    proxy = new UDDIProxy();
    try {
      // createURL throws MalformedURLException for a bad URL, which becomes a malformed_url
      // WSDKException; in the non-secure branch the publish URL is passed as a plain string.
      proxy.setInquiryURL(createURL(inquiryURL));
      if (WASSecurityOn) {
        proxy.setPublishURL(createURL(publishURLsecure));
      } else {
        proxy.setPublishURL(publishURLnonsecure);
      }
    } catch (MalformedURLException e) {
      throw new WSDKException(Messages.getString("UDDIPublish.malformed_url"));
    }
    // The buffered PrintWriter writes into sw; its content only shows up after close() flushes it
    // in writeOutcomeDetails.
    sw = new StringWriter();
    pw = new PrintWriter(new BufferedWriter(sw));
  }

  /**
   * Gets an auth token with the current credentials, then runs the chosen unpublish flow;
   * myAuthInfo must be set before any delete call.
   */
  private void execute() {
    try {
      myAuthToken  =  proxy.get_authToken(uddiUserID, uddiPassword);
      myAuthInfo   =  myAuthToken.getAuthInfoString();
    } catch (java.lang.NullPointerException e) {
      throw new WSDKException(Messages.getString("UDDIPublish.auth_error"));
    } catch (UDDIException e) {
      // Registry-side auth failures append the ErrInfo text of every result in the exception's
      // disposition report.
      throw new WSDKException(Messages.getString("UDDIPublish.auth_uddi_error") +
                              getUDDIExceptionErrInfoText(e));
    } catch (TransportException e) {
      throw new WSDKException(Messages.getFormattedString("UDDIPublish.transport_error",
                                                           new Object[]{e.getLocalizedMessage()}));
    }
    // isBusiness was fixed by parseArguments, so exactly one of the two flows runs.
    if (isBusiness) unpublishBusiness();
    else unpublishService();
  }

  /**
   * Deletes the business whose key is in businessKey and prints whether the registry reported
   * success; the _2 messages include the key and the _1 messages show only the name.
   */
  private void deleteBusiness() {
    try {
      DispositionReport report = proxy.delete_business(myAuthInfo, businessKey);
      if (report.success()) {
        if (businessKey != null)
          println(Messages.getFormattedString("UDDIUnpublish.business_deleted_2",
                                               new Object[]{businessName, businessKey} ));
        else
          println(Messages.getFormattedString("UDDIUnpublish.business_deleted_1",
                                               new Object[]{businessName} ));
      } else {
        if (businessKey != null)
          println(Messages.getFormattedString("UDDIUnpublish.business_not_deleted_2",
                                               new Object[]{businessName, businessKey} ));
        else
          println(Messages.getFormattedString("UDDIUnpublish.business_not_deleted_1",
                                               new Object[]{businessName} ));
      }
    } catch (UDDIException e) {
      throw new WSDKException(Messages.getString("UDDIUnpublish.delete_uddi_error") +
                              getUDDIExceptionErrInfoText(e));
    } catch (TransportException e) {
      throw new WSDKException(Messages.getString("UDDIUnpublish.delete_soap_error") +
                              e.getLocalizedMessage());
    }
  }

  /**
   * Finds services named exactly serviceName inside the business given by businessKey, which
   * deleteService(bi) sets before calling this; the last argument 0 is passed as the maximum row
   * count.
   */
  private ServiceInfos locateService() {
    Vector          names           = new Vector();
    names.add(new Name(serviceName));
    ServiceList     myServiceList   = null;
    FindQualifiers  quals           = new FindQualifiers();
    quals.add(new FindQualifier("exactNameMatch"));

    try {
      myServiceList = proxy.find_service(businessKey, names, null, null, quals, 0);
    } catch (UDDIException e) {
      throw new WSDKException(Messages.getString("UDDIUnpublish.locate_uddi_error") +
                              getUDDIExceptionErrInfoText(e));
    } catch (TransportException e) {
      throw new WSDKException(Messages.getString("UDDIUnpublish.locate_soap_error") +
                              e.getLocalizedMessage());
    }

    ServiceInfos sis = myServiceList.getServiceInfos();
    // Narrowing by key happens only when more than one service matched. For example, three
    // services named Quote with a -serviceKey matching one of them, in any letter case, leave a
    // list of one. If none match, the full list is kept and unknown_key is printed, so the caller
    // sees a count above one and only lists the keys.
    if (sis.size() > 1 && serviceKey != null) {
      ServiceInfos tmpSis = new ServiceInfos();
      for (int i=0; i<sis.size(); i++) {
        ServiceInfo si = sis.get(i);
        if (si.getServiceKey().equalsIgnoreCase(serviceKey))
          tmpSis.add(si);
      }
      if (tmpSis.size() > 0)
        sis = tmpSis;
      else
        println(Messages.getFormattedString("UDDIUnpublish.unknown_key",
                                             new Object[]{serviceKey}));
    }

    return (sis);
  }

  /**
   * Finds businesses whose name exactly matches businessName anywhere in the registry;
   * unpublishBusiness and unpublishService both start here.
   */
  private BusinessInfos locateBusiness() {
    Vector names = new Vector();
    names.add(new Name(businessName));
    BusinessList myBusinessList =null;
    FindQualifiers quals = new FindQualifiers();
    quals.add(new FindQualifier("exactNameMatch"));

    try {
      myBusinessList = proxy.find_business(names, null, null, null, null, quals, 0);
    } catch (UDDIException e) {
      throw new WSDKException(Messages.getString("UDDIPublish.locate_uddi_error") +
                              getUDDIExceptionErrInfoText(e));
    } catch (TransportException e) {
      throw new WSDKException(Messages.getString("UDDIPublish.locate_soap_error") +
                              e.getLocalizedMessage());
    }

    BusinessInfos bis = myBusinessList.getBusinessInfos();
    // The same narrowing as in locateService: a key that matches one of several same-named
    // businesses reduces the list to that entry, and a key that matches none keeps the full list
    // and prints unknown_key.
    if (bis.size() > 1 && businessKey != null) {
      BusinessInfos tmpBis = new BusinessInfos();
      for (int i=0; i<bis.size(); i++) {
        BusinessInfo bi = bis.get(i);
        if (bi.getBusinessKey().equalsIgnoreCase(businessKey))
          tmpBis.add(bi);
      }
      if (tmpBis.size() > 0)
        bis = tmpBis;
      else
        println(Messages.getFormattedString("UDDIUnpublish.unknown_key",
                                           new Object[]{businessKey}));
    }

    return (bis);
  }

  /**
   * Deletes only when exactly one business remains after the lookup. For example, two businesses
   * named Acme and no -businessKey print the count, a hint to give a key, and both keys, and
   * delete nothing.
   */
  private void unpublishBusiness() {
    BusinessInfos busInfos = locateBusiness();

    int businessCount = busInfos.size();
    if (businessCount == 0)
      println(Messages.getFormattedString("UDDIPublish.business_not_found",
                                           new Object[]{businessName} ));
    else if (businessCount > 1) {
      println(Messages.getFormattedString("UDDIPublish.business_found",
                                           new Object[]{(new Integer(businessCount)), businessName} ));
      if (businessKey == null)
        println(Messages.getString("UDDIPublish.no_business_key"));
      buildBusKeyList(busInfos);
    } else if (businessCount == 1) {
      // A single result may still differ from the key the user gave, because narrowing only runs
      // for lists longer than one, so the key is compared here before any delete.
      BusinessInfo bi = busInfos.get(0);
      if (businessKey != null) {
        if (bi.getBusinessKey().equalsIgnoreCase(businessKey))
          deleteBusiness();
        else {
          println(Messages.getFormattedString("UDDIUnpublish.unknown_key",
                                               new Object[]{businessKey, businessName}));
          buildBusKeyList(busInfos);
        }
      } else {
        // Without a user key, the key of the only match is adopted, because deleteBusiness deletes
        // by businessKey.
        businessKey = bi.getBusinessKey();
        deleteBusiness();
      }
    }
  }

  /**
   * Prints one line per key so the user can pick one and rerun with -businessKey.
   */
  private void buildBusKeyList(BusinessInfos busInfos) {
    for (int i=0; i<busInfos.size(); i++) {
      println(Messages.getFormattedString("UDDIPublish.business_key",
                                           new Object[]{busInfos.get(i).getBusinessKey()}));
    }
  }
  
  /**
   * Prints one line per service key so the user can rerun with -serviceKey.
   */
  private void buildServiceKeyList(ServiceInfos serInfos) {
    for (int i=0; i<serInfos.size(); i++) {
      println(Messages.getFormattedString("UDDIPublish.service_key",
                                           new Object[]{serInfos.get(i).getServiceKey()}));
    }
  }

  /**
   * Removes every tModel referenced by each binding template of the service in serviceKey, then
   * the binding itself. Any registry or transport error stops at that point, and deletions already
   * made stay in place.
   */
  private void removeTModels() {
    BindingTemplates bindings = null;
    try {
      ServiceDetail sd = proxy.get_serviceDetail(serviceKey);
      Vector serviceVector = sd.getBusinessServiceVector();
      // The first BusinessService of the detail is taken as the service whose bindings are
      // removed.
      BusinessService bs = (BusinessService)serviceVector.get(0);
      bindings = bs.getBindingTemplates();
    } catch (UDDIException e) {
      throw new WSDKException(Messages.getString("UDDIUnpublish.binding_uddi_error") +
                              getUDDIExceptionErrInfoText(e));
    } catch (TransportException e) {
      throw new WSDKException(Messages.getString("UDDIUnpublish.binding_soap_error") +
                              e.getLocalizedMessage());
    }

    // A service with no binding templates only prints no_binding_template; the service itself is
    // still deleted afterwards by deleteService().
    int bindCount = bindings.size();
    if (bindCount != 0) {
      for (int i=0; i<bindCount; i++) {
        BindingTemplate bt = bindings.get(i);
        TModelInstanceDetails tmid = bt.getTModelInstanceDetails();
        for (int j=0; j<tmid.size(); j++) {
          // Declared outside the try so the error message can name the tModel key; it is still
          // null if reading the instance info failed.
          String tmodKey = null;
          try {
            TModelInstanceInfo tmii = tmid.get(j);
            tmodKey = tmii.getTModelKey();
            DispositionReport report = proxy.delete_tModel(myAuthInfo, tmodKey);
            if (report.success())
              println(Messages.getFormattedString("UDDIUnpublish.TModel_deleted",
                                                   new Object[]{tmodKey}));
            else
              println(Messages.getFormattedString("UDDIUnpublish.TModel_not_deleted",
                                                   new Object[]{tmodKey}));
          } catch (UDDIException e) {
            throw new WSDKException(Messages.getFormattedString("UDDIUnpublish.TModel_uddi_error",
                                                                 new Object[]{tmodKey}) +
                                    getUDDIExceptionErrInfoText(e));
          } catch (TransportException e) {
            throw new WSDKException(Messages.getFormattedString("UDDIUnpublish.TModel_soap_error",
                                                                 new Object[]{tmodKey}) +
                                    e.getLocalizedMessage());
          }
        }

        // The binding is deleted only after all of its tModel references have been handled, in the
        // same pass over the templates.
        String bindingKey = bt.getBindingKey();
        try {
          DispositionReport report = proxy.delete_binding(myAuthInfo, bindingKey);
          if (report.success())
            println(Messages.getFormattedString("UDDIUnpublish.binding_deleted",
                                                 new Object[]{bindingKey}));
          else
            println(Messages.getFormattedString("UDDIUnpublish.binding_not_deleted",
                                                 new Object[]{bindingKey}));
        } catch (UDDIException e) {
          throw new WSDKException(Messages.getFormattedString("UDDIUnpublish.binding_delete_uddi",
                                                               new Object[]{bindingKey}) +
                                  getUDDIExceptionErrInfoText(e));
        } catch (TransportException e) {
          throw new WSDKException(Messages.getFormattedString("UDDIUnpublish.binding_delete_soap",
                                                               new Object[]{bindingKey}) +
                                  e.getLocalizedMessage());
        }
      }
    } else
      println(Messages.getString("UDDIUnpublish.no_binding_template"));
  }
  
  /**
   * Takes the business's key from the lookup result, so locateService searches only within that
   * business.
   */
  private void deleteService(BusinessInfo bi) {
    businessKey = bi.getBusinessKey();
    ServiceInfos serInfos = locateService();

    int serviceCount = serInfos.size();
    // No service with that name, or several that the key did not narrow down to one, means nothing
    // is deleted; only messages and a key list are printed.
    if (serviceCount == 0)
      println(Messages.getFormattedString("UDDIUnpublish.business_no_service",
                                           new Object[]{businessName, businessKey, serviceName}));
    else if (serviceCount > 1) {
      println(Messages.getFormattedString("UDDIUnpublish.business_services",
                                           new Object[]{businessName, businessKey, new Integer(serviceCount), serviceName}));
      buildServiceKeyList(serInfos);
    } else if (serviceCount == 1) {
      // With one match and a user key, the keys are compared ignoring case, and the registry's own
      // spelling of the key is kept for the delete calls; a mismatch prints a message and returns
      // without deleting.
      if (serviceKey != null) {
        if (serviceKey.equalsIgnoreCase(serInfos.get(0).getServiceKey()))
          serviceKey = serInfos.get(0).getServiceKey();
        else {
          println(Messages.getFormattedString("UDDIUnpublish.business_no_service_key",
                                               new Object[]{businessName, businessKey, serviceName, serviceKey}));
          return;
        }
      } else
        serviceKey = serInfos.get(0).getServiceKey();
      deleteService();
    }
  }

  /**
   * Deletes the service in serviceKey. When -removeTModels was given, the tModels and bindings are
   * removed first, because removeTModels reads them through get_serviceDetail on that same key.
   */
  private void deleteService() {
    // Only remove this service's tModels if specified by the user
    if (removeTModels) removeTModels();

    try {
      DispositionReport report = proxy.delete_service(myAuthInfo, serviceKey);
      if (report.success())
        println(Messages.getFormattedString("UDDIUnpublish.service_deleted",
                                             new Object[]{serviceName, serviceKey}));
      else
        println(Messages.getFormattedString("UDDIUnpublish.service_not_deleted",
                                             new Object[]{serviceName, serviceKey}) +
                                             getDispositionReportErrInfoText(report));
    } catch (UDDIException e) {
      throw new WSDKException(Messages.getString("UDDIUnpublish.service_uddi_error") +
                              getUDDIExceptionErrInfoText(e));
    } catch (TransportException e) {
      throw new WSDKException(Messages.getString("UDDIUnpublish.service_soap_error") +
                              e.getLocalizedMessage());
    }
  }
  
  /**
   * Resolves the parent business first; several matches only list their keys, and a single match
   * whose key differs from -businessKey stops before any service lookup.
   */
  private void unpublishService() {
    BusinessInfos busInfos = locateBusiness();

    int businessCount = busInfos.size();
    if (businessCount == 0)
      println(Messages.getFormattedString("UDDIPublish.business_not_found",
                                           new Object[]{businessName} ));
    else if (businessCount > 1) {
      println(Messages.getFormattedString("UDDIPublish.business_found",
                                           new Object[]{(new Integer(businessCount)), businessName} ));
      buildBusKeyList(busInfos);
    } else if (businessCount == 1) {
      BusinessInfo bi = busInfos.get(0);
      if (businessKey != null) {
        if (!(bi.getBusinessKey().equalsIgnoreCase(businessKey))) {
          println(Messages.getFormattedString("UDDIUnpublish.unknown_key",
                                               new Object[]{ businessKey, businessName}));
          buildBusKeyList(busInfos);
          return;
        }
      }
      // If we get here, we have the right business key
      deleteService(bi);
    }
  }

  /**
   * Parses in three passes: help, then the action type, then all other options. The type is known
   * before the third pass, so -removeTModels, -serviceName and -serviceKey can be rejected for
   * -business wherever they appear.
   */
  private void parseArguments() {
    boolean typeFound = false;
    boolean help = false;

    // first check to see if they asked for help 
    for (int i = 0; i < args.length; ++i) {
      // -help is matched ignoring case anywhere in the list, even after other options.
      if (args[i].toLowerCase().equals("-help")) {
        help = true;
      }    
    }
    
    // if they didn't specifiy any arguments or asked for help, we have done all we
    // need to do here...
    if ((args.length == 0) || (help)) { 
      showUsage = true;
      return;
    }  
    
    // look for the first one of these to determine the
    // action
    for (int i = 0; i < args.length; ++i) {
      if (args[i].toLowerCase().equals("-business")) {
        if ((typeFound) && (!isBusiness)) {
          throw new WSDKException(Messages.getString("UDDIUnpublish.business_or_service"));
        }
        isBusiness = true;
        typeFound = true;
      } else if (args[i].toLowerCase().equals("-service")) {
        if ((typeFound) && (isBusiness)) {
          throw new WSDKException(Messages.getString("UDDIUnpublish.business_or_service"));
        }        
        isBusiness = false;
        typeFound = true;
      }   
    }
    
    if (!typeFound) {
      throw new WSDKException(Messages.getString("UDDIUnpublish.must_specify_type"));
    }
    
    // OK if we are here then they only specified one -business or
    // -service as is expected.  use this to hang on to the business and
    // service ids.
    for (int i = 0; i < args.length; ++i) {
      if (args[i].toLowerCase().equals("-business") || 
        args[i].toLowerCase().equals("-service")) {
        // ignore... already done this one above
      } else if (args[i].toLowerCase().equals("-removetmodels")) {
        if (isBusiness) {
          throw new WSDKException(Messages.getFormattedString("UDDIUnpublish.not_valid_with_business",
                                                               new Object[]{args[i]}));
        }
        removeTModels = true;
      } else if (args[i].toLowerCase().equals("-businessname")) {
        // A null field means the option has not been seen yet, so a second -businessName raises
        // already_specified.
        if (businessName != null) {
          throw new WSDKException(Messages.getFormattedString("UDDIPublish.already_specified",
                                                               new Object[]{args[i]}));
        } else if (i + 1 < args.length) {
          businessName = args[i+1].trim();
          if ((businessName.length() == 0)||(!ConsoleUtil.allowedParameter(possibleOptions, businessName))) {
            throw new WSDKException(Messages.getString("UDDIPublish.no_business_name"));
          }
        } else {
            throw new WSDKException(Messages.getString("UDDIPublish.no_business_name"));
        }
      } else if (args[i].toLowerCase().equals("-businesskey")) {
        if (businessKey != null) {
          throw new WSDKException(Messages.getFormattedString("UDDIPublish.already_specified",
                                                               new Object[]{args[i]}));
        } else if (i + 1 < args.length) {
          businessKey = args[i+1].trim();
          if ((businessKey.length() == 0)||(!ConsoleUtil.allowedParameter(possibleOptions, businessKey))) {
            throw new WSDKException(Messages.getString("UDDIPublish.no_business_key"));
          }
        } else {
            throw new WSDKException(Messages.getString("UDDIPublish.unique_business_name"));
        }
      } else if (args[i].toLowerCase().equals("-servicename")) {
        if (isBusiness) {
          throw new WSDKException(Messages.getFormattedString("UDDIUnpublish.not_valid_with_business",
                                                               new Object[]{args[i]}));
        }
        if (serviceName != null) {
          throw new WSDKException(Messages.getFormattedString("UDDIPublish.already_specified",
                                                               new Object[]{args[i]}));
        } else if (i + 1 < args.length) {
          serviceName = args[i+1].trim();
          if ((serviceName.length() == 0)||(!ConsoleUtil.allowedParameter(possibleOptions, serviceName))) {
            throw new WSDKException(Messages.getString("UDDIPublish.no_service_name"));
          }
        } else {
          throw new WSDKException(Messages.getString("UDDIPublish.no_service_name"));
        }
      } else if (args[i].toLowerCase().equals("-servicekey")) {
        if (isBusiness) {
          throw new WSDKException(Messages.getFormattedString("UDDIUnpublish.not_valid_with_business",
                                                               new Object[]{args[i]}));
        }
        if (serviceKey != null) {
          throw new WSDKException(Messages.getFormattedString("UDDIPublish.already_specified",
                                                               new Object[]{args[i]}));
        } else if (i + 1 < args.length) {
          serviceKey = args[i+1].trim();
          if ((serviceKey.length() == 0)||(!ConsoleUtil.allowedParameter(possibleOptions, serviceKey))) {
            throw new WSDKException(Messages.getString("UDDIUnpublish.no_key"));
          }
        } else {
            throw new WSDKException(Messages.getString("UDDIUnpublish.unique_key"));
        }
      } else if (args[i].toLowerCase().equals("-username")) {
        // A repeated -username is detected by the ID no longer equalling defaultID.
        if (!uddiUserID.equals(defaultID)) {
          throw new WSDKException(Messages.getFormattedString("UDDIPublish.already_specified",
                                                               new Object[]{args[i]}));
        } else if (i + 1 < args.length) {
          uddiUserID = args[i+1].trim();
          idChanged = true;
          if ((uddiUserID.length() == 0)||(!ConsoleUtil.allowedParameter(possibleOptions, uddiUserID))) {
            throw new WSDKException(Messages.getString("UDDIPublish.no_username"));
          }
        } else {
            throw new WSDKException(Messages.getString("UDDIPublish.no_username"));
        }
      } else if (args[i].toLowerCase().equals("-password")) {
        if (!uddiPassword.equals(defaultPW)) {
          throw new WSDKException(Messages.getFormattedString("UDDIPublish.already_specified",
                                                               new Object[]{args[i]}));
        } else if (i + 1 < args.length) {
          // An empty, missing or rejected password value does not fail; it leaves an empty
          // password, and pwChanged is set.
          uddiPassword = args[i+1].trim();
          pwChanged = true;
          if ((uddiPassword.length() == 0)||(!ConsoleUtil.allowedParameter(possibleOptions, uddiPassword))) {
            uddiPassword = "";
            pwChanged = true;
          }
        } else {
            uddiPassword = "";
            pwChanged = true;
        }
      } else if (args[i].toLowerCase().equals("-uddiprops")) {
        if (propsFilename !=null)
          throw new WSDKException(Messages.getFormattedString("UDDIPublish.already_specified",
                                                               new Object[]{args[i]}));
        else if (i + 1 >= args.length)
          throw new WSDKException(Messages.getString("UDDIPublish.no_properties_file"));
        else {
          propsFilename = args[i+1].trim();
          if ((propsFilename.length() == 0)||(!ConsoleUtil.allowedParameter(possibleOptions, propsFilename))) {
            throw new WSDKException(Messages.getString("UDDIPublish.no_properties_file"));
          }
        }
      } else if (args[i].toLowerCase().equals("-publishurl")) {
        if (cmdLinePublishUrl !=null)
          throw new WSDKException(Messages.getFormattedString("UDDIPublish.already_specified",
                                                               new Object[]{args[i]}));
        else if (i + 1 >= args.length)
          throw new WSDKException(Messages.getString("UDDIPublish.no_publish_url"));
        else {
          cmdLinePublishUrl = args[i+1].trim();
          if ((cmdLinePublishUrl.length() == 0)||
              (!ConsoleUtil.allowedParameter(possibleOptions, cmdLinePublishUrl))) {
            throw new WSDKException(Messages.getString("UDDIPublish.no_publish_url"));
          }
          // A command-line publish URL replaces both the secure and the non-secure URL, so it
          // applies whichever branch initialize takes.
          publishURLnonsecure = cmdLinePublishUrl;
          publishURLsecure = cmdLinePublishUrl;
        }        
      } else if (args[i].toLowerCase().equals("-inquiryurl")) {
        if (cmdLineInquiryUrl !=null)
          throw new WSDKException(Messages.getFormattedString("UDDIPublish.already_specified",
                                                               new Object[]{args[i]}));
        else if (i + 1 >= args.length)
          throw new WSDKException(Messages.getString("UDDIPublish.no_inquiry_url"));
        else {
          cmdLineInquiryUrl = args[i+1].trim();
          if ((cmdLineInquiryUrl.length() == 0)||
              (!ConsoleUtil.allowedParameter(possibleOptions, cmdLineInquiryUrl))) {
            throw new WSDKException(Messages.getString("UDDIPublish.no_inquiry_url"));
          }
          inquiryURL = cmdLineInquiryUrl;
        }
      } else if (args[i].startsWith("-") && !args[i].startsWith("-D")) {
        throw new WSDKException(Messages.getFormattedString("UDDIPublish.invalid_arg",
                                                             new Object[]{args[i]}));
      }
    }
    
    // Done processing. Do we have minimal required arguments?
    if (isBusiness) {
      if (businessName == null) {
        throw new WSDKException(Messages.getString("UDDIPublish.no_business_name"));
      }
    } else {
      if (serviceName == null) {
        throw new WSDKException(Messages.getString("UDDIPublish.no_service_name"));
      }
      if (businessName == null) {
        throw new WSDKException(Messages.getString("UDDIPublish.no_parent_business"));
      }      
    }
  }

  /**
   * Prints the error wrapped in bad_input, then the full usage text.
   */
  void writeUsageError(String msg) {
    Messages.println(Messages.getFormattedString("UDDIPublish.bad_input", new Object[]{msg}));
    writeUsage();
  }

  /**
   * The usage text gets ".sh" appended to the command name unless os.name contains "windows",
   * ignoring case.
   */
  void writeUsage() {
    String extension = "";
    String osname = System.getProperty("os.name");
    if ((osname.toLowerCase()).indexOf("windows") != -1)
      extension = "";
    else
      extension = ".sh";
    
    Messages.println(
       Messages.getFormattedString("UDDIUnpublish.usage", new Object[] {extension}));
  }

  /**
   * Loads the properties file named by -uddiprops and then applies its URLs; each load failure
   * becomes its own WSDKException that names the file.
   */
  private void processProps() throws WSDKException {
    uddiProps = new Properties();
    FileInputStream is = null;
    try {
      is = new FileInputStream(propsFilename);
      if (is == null)
        throw new WSDKException(Messages.getFormattedString("UDDIPublish.properties_error",
                                                             new Object[]{propsFilename}));
      uddiProps.load(is);
    } catch (FileNotFoundException e) {
      throw new WSDKException(Messages.getFormattedString("UDDIPublish.properties_not_found",
                                                           new Object[]{propsFilename}));
    } catch (IOException ioe) {
      throw new WSDKException(Messages.getFormattedString("UDDIPublish.properties_io_error",
                                                           new Object[]{propsFilename}) +
                              ioe.getLocalizedMessage());
    } catch (IllegalArgumentException iae) {
      throw new WSDKException(Messages.getFormattedString("UDDIPublish.properties_arg_error",
                                                           new Object[]{propsFilename}) +
                              iae.getLocalizedMessage());
    } finally {
      try {
        if (is != null)
          is.close();
      } catch (IOException e) {
      }
    }
    Messages.println(Messages.getFormattedString("UDDIPublish.using_properties",
                                                  new Object[]{propsFilename}));

    setURLsFromProperties();
  }

  /**
   * Takes a non-empty publish or inquiry URL from the properties only when the command line did
   * not give that URL; the publish value replaces publishURLsecure only.
   */
  private void setURLsFromProperties() {
    String url;
    boolean urlChange = false;
 
    url = uddiProps.getProperty(publishURLKey);
    if ((url != null) && (url.length() > 0)) {
      if (cmdLinePublishUrl == null) {
        publishURLsecure = url;
        Messages.println(Messages.getFormattedString("UDDIPublish.using_publish_url",
                                                      new Object[]{url}));
        if (!publishURLsecure.equals(defaultPublishURLsecure))
          urlChange = true;
      }
    }

    url = uddiProps.getProperty(inquiryURLKey);
    if ((url != null) && (url.length() > 0)) {
      if (cmdLineInquiryUrl == null) {
        inquiryURL = url;
        Messages.println(Messages.getFormattedString("UDDIPublish.using_inquiry_url",
                                                      new Object[]{url}));
        if (!inquiryURL.equals(defaultInquiryURL))
          urlChange = true;
      }
    }

    // When neither URL differs from its default, only the publishing notice is printed. Otherwise
    // any credential still at its default, and not given on the command line, becomes "?", so the
    // built-in defaults are not sent to another registry.
    if (!urlChange) {
      Messages.println(Messages.getString("UDDIUnpublish.publishing"));
    } else {
      if (!idChanged) {
        if (uddiUserID.equals(defaultID)) uddiUserID = "?";
      }
      if (!pwChanged) {
        if (uddiPassword.equals(defaultPW)) uddiPassword = "?";
      }
    }
  }

  /**
   * All outcome messages go straight to Messages.println.
   */
  private void println(String s) {
    Messages.println(s);
  }
  
  /**
   * The null check covers the case where initialize never created pw.
   */
  private void close(){
    if(pw!=null){
      pw.flush();
      pw.close();
    }
  }  

  /**
   * Closing first flushes the buffered writer into sw, then the collected text is printed to
   * standard output.
   */
  private void writeOutcomeDetails(){
    close();
    System.out.println(sw);
  }  
  
  /**
   * Creates a URL based on the specified URL String.
   * 
   * @param urlString URL string.
   * @return URL
   * @throws MalformedURLException thrown if URL is in incorrect format.
   */
  private final URL createURL(String urlString) throws MalformedURLException {
    return new URL(urlString);
  }

  /**
   * Returns the ErrInfo text from the disposition report of a UDDIException.
   * 
   * @param e UDDIException.
   */
  private final String getUDDIExceptionErrInfoText(UDDIException e) {
    return getDispositionReportErrInfoText(e.getDispositionReport());
  }

  /**
   * Returns the ErrInfo text of all results in a DispositionReport, one per line.
   * 
   * @param report DispositionReport.
   */
  private final String getDispositionReportErrInfoText(DispositionReport report) {
    // Results are joined with LINE_SEPARATOR only between entries: two results with texts A and B
    // give "A", a separator and "B", and an empty result vector gives an empty string.
    StringBuffer result = new StringBuffer();
    Vector results = report.getResultVector();
    for (int i = 0; i < results.size();i++) {
      Result r = (Result) results.elementAt(i);
      if (result.length()>0) result.append(LINE_SEPARATOR);
      result.append(r.getErrInfo().getText());
    }
    return result.toString();
  }
}
