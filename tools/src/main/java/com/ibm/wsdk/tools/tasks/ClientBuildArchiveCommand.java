/*
 * Builds one EAR from the JavaEntity elements of a KeyToolsDataModel. Each entity is packaged from
 * its working directory as an EJB jar, an application client jar or a WAR, according to its client
 * type. It is then given descriptors, bindings and extensions and copied into the EAR. The
 * constructor only collects the entities. execute must run next, because it sets the environment,
 * resource manager, status monitor and factories the helpers read, and it opens the EAR whose
 * application extension stays in the ae field for addToEARFile and the final save. Helpers report
 * failure by throwing WSDKException, which execute turns into an error status after closing the
 * archive.
 */
package com.ibm.wsdk.tools.tasks;

import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationBinding;
import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationBindingsHelper;
import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationbndFactory;
import com.ibm.ejs.models.base.bindings.applicationbnd.impl.ApplicationbndFactoryImpl;
import com.ibm.ejs.models.base.bindings.clientbnd.ApplicationClientBindingsHelper;
import com.ibm.ejs.models.base.bindings.ejbbnd.EJBBindingsHelper;
import com.ibm.ejs.models.base.bindings.ejbbnd.EJBJarBinding;
import com.ibm.ejs.models.base.bindings.ejbbnd.EjbbndFactory;
import com.ibm.ejs.models.base.bindings.ejbbnd.EnterpriseBeanBinding;
import com.ibm.ejs.models.base.bindings.ejbbnd.impl.EjbbndFactoryImpl;
import com.ibm.ejs.models.base.bindings.webappbnd.WebAppBinding;
import com.ibm.ejs.models.base.bindings.webappbnd.WebAppBindingsHelper;
import com.ibm.ejs.models.base.extensions.applicationclientext.ApplicationClientExtensionsHelper;
import com.ibm.ejs.models.base.extensions.applicationext.ApplicationExtension;
import com.ibm.ejs.models.base.extensions.applicationext.ApplicationExtensionsHelper;
import com.ibm.ejs.models.base.extensions.applicationext.ApplicationextFactory;
import com.ibm.ejs.models.base.extensions.applicationext.WebModuleExtension;
import com.ibm.ejs.models.base.extensions.applicationext.impl.ApplicationextFactoryImpl;
import com.ibm.ejs.models.base.extensions.commonext.localtran.LocalTransaction;
import com.ibm.ejs.models.base.extensions.commonext.localtran.LocalTransactionUnresolvedActionKind;
import com.ibm.ejs.models.base.extensions.commonext.localtran.impl.LocaltranFactoryImpl;
import com.ibm.ejs.models.base.extensions.ejbext.EJBJarExtension;
import com.ibm.ejs.models.base.extensions.ejbext.EjbExtensionsHelper;
import com.ibm.ejs.models.base.extensions.ejbext.EjbextFactory;
import com.ibm.ejs.models.base.extensions.ejbext.impl.EjbextFactoryImpl;
import com.ibm.ejs.models.base.extensions.webappext.ServletExtension;
import com.ibm.ejs.models.base.extensions.webappext.WebAppExtension;
import com.ibm.ejs.models.base.extensions.webappext.WebAppExtensionsHelper;
import com.ibm.etools.commonarchive.ApplicationClientFile;
import com.ibm.etools.commonarchive.CommonarchiveFactory;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.etools.commonarchive.EJBComponent;
import com.ibm.etools.commonarchive.WARFile;
import com.ibm.etools.commonarchive.impl.CommonarchiveFactoryImpl;
import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;
import com.ibm.etools.environment.common.StatusMonitor;
import com.ibm.etools.environment.resource.ResourceException;
import com.ibm.etools.environment.resource.ResourceManager;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.console.ClientEditWSClientXMLTask;
import com.ibm.wsdk.tools.tasks.console.WSDKException;
import com.ibm.wsdk.tools.tasks.internal.ClientBuildArchiveAbstractCommand;
import com.ibm.wsdk.webservice.datamodel.BasicElement;

import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jst.j2ee.application.Application;
import org.eclipse.jst.j2ee.application.Module;
import org.eclipse.jst.j2ee.application.WebModule;
import org.eclipse.jst.j2ee.client.ApplicationClient;
import org.eclipse.jst.j2ee.commonarchivecore.internal.Archive;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.File;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleRef;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.DuplicateObjectException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.OpenFailureException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.ReopenException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.SaveFailureException;
import org.eclipse.jst.j2ee.ejb.EJBJar;
import org.eclipse.jst.j2ee.ejb.EjbFactory;
import org.eclipse.jst.j2ee.ejb.Session;
import org.eclipse.jst.j2ee.ejb.SessionType;
import org.eclipse.jst.j2ee.ejb.TransactionType;
import org.eclipse.jst.j2ee.ejb.internal.impl.EjbFactoryImpl;
import org.eclipse.jst.j2ee.webapplication.Servlet;
import org.eclipse.jst.j2ee.webapplication.ServletMapping;
import org.eclipse.jst.j2ee.webapplication.ServletType;
import org.eclipse.jst.j2ee.webapplication.WebApp;
import org.eclipse.jst.j2ee.webapplication.WebapplicationFactory;
import org.eclipse.jst.j2ee.webapplication.internal.impl.WebapplicationFactoryImpl;

/**
 * Status objects built here use severity 1 for progress reports, 4 for failures and 0 for the
 * final success result.
 */
public class ClientBuildArchiveCommand extends ClientBuildArchiveAbstractCommand {

	/**
	 * Source of the entities and, through getJavaEntity(), of the EAR file name used both when
	 * opening the archive and when reporting it.
	 */
	protected KeyToolsDataModel model;
	/**
	 * These factories are fetched in execute, not in the constructor, so they stay null until
	 * execute runs.
	 */
	CommonarchiveFactory caFactory;
	WebapplicationFactory waFactory;
	ApplicationbndFactory abFactory;
	ApplicationextFactory aeFactory;
	/**
	 * Application extension created in openEarFile; addToEARFile sets alternate roots on it and
	 * execute attaches it to the EAR just before saving.
	 */
	ApplicationExtension ae;
	/**
	 * Only the JavaEntity elements of the model, kept in model order; execute packages them in
	 * this order.
	 */
	Vector entities;
	/**
	 * The EAR being built; execute opens it and closes it after saving or when a WSDKException
	 * ends the build.
	 */
	EARFile appArchive;
	public static final String NS_URI_WSDL = "http://schemas.xmlsoap.org/wsdl/";
	/**
	 * Status monitor, resource manager and environment are all taken from the Environment passed
	 * to execute.
	 */
	protected StatusMonitor sm;
	protected ResourceManager rm;
	protected Environment env;
	/**
	 * Root searched for the compiled class files; in updateDescriptors its string form is also the
	 * prefix cut from found URLs to get class names.
	 */
	protected URL baseURL;

/**
 * Reads the model's enumeration for getNumberOfElements() steps and keeps only the JavaEntity
 * elements; other BasicElement kinds are dropped.
 */
public
ClientBuildArchiveCommand(KeyToolsDataModel model, URL baseURL) {
	this.model = model;
	entities = new Vector();
	this.baseURL = baseURL;
	Enumeration enumeration = this.model.getElements();
	for (int i = 0; i < this.model.getNumberOfElements(); i++) {
		BasicElement be = (BasicElement) enumeration.nextElement();
		if (be instanceof JavaEntity) {
			entities.addElement((JavaEntity) be);
		}
	}
}

/**
 * Client types are compared case-insensitively. 'ejb' rewrites the client XML and then packages a
 * jar, 'application' packages an app client jar, 'servlet' builds <project>.war, and any other
 * type is skipped. On success it returns severity 0 with no message. Save and reopen failures and
 * any WSDKException return severity 4.
 */
public Status execute(Environment env) {
	this.env=env;
	rm = env.getResourceManager();
	sm = env.getStatusMonitor();
	caFactory = CommonarchiveFactoryImpl.getActiveFactory();
	waFactory = WebapplicationFactoryImpl.getActiveFactory();
	abFactory = ApplicationbndFactoryImpl.getActiveFactory();
	aeFactory = ApplicationextFactoryImpl.getActiveFactory();
	try {
		// The EAR must be opened first, because opening also creates ae, which the servlet path
		// and the save below depend on.
		appArchive = openEarFile();
		for (int i = 0; i < entities.size(); i++) {
			JavaEntity je = (JavaEntity) entities.elementAt(i);

			if (je.getClientType().toLowerCase().equals("ejb")) {
				updateClientXML(je);
				EJBJarFile ejbJarFile = createEJBJarFile(je);
				updateDescriptors(ejbJarFile, je);
				addEJBToEar(ejbJarFile, je);
			} else if (je.getClientType().toLowerCase().equals("application")) {
				ApplicationClientFile appJarFile = createAppJarFile(je);
				updateDescriptors(appJarFile, je);
				addAppToEar(appJarFile, je);
			} else if (je.getClientType().toLowerCase().equals("servlet")) {
				// For project 'Client' the WAR URI is 'Client.war'; addToEARFile uses this same
				// string to find and replace an earlier module.
				String warFileName = new StringBuffer()
				.append(je.getProjectName()).append(".war")
				.toString();
				WARFile warFile = createWARFile(je, warFileName);
				addToEARFile(warFile, warFileName, je);
			}
		}
		// Save and reopen failures are returned to the caller.
		try {
			// The extension is attached before save so that the reload interval and any alternate
			// roots set on ae are written out.
			appArchive.setExtensions(ae);
			appArchive.save();
			JavaEntity je = model.getJavaEntity();

			SimpleStatus ss = new SimpleStatus("id?",
			Messages.getFormattedString("ClientBuildArchiveTask.archive_generated",
			new Object[] {je.getEarFileName()}),
			1);
			// Progress report (severity 1) naming the EAR file; the method still goes on to return
			// its own success status afterwards.
			sm.reportStatus(ss);
		} catch (SaveFailureException fe) {
			SimpleStatus ss = new SimpleStatus("id?",
			Messages.getString("ClientBuildArchiveTask.save_failure_exception")+fe.getMessage(), 4);
			return ss;

		} catch (ReopenException re) {
			SimpleStatus ss = new SimpleStatus("id?",
			Messages.getString("ClientBuildArchiveTask.reopen_exception")+re.getMessage(), 4);
			return ss;
		} finally {
			// Runs after a successful save and after either caught save error, so the EAR is
			// released before any of those statuses is returned.
			appArchive.close();
		}
	} catch (WSDKException we) {
		if (appArchive != null)
			appArchive.close();
		// The exception's message becomes the status text, and severity 4 marks the build as
		// failed.
		return new SimpleStatus("id?", we.getMessage(), 4);
	}

	return new SimpleStatus("id?", null, 0);
}

/**
 * Creates a new initialized EAR at the data model's EAR path, sets its display name, resets its
 * bindings and fills ae as a side effect.
 */
protected EARFile openEarFile() {
	// Left false, so the createEARFileInitialized branch below is the one taken.
	boolean pre52SPath = false;
	try {
		// The result of exists is not used; the call turns a ResourceException on the EAR location
		// into a WSDKException carrying the open-error message.
		rm.exists(model.getJavaEntity().getEarFileName());
		} catch (ResourceException re) {
			throw new WSDKException(Messages.getFormattedString("ClientBuildArchiveTask.open_EAR_error",
			new Object[] { model.getJavaEntity().getEarFileName() }
			)+re.getMessage());
		}

		EARFile earFile;
		try {
			if (pre52SPath)
				earFile = caFactory.openEARFile(model.getJavaEntity().getEarFileName().getFile());
			else
				earFile = caFactory.createEARFileInitialized(model.getJavaEntity().getEarFileName().getFile());
			} catch (OpenFailureException oe) {
				throw new WSDKException(Messages.getFormattedString("ClientBuildArchiveTask.open_EAR_error",
				new Object[] { model.getJavaEntity().getEarFileName() }
				)+oe.getMessage());
			}

			// The name must contain '.ear'; everything before its first occurrence becomes the
			// display name, e.g. 'Client.ear' gives 'Client'.
			String appName = earFile.getName().substring(0, earFile.getName().indexOf(".ear"));
			Application app = earFile.getDeploymentDescriptor();
			app.setDisplayName(appName);

			ApplicationBinding abnd = ApplicationBindingsHelper.getApplicationBinding(app);
			earFile.setBindings(abnd);


			// The app name starts null and addEJBToEar later sets it to the project name; a new
			// authorization table and run-as map replace any earlier ones.
			abnd.setAppName(null);
			abnd.setAuthorizationTable(abFactory.createAuthorizationTable());
			abnd.setRunAsMap(abFactory.createRunAsMap());


			ae = ApplicationExtensionsHelper.getApplicationExtension(app);	
			// Application-wide reload interval of 3, with the session context not shared.
			ae.setReloadInterval(3);		
			ae.setSharedSessionContext(false);	
			return earFile;
		}

		/**
		 * Removes each archive entry that filterFilesByPrefix returns for the prefix; jars use it
		 * as well as WARs, and a null list removes nothing.
		 */
		protected void removeFilesByPrefixFromWar(Archive arc, String prefix) {
			List list = arc.filterFilesByPrefix(prefix);
			if (list != null) {
				for (int i = 0; i < list.size(); i++)
					arc.remove((File) list.get(i));
			}
		}

		/**
		 * Opens the working directory as an application client archive and names it <project>.jar.
		 * It then strips build leftovers: entries under 'buildclient' and any entry whose name
		 * ends, in any case, with .ear, .java, .war or .ear.backup. An open failure becomes a
		 * WSDKException.
		 */
		protected ApplicationClientFile createAppJarFile(JavaEntity je) {
			ApplicationClientFile appJarFile;
			try {
				appJarFile = caFactory.openApplicationClientFile(je.getWorkingDirectory());
            } catch (OpenFailureException e) {
			    throw new WSDKException(Messages.getString("ClientBuildArchiveTask.source_file_access"));
            }
			
			appJarFile.setURI(new StringBuffer().append(je.getProjectName()).append(".jar").toString());

			removeFilesByPrefixFromWar(appJarFile, "buildclient");
			//delete ear, java, war from jar
			EList elist = appJarFile.getFiles();
			if (elist != null) {
				// Matches are gathered first and removed in a second loop, so the scan never
				// indexes a list it is shrinking.
				Vector toRemove = new Vector();
				for (int i = 0; i < elist.size(); i++) {
					File thisFile = (File) elist.get(i);
					String name = thisFile.getName().toLowerCase();
					if ((name.endsWith(".ear")) || (name.endsWith(".java")) || (name.endsWith(".war")) || (name.endsWith(".ear.backup")))
						toRemove.add(thisFile);
				}
				for (int i = 0; i < toRemove.size(); i++)
					appJarFile.remove((File) toRemove.get(i));
			}
			return appJarFile;
		}

		/**
		 * Sets what an app client needs to launch: the entity's main class as the manifest main
		 * class, and the project name as the display name.
		 */
		protected void updateDescriptors(ApplicationClientFile appJarFile, JavaEntity je) {
			// update descriptor
			ApplicationClient appClient = appJarFile.getDeploymentDescriptor();

			// note: we need to set the main class name in the Manifest and
			// the display name in the DD
			appJarFile.getManifest().setMainClass(je.getMain());  
			appClient.setDisplayName(je.getProjectName());
		}

		/**
		 * Replaces any earlier copy of this project's client in the EAR, attaches fresh bindings
		 * and extensions, then adds a copy. A WAR of the same project is also removed.
		 */
		protected void addAppToEar(ApplicationClientFile appClientFile, JavaEntity je) {
			String clientUri = appClientFile.getURI();

			// get module.
			Application app = appArchive.getDeploymentDescriptor();
			Module module = app.getFirstModule(new StringBuffer().append(je.getProjectName()).append(".jar").toString());
			// A matching URI removes the old client archive; clearing the module's application,
			// URI and alt DD detaches its entry so the rebuilt jar can take its place.
			if (module != null) {
				//Remove the jar from the list of application client files
				List clientFiles = appArchive.getApplicationClientFiles();
				for (int i = 0; i < clientFiles.size(); i++) {
					ApplicationClientFile currentClientFile = (ApplicationClientFile) clientFiles.get(i);
					if (currentClientFile.getURI().equals(clientUri)) {
						currentClientFile.setContainer(null);
						appArchive.remove(currentClientFile);
					}
				}
				module.setApplication(null);
				module.setUri(null);
				module.setAltDD(null);
			}

			// Set the Bindings and Extensions into the ApplicationClientFile

			appClientFile.setBindings(ApplicationClientBindingsHelper.getApplicationClientBinding(appClientFile.getDeploymentDescriptor()));

			appClientFile.setExtensions(ApplicationClientExtensionsHelper.getApplicationClientExtension(appClientFile.getDeploymentDescriptor()));

			// For the WAR module only the application link is cleared; its URI is left as it was.
			module = app.getFirstModule(new StringBuffer().append(je.getProjectName()).append(".war").toString());
			if (module != null) {
				//Remove the war from the list of war files
				List warFiles = appArchive.getWARFiles();
				for (int i = 0; i < warFiles.size(); i++) {
					WARFile currentWARFile = (WARFile) warFiles.get(i);
					if (currentWARFile.getURI().equals(new StringBuffer().append(je.getProjectName()).append(".war").toString())) {
						appArchive.remove(currentWARFile);
					}
				}
				module.setApplication(null);
			}

			//Add the file to the aggregator
			try {
				// A DuplicateObjectException here ends the build with an error naming both the
				// file and the EAR.
				appArchive.addCopy((ModuleFile) appClientFile);
			} catch (DuplicateObjectException e) {
				throw new WSDKException(Messages.getFormattedString("ClientBuildArchiveTask.addcopy_error",
				new Object[] { appClientFile.getName(),
				appArchive.getName() })+e.getMessage());
			}

			// The report reuses the 'added_ejb' message for an application client, with the client
			// URI as its argument.
			SimpleStatus ss = new SimpleStatus("id?",
			Messages.getFormattedString("ClientBuildArchiveTask.added_ejb",
			new Object[] { clientUri }),
			1);
			sm.reportStatus(ss);
		}

		/**
		 * Updates the client XML with the simple name of the EJB class found under the base URL.
		 */
		private void updateClientXML(JavaEntity je) {
			// With working directory 'work' and separator '/', the offset is '/work/' (6
			// characters). A found file '/work/pkg/MyEJB.class' then gives class 'pkg.MyEJB' and
			// EJB name 'MyEJB'. The found path must start with that offset for the cut to land
			// right.
			String offset = new StringBuffer().append(rm.getSeparatorChar()).append(je.getWorkingDirectory()).append(rm.getSeparatorChar()).toString();
            URL url = null;
			url = Util.findPathFragment(baseURL, "EJB.class", env);
            if (url != null) {
            	String urlString = url.getFile();
            	String className = urlString.substring(offset.length(), urlString.lastIndexOf(".class")).replace('/', '.');
            	String ejbName = className.substring(className.lastIndexOf(".") + 1);
            	// The simple bean name goes to the client XML edit task, which runs here before
            	// the EJB jar is packaged.
            	ClientEditWSClientXMLTask eca = new ClientEditWSClientXMLTask(model, ejbName);
            	eca.execute();
            } else {    	    	
            	// Without an EJB class the ejb path cannot continue, so the whole build stops.
            	throw new WSDKException(Messages.getString("ClientBuildArchiveTask.no_ejb_class"));
            } 
		}

		/**
		 * Builds a component from a newly created session descriptor, a new bean binding and a new
		 * session extension. The binding and the extension are pointed at the given session.
		 * updateDescriptors then fills in the module binding, the JNDI name and the jar extension.
		 */
		protected EJBComponent createEJBComponent(Session session) {
        	EjbFactory efactory = EjbFactoryImpl.getActiveFactory();
        	EjbbndFactory bfactory = EjbbndFactoryImpl.getActiveFactory();
        	EjbextFactory xfactory = EjbextFactoryImpl.eINSTANCE;        	

        	EJBComponent component = CommonarchiveFactoryImpl.getActiveFactory()
        	.createEJBComponent();

        	component.setDeploymentDescriptor(efactory.createSession());
        	component.setBindings(bfactory.createEnterpriseBeanBinding());
        	component.setExtensions(xfactory.createSessionExtension());

        	component.getBindings().setEnterpriseBean(session);
        	component.getExtensions().setEnterpriseBean(session);
			return component;
		}

		/**
		 * Same packaging as createAppJarFile, but opened as an EJB jar: taken from the working
		 * directory, named <project>.jar and stripped of build leftovers.
		 */
		protected EJBJarFile createEJBJarFile(JavaEntity je) {

			EJBJarFile ejbJarFile;
				try {
					ejbJarFile = caFactory.openEJBJarFile(je.getWorkingDirectory());
					ejbJarFile.setURI(new StringBuffer().append(je.getProjectName()).append(".jar").toString());
                } catch (OpenFailureException e) {
			    throw new WSDKException(Messages.getString("ClientBuildArchiveTask.source_file_access"));
                }

			removeFilesByPrefixFromWar(ejbJarFile, "buildclient");

			//delete ear, java, war from jar
			EList elist = ejbJarFile.getFiles();
			if (elist != null) {
				Vector toRemove = new Vector();
				for (int i = 0; i < elist.size(); i++) {
					File thisFile = (File) elist.get(i);
					String name = thisFile.getName().toLowerCase();
					if ((name.endsWith(".ear")) || (name.endsWith(".java")) || (name.endsWith(".war")) || (name.endsWith(".ear.backup")))
						toRemove.add(thisFile);
				}
				for (int i = 0; i < toRemove.size(); i++)
					ejbJarFile.remove((File) toRemove.get(i));
			}
			return ejbJarFile;
		}

		/**
		 * Describes the jar's first session bean from the compiled classes. Home, remote and bean
		 * class names come from URLs found under baseURL; the remote name is taken from the entity
		 * instead when it is set. Any class that is not found throws WSDKException.
		 */
		protected void updateDescriptors(EJBJarFile ejbJarFile, JavaEntity je) {

			// update descriptor
			EJBJar ejbJar;
			String beanName = null;
			String homeClassName = null;
			String remoteClassName = null;
			String ejbClassName = null;
			// Cutting baseURL's text from a found URL leaves the relative path; with base
			// 'file:/b/' and 'file:/b/pkg/MyHome.class' the home class is 'pkg.MyHome'.
			String offset = baseURL.toString();

			URL url = null;

			url = Util.findPathFragment(baseURL, "Home.class", env);
			if (url != null) {
				String urlString = url.toString();
				homeClassName = urlString.substring(offset.length(), urlString.indexOf(".class")).replace('/', '.');
			} else {
	    	    	throw new WSDKException(Messages.getString("ClientBuildArchiveTask.no_home_interface_class"));
			}
			// A remote interface named on the entity skips the 'Interface.class' search entirely.
			remoteClassName = je.getRemoteInterface();
			if (remoteClassName == null) {
				url = Util.findPathFragment(baseURL, "Interface.class", env);
				if (url == null)
					throw new WSDKException(Messages.getString("ClientBuildArchiveTask.no_remote_interface_class"));

				String urlString = url.toString();
				remoteClassName = urlString.substring(offset.length(), urlString.indexOf(".class")).replace('/', '.');
			}

			url = Util.findPathFragment(baseURL, "EJB.class", env);
			if (url != null) {
				String urlString = url.toString();
				// The bean name is the simple class name, e.g. 'pkg.MyEJB' gives 'MyEJB'.
				ejbClassName = urlString.substring(offset.length(), urlString.lastIndexOf(".class")).replace('/', '.');
				beanName = ejbClassName.substring(ejbClassName.lastIndexOf(".") + 1);
			} else {
	    	    	throw new WSDKException(Messages.getString("ClientBuildArchiveTask.no_ejb_class"));
			}

			ejbJar = ejbJarFile.getDeploymentDescriptor();
			// The jar must already hold at least one session bean; the first one returned is
			// overwritten, and an empty set fails in next().
			Session session = (Session) ejbJar.getSessionBeans().iterator().next();
			session.setName(beanName);
			// Container-managed transactions and the stateless session type are set whatever the
			// jar held before.
			session.setTransactionType(TransactionType.get(TransactionType.CONTAINER));
			session.setSessionType(SessionType.get(SessionType.STATELESS));
			session.setHomeInterfaceName(homeClassName);
			session.setRemoteInterfaceName(remoteClassName);
			session.setEjbClassName(ejbClassName);
			session.setEjbJar(ejbJar);

			EJBComponent ejbComponent = createEJBComponent(session);

			EJBJarBinding ejbJarBinding = EJBBindingsHelper.getEJBJarBinding(ejbJar);

			EnterpriseBeanBinding enterpriseBeanBinding = ejbComponent.getBindings();
			enterpriseBeanBinding.setModuleBinding(ejbJarBinding);
			// The JNDI name is 'ejb/' plus the home class as a path, e.g. 'pkg.MyHome' gives
			// 'ejb/pkg/MyHome'.
			enterpriseBeanBinding.setJndiName(new StringBuffer().append("ejb/").append(
            homeClassName.replace('.', '/')).toString());

			EJBJarExtension ejbJarExtension = EjbExtensionsHelper.getEJBJarExtension(ejbJar);			
			ejbComponent.getExtensions().setEjbJarExtension(ejbJarExtension);

		}

		/**
		 * Counterpart of addAppToEar for EJB jars. It removes an earlier <project>.jar and any
		 * <project>.war, records the project as the EAR's application name in the bindings, adds a
		 * copy and reports it.
		 */
		protected void addEJBToEar(EJBJarFile ejbFile, JavaEntity je) {
			String ejbUri = ejbFile.getURI();

			// get module.
			Application app = appArchive.getDeploymentDescriptor();
			Module module = app.getFirstModule(new StringBuffer().append(je.getProjectName()).append(".jar").toString());
			if (module != null) {
				//Remove the jar from the list of jar files
				List ejbFiles = appArchive.getEJBJarFiles();
				for (int i = 0; i < ejbFiles.size(); i++) {
					EJBJarFile currentFile = (EJBJarFile) ejbFiles.get(i);
					if (currentFile.getURI().equals(ejbUri)) {
						currentFile.setContainer(null);
						appArchive.remove(currentFile);
					}
				}
				module.setApplication(null);
				module.setUri(null);
				module.setAltDD(null);
			}

			// Set the application name in the EAR bindings

			ApplicationBinding abnd = appArchive.getBindings();
			// Overwrites the null app name set in openEarFile; with several EJB entities, the last
			// one processed wins.
			abnd.setAppName(je.getProjectName());
			appArchive.setBindings(abnd);

			module = app.getFirstModule(new StringBuffer().append(je.getProjectName()).append(".war").toString());
			if (module != null) {
				//Remove the war from the list of war files
				List warFiles = appArchive.getWARFiles();
				for (int i = 0; i < warFiles.size(); i++) {
					WARFile currentWARFile = (WARFile) warFiles.get(i);
					if (currentWARFile.getURI().equals(new StringBuffer().append(je.getProjectName()).append(".war").toString())) {
						appArchive.remove(currentWARFile);
					}
				}
				module.setApplication(null);
			}

			//Add the file to the aggregator
			try {
				appArchive.addCopy((ModuleFile) ejbFile);
			} catch (DuplicateObjectException e) {
				throw new WSDKException(Messages.getFormattedString("ClientBuildArchiveTask.addcopy_error",
				new Object[] { ejbFile.getName(),
				appArchive.getName() })+e.getMessage());
			}

			SimpleStatus ss = new SimpleStatus("id?",
			Messages.getFormattedString("ClientBuildArchiveTask.added_ejb",
			new Object[] { ejbUri }),
			1);
			sm.reportStatus(ss);
		}

		/**
		 * Any failure throws, so a partly configured WAR never reaches the EAR.
		 */
		private WARFile createWARFile(JavaEntity je, String uri) {
			WARFile warFile;
				try {
					// An open failure throws before the second try, so it keeps the source-access
					// message rather than the caught-exception one.
					warFile = caFactory.openWARFile(je.getWorkingDirectory());
                } catch (OpenFailureException e) {
			    throw new WSDKException(Messages.getString("ClientBuildArchiveTask.source_file_access"));
                }
			try {
				warFile.setURI(uri);

				// Both spellings of the descriptor folder prefix are removed, along with build
				// leftovers, before the web descriptor is built.
				removeFilesByPrefixFromWar(warFile, "meta-inf");
				removeFilesByPrefixFromWar(warFile, "META-INF");
				removeFilesByPrefixFromWar(warFile, "buildclient");

				//delete ear, java, war from jar
				EList elist = warFile.getFiles();
				if (elist != null) {
					Vector toRemove = new Vector();
					for (int i = 0; i < elist.size(); i++) {
						File thisFile = (File) elist.get(i);
						String name = thisFile.getName().toLowerCase();
						if ((name.endsWith(".ear")) || (name.endsWith(".java")) || (name.endsWith(".war")) || (name.endsWith(".ear.backup")))
							toRemove.add(thisFile);
					}
					for (int i = 0; i < toRemove.size(); i++)
						warFile.remove((File) toRemove.get(i));
				}

				//	Get info for Servlet

				String mainClassName = je.getMain();
				// For main class 'pkg.Client' the servlet name is 'pkg_Client' and the URL pattern
				// 'servlet-client/Client'. A main class with no dot gives lastIndexOf -1, so the
				// whole name is used.
				String servletName = mainClassName.replace('.', '_');
				String displayName = je.getProjectName();
				String servletDisplayName = je.getProjectName();
				String uriPattern = new StringBuffer().append(
            "servlet-client/").append(je.getMain().substring(je.getMain().lastIndexOf(".")+1,je.getMain().length())).toString();

				//create the webapp
				WebApp webApp = warFile.getDeploymentDescriptor();
				webApp.setDisplayName(displayName);

				Servlet servlet = waFactory.createServlet();
				servlet.setDisplayName(servletDisplayName);
				servlet.setServletName(servletName);
				servlet.setWebApp(webApp);
				// A load-on-startup value of 1 has the container create the servlet when the web
				// module starts.
				servlet.setLoadOnStartup(new Integer(1));

				ServletType servletType = waFactory.createServletType();
				servletType.setClassName(mainClassName);
				servlet.setWebType(servletType);

				ServletMapping servletMapping = waFactory.createServletMapping();
				servletMapping.setUrlPattern(uriPattern);
				servletMapping.setWebApp(webApp);
				servletMapping.setServlet(servlet);

				// The binding and extension come from the descriptor the servlet was just attached
				// to, and the WAR is bound to 'default_host'.
				WebAppBinding webAppBinding = WebAppBindingsHelper.getWebAppBinding(servlet.getWebApp());
				webAppBinding.setVirtualHostName("default_host");
				warFile.setBindings(webAppBinding);

				WebAppExtension webAppExtension = WebAppExtensionsHelper.getWebAppExtension(servlet.getWebApp());
				webAppExtension.setReloadInterval(3);
				webAppExtension.setReloadingEnabled(true);
				webAppExtension.setFileServingEnabled(true);
				webAppExtension.setDirectoryBrowsingEnabled(false);
				webAppExtension.setServeServletsByClassnameEnabled(false);
				webAppExtension.setPreCompileJSPs(false);
				webAppExtension.setAutoRequestEncoding(false);
				webAppExtension.setAutoResponseEncoding(false);
				webAppExtension.setDefaultErrorPage(null);
				webAppExtension.setAdditionalClassPath(null);
				ServletExtension servletExt = webAppExtension.getServletExtension(servlet);
				LocalTransaction lt = (new LocaltranFactoryImpl()).createLocalTransaction();
				servletExt.setLocalTransaction(lt);
				lt.setUnresolvedAction(
				LocalTransactionUnresolvedActionKind.get(0));
				webAppExtension.defaultDirtied(webAppExtension.getServletExtension(servlet));

				warFile.setExtensions(webAppExtension);

				//end create WARFile

			} catch (Exception ee) {
				// Any failure while building the descriptor, including a runtime one, is rewrapped
				// with the caught-exception prefix; the status object only assembles the message.
				SimpleStatus ss = new SimpleStatus("id?",
				Messages.getString("ClientBuildArchiveTask.caught_exception")+ee.getMessage(), 4);
				throw new WSDKException(ss.getMessage());
			}
			return warFile;
		}

		/**
		 * Puts the WAR into the EAR under uri. Any earlier WAR with that URI is removed and its
		 * module detached. The new WAR is added by reference, and its context root is taken from
		 * the entity's WSDL.
		 */
		protected void addToEARFile(WARFile warFile, String uri, JavaEntity je) {
			// get module.
			Application app = appArchive.getDeploymentDescriptor();
			Module module = app.getFirstModule(uri);
			if (module != null) {
				//Remove the war from the list of war files
				List warFiles = appArchive.getWARFiles();
				for (int i = 0; i < warFiles.size(); i++) {
					WARFile currentWARFile = (WARFile) warFiles.get(i);
					if (currentWARFile.getURI().equals(uri)) {
						appArchive.remove(currentWARFile);
					}
				}
				module.setApplication(null);
			}

			//Add the file to the aggregator
			ModuleRef mf = null;
			try {
				// A duplicate leaves no module to set the context root on, so it ends the build.
				mf = appArchive.addCopyRef(warFile);
				// The reference gets the URI so that the getFirstModule(uri) lookup below finds
				// the new module.
				mf.setURI(uri);

			} catch (DuplicateObjectException e) {
				SimpleStatus ss = new SimpleStatus("id?",
				Messages.getString("ClientBuildArchiveTask.duplicate_object_exception")+e.getMessage(), 4);
				throw new WSDKException(ss.getMessage());
			}

			// set the app.xml
			WebModule wm = (WebModule) app.getFirstModule(uri);
			wm.setContextRoot(je.getWSDL().getContextRoot());
			SimpleStatus ss = new SimpleStatus("id?",
			Messages.getFormattedString("ClientBuildArchiveTask.added_web_module",
			new Object[] { je.getWSDL().getContextRoot() }
			),
			1);
			sm.reportStatus(ss);

			// to make sure that the servlet can be served out of the application
			// server we need to set the altroot in the WebModuleExtension
			if (module==null){
				WebModuleExtension wme = (WebModuleExtension)ae.getModuleExtension(wm);
				wme.setAltRoot(new StringBuffer().append("ALT-INF/").append(uri).toString());
				ae.defaultDirtied(wme);
			}
		}
	}
