package com.ibm.wsdk.tools.tasks;

import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationBinding;
import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationBindingsHelper;
import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationbndFactory;
import com.ibm.ejs.models.base.bindings.applicationbnd.AuthorizationTable;
import com.ibm.ejs.models.base.bindings.applicationbnd.RunAsMap;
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
import com.ibm.ejs.models.base.extensions.ejbext.EnterpriseBeanExtension;
import com.ibm.ejs.models.base.extensions.ejbext.impl.EjbextFactoryImpl;
import com.ibm.ejs.models.base.extensions.webappext.ServletExtension;
import com.ibm.ejs.models.base.extensions.webappext.WebAppExtension;
import com.ibm.ejs.models.base.extensions.webappext.WebAppExtensionsHelper;
import com.ibm.etools.application.Application;
import com.ibm.etools.application.Module;
import com.ibm.etools.application.WebModule;
import com.ibm.etools.client.ApplicationClient;
import com.ibm.etools.commonarchive.ApplicationClientFile;
import com.ibm.etools.commonarchive.CommonarchiveFactory;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.etools.commonarchive.EJBComponent;
import com.ibm.etools.commonarchive.WARFile;
import com.ibm.etools.commonarchive.impl.CommonarchiveFactoryImpl;
import com.ibm.etools.ejb.EJBJar;
import com.ibm.etools.ejb.EjbFactory;
import com.ibm.etools.ejb.Session;
import com.ibm.etools.ejb.SessionType;
import com.ibm.etools.ejb.TransactionType;
import com.ibm.etools.ejb.impl.EjbFactoryImpl;
import com.ibm.etools.environment.command.AbstractCommand;
import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;
import com.ibm.etools.environment.common.StatusMonitor;
import com.ibm.etools.environment.resource.ResourceException;
import com.ibm.etools.environment.resource.ResourceManager;
import com.ibm.etools.j2ee.commonarchivecore.Archive;
import com.ibm.etools.j2ee.commonarchivecore.EJBJarFile;
import com.ibm.etools.j2ee.commonarchivecore.File;
import com.ibm.etools.j2ee.commonarchivecore.ModuleFile;
import com.ibm.etools.j2ee.commonarchivecore.ModuleRef;
import com.ibm.etools.j2ee.commonarchivecore.exception.DuplicateObjectException;
import com.ibm.etools.j2ee.commonarchivecore.exception.OpenFailureException;
import com.ibm.etools.j2ee.commonarchivecore.exception.ReopenException;
import com.ibm.etools.j2ee.commonarchivecore.exception.SaveFailureException;
import com.ibm.etools.j2ee.commonarchivecore.helpers.ArchiveManifest;
import com.ibm.etools.webapplication.Servlet;
import com.ibm.etools.webapplication.ServletMapping;
import com.ibm.etools.webapplication.ServletType;
import com.ibm.etools.webapplication.WebApp;
import com.ibm.etools.webapplication.WebapplicationFactory;
import com.ibm.etools.webapplication.impl.WebapplicationFactoryImpl;
import com.ibm.etools.webservice.datamodel.BasicElement;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.console.ClientEditWSClientXMLTask;
import com.ibm.wsdk.tools.tasks.console.WSDKException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.common.util.EList;

/** <p>
 * The ClientBuildArchiveCommand class builds a client module for every Java entity
 * in the data model and adds it to the enterprise archive.
 * <ul>
 * <li>"ejb" clients: an EJB jar ("{projectname}.jar") with updated deployment descriptors</li>
 * <li>"application" clients: an application client jar ("{projectname}.jar")</li>
 * <li>"servlet" clients: a web archive ("{projectname}.war") with a servlet for the main class</li>
 * </ul>
 * </p>

 */
public class ClientBuildArchiveCommand extends AbstractCommand
{
	/** data model */
	private KeyToolsDataModel model;

	/** archive factory */
	CommonarchiveFactory caFactory;

	/** WebApplication factory */
	WebapplicationFactory waFactory;

	/** ApplicationBnd factory */
	ApplicationbndFactory abFactory;

	/** ApplicationExt factory */
	ApplicationextFactory aeFactory;

	/** ApplicationExtension extension */
	ApplicationExtension ae;

	/** Vector of JavaEntity objects contained in the KeyToolsDataModel */
	Vector entities;

	/** enterprise archive being built */
	EARFile appArchive;

	/** WSDL namespace URI */
	public static final String NS_URI_WSDL = "http://schemas.xmlsoap.org/wsdl/";

	/** reported status of current operation */
	private StatusMonitor sm;

	/** workbench resource manager */
	private ResourceManager rm;

	/** workbench environment */
	private Environment env;

	/** base URL of the project */
	private URL baseURL;

	/**
	 * ClientBuildArchiveCommand creates and initializes the data model
	 *
	 * @param dataModel the data model
	 * @param url the base URL of the project
	 */
	public ClientBuildArchiveCommand(KeyToolsDataModel dataModel, URL url)
	{
		// initialize data model
		this.model = dataModel;

		// initialize list of entities
		entities = new Vector();

		baseURL = url;

		Enumeration elements = model.getElements();
		// The loop trusts getNumberOfElements() to match the length of the enumeration. Only
		// JavaEntity elements are kept, in their original order.
		for (int i = 0; i < model.getNumberOfElements(); i++) {
			BasicElement next = (BasicElement) elements.nextElement();
			if (next instanceof JavaEntity) {
				entities.addElement((JavaEntity)next);
			}
		}
	}

	/**
	 * execute
	 *
	 * @param env the workbench environment
	 */
	public Status execute(Environment env)
	{
		// The environment is kept in a field because Util.findPathFragment needs it during the
		// class searches.
		this.env = env;
		rm = env.getResourceManager();
		sm = env.getStatusMonitor();

		//get factories
		caFactory = CommonarchiveFactoryImpl.getActiveFactory();
		waFactory = WebapplicationFactoryImpl.getActiveFactory();
		abFactory = ApplicationbndFactoryImpl.getActiveFactory();
		aeFactory = ApplicationextFactoryImpl.getActiveFactory();

		try
		{
			// The EAR must be opened first: it sets appArchive and ae, which every add method
			// below relies on.
			appArchive = openEarFile();

			for (int i = 0; i < entities.size(); i++)
			{
				JavaEntity je = (JavaEntity) entities.elementAt(i);

				// The client type is compared without regard to case and must not be null. An
				// entity of any other type is skipped and adds nothing.
				if (je.getClientType().toLowerCase().equals("ejb"))
				{
					// For "ejb" clients the client XML is updated before the jar is built. If no
					// "EJB.class" is found, the whole run stops before anything is added for this
					// entity.
					updateClientXML(je);
					EJBJarFile ejbJarFile = createEJBJarFile(je);
					updateDescriptors(ejbJarFile, je);
					addEJBToEar(ejbJarFile, je);
				}
				else if (je.getClientType().toLowerCase().equals("application"))
				{
					ApplicationClientFile appJar = createAppJarFile(je);
					updateDescriptors(appJar, je);
					addAppToEar(appJar, je);
				}
				else if (je.getClientType().toLowerCase().equals("servlet"))
				{
					String webArchiveName = je.getProjectName() + ".war";
					WARFile webArchive = createWARFile(je, webArchiveName);
					addToEARFile(webArchive, webArchiveName, je);
				}
			}
			// Save and reopen failures are returned to the caller.
			try
			{
				// The extensions are written back after the loop because addToEARFile may have
				// changed ae while adding web modules.
				appArchive.setExtensions(ae);
				appArchive.save();	
				// The reported name comes from the model's own Java entity, not from the last
				// entity in the loop.
				JavaEntity je = model.getJavaEntity();

				Status generated = new SimpleStatus("id?", Messages.getFormattedString("ClientBuildArchiveTask.archive_generated", new Object[] { je.getEarFileName()}), 1);
				sm.reportStatus(generated);
			}
			catch (SaveFailureException e)
			{
				Status saveFailure = new SimpleStatus("id?", Messages.getString("ClientBuildArchiveTask.save_failure_exception") + e.getMessage(), 4);
				return saveFailure;
			}
			catch (ReopenException e)
			{
				Status reopenFailure = new SimpleStatus("id?", Messages.getString("ClientBuildArchiveTask.reopen_exception") + e.getMessage(), 4);
				return reopenFailure;
			}
			finally
			{
				appArchive.close();
			}
		}
		catch (WSDKException e)
		{
			// A WSDKException from any step stops the run before the save, so nothing built so far
			// is written; the EAR is closed.
			if (appArchive != null)
				appArchive.close();
			return new SimpleStatus("id?", e.getMessage(), 4);
		}

		return new SimpleStatus("id?", null, 0);
	}



	/**
	 *
	 * Private Methods
	 *
	 */

	/**
	 * Opens or creates the EAR file named by the data model and initializes
	 * its bindings and extensions.
	 */
	private EARFile openEarFile() 
	{

		EARFile appArchive = null;
		boolean earExist = false;
		try
		{
			//check if the ear exist
			earExist = rm.exists(model.getJavaEntity().getEarFileName());
		}
		catch (ResourceException e)
		{
			throw new WSDKException(Messages.getFormattedString("ClientBuildArchiveTask.open_EAR_error", new Object[] { model.getJavaEntity().getEarFileName()}) + e.getMessage());
		}

		if (earExist)
		{
			try
			{
				appArchive = caFactory.openEARFile(model.getJavaEntity().getEarFileName().getFile());
			}
			catch (OpenFailureException e)
			{
				throw new WSDKException(Messages.getFormattedString("ClientBuildArchiveTask.open_EAR_error", new Object[] { model.getJavaEntity().getEarFileName()}) + e.getMessage());
			}
		}
		else
		{
			appArchive = caFactory.createEARFileInitialized(model.getJavaEntity().getEarFileName().getFile());
		}
		
		// The display name is the archive name up to the first ".ear"; for example "Client.ear"
		// gives "Client". The name must contain ".ear", or indexOf returns -1 and substring
		// throws.
		String displayName = appArchive.getName().substring(0, appArchive.getName().indexOf(".ear"));
		Application application = appArchive.getDeploymentDescriptor();
		application.setDisplayName(displayName);
		ApplicationBinding ab = ApplicationBindingsHelper.getApplicationBinding(application);
		appArchive.setBindings(ab);
		// The app name starts out null. addEJBToEar sets it to the project name, so it stays null
		// unless an "ejb" client is added.
		ab.setAppName(null);

		AuthorizationTable at = abFactory.createAuthorizationTable();
		ab.setAuthorizationTable(at);

		RunAsMap ram = abFactory.createRunAsMap();
		ab.setRunAsMap(ram);

		// ae is kept in a field because addToEARFile adds web module extensions to it. execute
		// writes it back to the archive only after all entities are processed.
		ae = ApplicationExtensionsHelper.getApplicationExtension(application);
		ae.setReloadInterval(3L);
		ae.setSharedSessionContext(false);

		return appArchive;
	}

	/**
	 * Removes all files whose names start with the given prefix from the archive.
	 */
	private void removeFilesByPrefixFromWar(Archive war, String prefix)
	{
		// Matching depends on the exact prefix, so createWARFile calls this once for "meta-inf"
		// and once for "META-INF". A null result removes nothing.
		List targetFiles = war.filterFilesByPrefix(prefix);
		if (targetFiles != null)
		{
			for( int i=0; i < targetFiles.size(); i++)
			{
				File f = (File)targetFiles.get(i);
				war.remove(f);
			}
		}
	}

	/**
	 * Opens the working directory as an application client jar and strips
	 * build artifacts from it.
	 *
	 * @param je java entity
	 */
	
	private ApplicationClientFile createAppJarFile(JavaEntity je) 
	{

		ApplicationClientFile appJar = null;

		try
		{
			appJar = caFactory.openApplicationClientFile(je.getWorkingDirectory());
		}
		catch (OpenFailureException e)
		{
			throw new WSDKException(Messages.getString("ClientBuildArchiveTask.source_file_access"));
		}

		appJar.setURI(je.getProjectName() + ".jar");

		removeFilesByPrefixFromWar(appJar, "buildclient");

		EList allFiles = appJar.getFiles();

		if (allFiles != null)
		{

			// Files are gathered first and removed afterwards, so the indexed scan of getFiles()
			// is not shifted if that list reflects the removals.
			Vector condemned = new Vector();

			for (int i = 0; i < allFiles.size(); i++)
			{
				File file = (File) allFiles.get(i);
				String fName = file.getName().toLowerCase();

				// Names are lowercased before the suffix test. ".ear.backup" is listed on its own
				// because it does not end in ".ear".
				if (fName.endsWith(".ear")
					|| fName.endsWith(".java")
					|| fName.endsWith(".war")
					|| fName.endsWith(".ear.backup"))
				{
					condemned.add(file);
				}
			}

			for (int i = 0; i < condemned.size(); i++)
			{
				appJar.remove((File) condemned.get(i));
			}		

			return appJar;
		}

		return appJar;
	}

	/**
	 * Sets the main class in the manifest of the application client .jar file
	 * and sets its display name.
	 *
	 * @param appJar applicationClientFile object
	 * @param je java entity
	 */
	
	private void updateDescriptors(ApplicationClientFile appJar, JavaEntity je)
	{

		ApplicationClient app = (ApplicationClient) appJar.getDeploymentDescriptor();

		ArchiveManifest am = (ArchiveManifest) appJar.getManifest();
		String main = je.getMain();
		am.setMainClass(main);

		app.setDisplayName(je.getProjectName());

	}

	/**
	 * AddAppToEar adds the applicationClient.jar to the .ear file
	 * 
	 * @param app 		applicationClientFile object
	 * @param je 		java entity
	 */
	private void addAppToEar(ApplicationClientFile app, JavaEntity je)
	{

		String uri = app.getURI();

		// get application.xml
		Application application = (Application) appArchive.getDeploymentDescriptor();

		// set up a mod and clobber any current reference

		//get mod object

		Module mod = application.getFirstModule(je.getProjectName() + ".jar");
		// An existing module under the same jar name has its client file removed first, so the
		// copy added below takes its place.
		if (mod != null)
		{
			
			//Remove current application.xml object reference
			List list = appArchive.getApplicationClientFiles();
			for (int i = 0; i < list.size(); i++)
{
				ApplicationClientFile next = (ApplicationClientFile) list.get(i);
				if (next.getURI().equals(uri)) {

					//end current reference
					next.setContainer(null);

					//clobber
					appArchive.remove(next);
				}
			}

			// clear out db just in case
			mod.setApplication(null);
			mod.setUri(null);
			mod.setAltDD(null);
		}

		// set bindings and extensions for app.jar
		app.setBindings(ApplicationClientBindingsHelper.getApplicationClientBinding((ApplicationClient) app.getDeploymentDescriptor()));
		app.setExtensions(ApplicationClientExtensionsHelper.getApplicationClientExtension((ApplicationClient) app.getDeploymentDescriptor()));


	//remove any existing .war module
	Module webMod = application.getFirstModule(je.getProjectName() + ".war");
	// A WAR with the same project name is also removed, so a project built earlier as a "servlet"
	// client is replaced by this jar.
	if (webMod != null)
	{
		
		//Remove current WAR
		List list = appArchive.getWARFiles();
		for (int i = 0; i < list.size(); i++)
		{
			WARFile next = (WARFile) list.get(i);
			if (next.getURI().equals(je.getProjectName() + ".war")) {
				appArchive.remove(next);
		}
	}

	// clear out db just in case
	webMod.setApplication(null);

	}

		//add file to db
		try
		{
			// The archive gets a copy of the client jar, so changes made to app after this point
			// do not reach the EAR.
			appArchive.addCopy((ModuleFile) app);
		}
		catch (DuplicateObjectException e)
		{
			throw new WSDKException(Messages.getFormattedString("ClientBuildArchiveTask.addcopy_error", new Object[] {app.getName(), appArchive.getName()}) + e.getMessage());
		}
	
		Status added = new SimpleStatus("id?", Messages.getFormattedString("ClientBuildArchiveTask.added_ejb", new Object[] { uri }), 1);
		sm.reportStatus(added);
	}


	/***********************
	 *
	 * EJB Methods
	 *
	 */

	/**
	 * Finds the generated EJB class and updates the client XML with its
	 * simple class name.
	 *
	 * @param je java entity
	 */
	
	private void updateClientXML(JavaEntity je)
	{

		String projectDir = rm.getSeparatorChar() + je.getWorkingDirectory() + rm.getSeparatorChar() + "META-INF" + rm.getSeparatorChar() + "classes" + rm.getSeparatorChar();		
		String EJBClass = "";

		URL projectDirURL = null;
		try
		{
			projectDirURL = new URL(baseURL, "META-INF" + rm.getSeparatorChar() + "classes");
		}
		catch (MalformedURLException e)
		{}

		URL ejbURL = Util.findPathFragment(projectDirURL, "EJB.class", env);
		
		if (ejbURL != null)
{			EJBClass = ejbURL.getFile();
			// This uses the file part of the URL and the length of projectDir, not the URL string
			// as updateDescriptors does. Only the text after the last dot is used below, so it is
			// the simple class name that must come out right.
			EJBClass = EJBClass.substring(projectDir.length(), EJBClass.lastIndexOf(".class"));
			EJBClass = EJBClass.replace('/','.');
			// Only the simple class name reaches ClientEditWSClientXMLTask; for example
			// "pkg.sub.FooEJB" gives "FooEJB".
			String ejbName = EJBClass.substring(EJBClass.lastIndexOf(".") + 1);
			ClientEditWSClientXMLTask et = new ClientEditWSClientXMLTask(model, ejbName);
			et.execute();
		}
		else
			throw new WSDKException(Messages.getString("ClientBuildArchiveTask.no_ejb_class"));
	}

	/**
	 * Create an EJBComponent
	 *
	 * @param sessionBean an ejb session bean
	 */
	
	private EJBComponent createEJBComponent(Session sessionBean)
	{

		EjbFactory ejbFact = EjbFactoryImpl.getActiveFactory();
		EjbbndFactory ejbBndFact = EjbbndFactoryImpl.getActiveFactory();
		EjbextFactory ejbExtFact = EjbextFactoryImpl.eINSTANCE;

		// The component gets a fresh session descriptor of its own, but its binding and extension
		// point at the given session bean.
		EJBComponent comp = CommonarchiveFactoryImpl.getActiveFactory().createEJBComponent();

		//bean
		comp.setDeploymentDescriptor(ejbFact.createSession());

		//extensions
		comp.setBindings(ejbBndFact.createEnterpriseBeanBinding());
		comp.setExtensions(ejbExtFact.createSessionExtension());

		comp.getBindings().setEnterpriseBean(sessionBean);
		comp.getExtensions().setEnterpriseBean(sessionBean);

		return comp;
	}

	/**
	 * Opens the working directory as an ejb.jar file and strips build
	 * artifacts from it.
	 *
	 * @param je java entity
	 */
	
	private EJBJarFile createEJBJarFile(JavaEntity je) 
	{

		EJBJarFile ejbJar = null;

		try
		{
			ejbJar = caFactory.openEJBJarFile(je.getWorkingDirectory());
			ejbJar.setURI(je.getProjectName() + ".jar");
		}
		catch (OpenFailureException e)
		{
			throw new WSDKException(Messages.getString("ClientBuildArchiveTask.source_file_access"));
		}

		removeFilesByPrefixFromWar(ejbJar, "buildclient");

		EList allFiles = ejbJar.getFiles();

		if (allFiles != null)
		{

			Vector condemned = new Vector();

			for (int i = 0; i < allFiles.size(); i++)
			{
				File file = (File) allFiles.get(i);
				String fName = file.getName().toLowerCase();

				if (fName.endsWith(".ear") || fName.endsWith(".java") || fName.endsWith(".war") || fName.endsWith(".ear.backup"))
				{
					condemned.add(file);
				}
			}

			for (int i = 0; i < condemned.size(); i++)
			{
				ejbJar.remove((File) condemned.get(i));
			}

			return ejbJar;
		}

		return ejbJar;
	}

	/**
	 * Has Two functions
	 * 1.Need to update the ejbJar.xml with the Home.java and Interface.java files from the source the user provided.
	 * 2.Then, generates JndiLookupName and sets the properties in the ejb-jar.xml bindings (ibm-ejb-jar.xmi).
	 *
	 * @param je java entity
	 */
	// update descriptors
	private void updateDescriptors(EJBJarFile ejbJar, JavaEntity je)
	{

		String projectDir = rm.getSeparatorChar() + je.getWorkingDirectory() + rm.getSeparatorChar() + "META-INF" + rm.getSeparatorChar() + "classes" + rm.getSeparatorChar();
		String home = "";
		String ejb = "";

		URL projectDirURL = null;
		try
		{
			// The trailing separator matters: the prefix stripped from each found URL then ends at
			// the separator, so the class names below start without one.
			projectDirURL = new URL(baseURL, "META-INF" + rm.getSeparatorChar() + "classes" + rm.getSeparatorChar());
		}
		catch (MalformedURLException e)
		{}

		URL homeURL = Util.findPathFragment(projectDirURL, "Home.class", env);

		if (homeURL != null)
	{			home = homeURL.toString();
			// The home URL is cut down to the part after projectDirURL and before ".class", then
			// slashes become dots; for example ".../META-INF/classes/pkg/FooHome.class" gives
			// "pkg.FooHome".
			home = home.substring(projectDirURL.toString().length(), home.indexOf(".class"));
			home = home.replace('/','.');
		}
		else
			throw new WSDKException(Messages.getString("ClientBuildArchiveTask.no_home_interface_class"));

		// A remote interface set on the entity takes priority. The search for "Interface.class"
		// runs only when it is null.
		String remote = je.getRemoteInterface();

		if (remote == null) {
			URL remoteURL = Util.findPathFragment(projectDirURL, "Interface.class", env);
			
			if (remoteURL != null) {
				remote = remoteURL.toString();
				remote = remote.substring(projectDirURL.toString().length(), remote.indexOf(".class"));
				remote = remote.replace('/','.');
			} else {
				throw new WSDKException(Messages.getString("ClientBuildArchiveTask.no_remote_interface_class"));
			}
		}

		URL ejbURL = Util.findPathFragment(projectDirURL, "EJB.class", env);
		
		if (ejbURL != null)
	{			ejb = ejbURL.toString();
			ejb = ejb.substring(projectDirURL.toString().length(), ejb.lastIndexOf(".class"));
			ejb = ejb.replace('/','.');
			// The bean takes the simple name of its class, for example "FooEJB". If the name has
			// no dot, lastIndexOf gives -1 and the whole name is kept.
			String beanName = ejb.substring(ejb.lastIndexOf(".") + 1);

			EJBJar ej = (EJBJar) ejbJar.getDeploymentDescriptor();
			List lt = ej.getSessionBeans();
			Iterator it = lt.iterator();
			// Only the first session bean in the descriptor is updated. The descriptor must
			// already hold at least one, or next() throws NoSuchElementException.
			Session sb = (Session) it.next();

			sb.setName(beanName);
			sb.setTransactionType(TransactionType.get(1));
			sb.setSessionType(SessionType.get(1));
			sb.setHomeInterfaceName(home);
			sb.setRemoteInterfaceName(remote);
			sb.setEjbClassName(ejb);
			sb.setEjbJar(ej);

			// createEJBComponent ties the new binding and extension to sb. Both are then linked to
			// the jar-level binding and extension below.
			EJBComponent ec = createEJBComponent(sb);
			//-----
			EJBJarBinding jarBind = EJBBindingsHelper.getEJBJarBinding(ej);
			EnterpriseBeanBinding enBind = (EnterpriseBeanBinding) ec.getBindings();
			enBind.setModuleBinding(jarBind);
			// The JNDI name is the home interface name with dots turned into slashes under "ejb/";
			// for example a home of "pkg.sub.FooHome" gives "ejb/pkg/sub/FooHome".
			String jndiName = "ejb/" + home.replace('.', '/');
			enBind.setJndiName(jndiName);
			//-----
			EJBJarExtension jarExt = EjbExtensionsHelper.getEJBJarExtension(ej);
			EnterpriseBeanExtension enExt = (EnterpriseBeanExtension) ec.getExtensions();
			enExt.setEjbJarExtension(jarExt);
		}
		else		
			throw new WSDKException(Messages.getString("ClientBuildArchiveTask.no_ejb_class"));
	}


	/**
	 * AddEJBToEar() adds the ejb.jar file to the .ear file 
	 *
	 * @param ejb 	EJBJarFile object
	 * @param je 	java entity
	 */
	private void addEJBToEar(EJBJarFile ejb, JavaEntity je)
	{
		String uri = ejb.getURI();

		// get application.xml
		Application application = (Application) appArchive.getDeploymentDescriptor();

		// set up a mod and clobber any current reference
		Module mod = application.getFirstModule(je.getProjectName() + ".jar");
		// This replaces any existing module under the same jar name, as in addAppToEar.
		if (mod != null)
		{
			//Remove current application.xml object reference
			List list = appArchive.getEJBJarFiles();
			for (int i = 0; i < list.size(); i++)
			{
				EJBJarFile next = (EJBJarFile) list.get(i);
				if (next.getURI().equals(uri)) {

				   //end current reference
				   next.setContainer(null);

				   //clobber
				   appArchive.remove(next);
			}
		}

		// clear out db just in case
		mod.setApplication(null);
		mod.setUri(null);
		mod.setAltDD(null);
		}

		ApplicationBinding appBnd = appArchive.getBindings();
		// The application binding takes the project name. With several "ejb" entities, the last
		// one processed sets it.
		appBnd.setAppName(je.getProjectName());
		appArchive.setBindings(appBnd);


	//remove any existing .war module
	Module webMod = application.getFirstModule(je.getProjectName() + ".war");
	// A WAR with the same project name is removed, so the EJB jar replaces a servlet client built
	// from the same project.
	if (webMod != null)
{
		//Remove current WAR
		List list = appArchive.getWARFiles();
		for (int i = 0; i < list.size(); i++)
{
			WARFile next = (WARFile) list.get(i);
			if (next.getURI().equals(je.getProjectName() + ".war")) {
			appArchive.remove(next);
		}
	}

	// clear out db just in case
	webMod.setApplication(null);

	}



		//add file to db
		try
{
			appArchive.addCopy((ModuleFile) ejb);
		}
		catch (DuplicateObjectException e)
{
			throw new WSDKException(Messages.getFormattedString("ClientBuildArchiveTask.addcopy_error", new Object[] {ejb.getName(), appArchive.getName()}) + e.getMessage());
		}

		Status added = new SimpleStatus("id?", Messages.getFormattedString("ClientBuildArchiveTask.added_ejb", new Object[] { uri }), 1);
		sm.reportStatus(added);
	}

	/**
	 * Opens the working directory as a .war file, strips build artifacts and
	 * registers a servlet for the client main class.
	 */
	private WARFile createWARFile(JavaEntity je, String webArchiveName) 
	{

		WARFile warFile = null;

		try
		{
			warFile = (WARFile) caFactory.openWARFile(je.getWorkingDirectory());
		}
		catch (OpenFailureException e)
		{
			throw new WSDKException(Messages.getString("ClientBuildArchiveTask.source_file_access"));
		}

		try
		{
			warFile.setURI(webArchiveName);

			// The META-INF content of the working directory is dropped from the WAR in both
			// spellings, along with the buildclient files.
			removeFilesByPrefixFromWar(warFile, "meta-inf");
			removeFilesByPrefixFromWar(warFile, "META-INF");
			removeFilesByPrefixFromWar(warFile, "buildclient");

			EList allFiles = warFile.getFiles();

			if (allFiles != null)
			{

				Vector condemned = new Vector();

				for (int i = 0; i < allFiles.size(); i++)
				{
					File f = (File) allFiles.get(i);
					String fName = f.getName().toLowerCase();

					if (fName.endsWith(".ear") || fName.endsWith(".java") || fName.endsWith(".war") || fName.endsWith(".ear.backup"))
					{
						condemned.add(f);
					}
				}

				for (int i = 0; i < condemned.size(); i++)
				{
					warFile.remove((File) condemned.get(i));
				}
			}

			String fullName = je.getMain();
			// The servlet name is the main class with dots turned into underscores; for example
			// "pkg.Main" gives "pkg_Main".
			String linkName = fullName.replace('.', '_');
			String warDisplayName = je.getProjectName();
			String servletDisplayName = je.getProjectName();
			// The URL pattern uses the simple name of the main class; for example "pkg.Main" gives
			// "servlet-client/Main". A name with no dot is used whole.
			String urlPattern  = "servlet-client/" + (je.getMain().substring(je.getMain().lastIndexOf(".") + 1, je.getMain().length()));

			WebApp webApp = (WebApp) warFile.getDeploymentDescriptor();
			webApp.setDisplayName(warDisplayName);

			Servlet servlet = waFactory.createServlet();
			servlet.setDisplayName(servletDisplayName);
			servlet.setServletName(linkName);
			servlet.setWebApp(webApp);
			// A load-on-startup of 1 has the container create the servlet when the web module
			// starts.
			servlet.setLoadOnStartup(new Integer(1));

			ServletType st = waFactory.createServletType();
			st.setClassName(fullName);
			servlet.setWebType(st);

			ServletMapping servletMapping = waFactory.createServletMapping();
			servletMapping.setUrlPattern(urlPattern);
			servletMapping.setWebApp(webApp);
			servletMapping.setServlet(servlet);

			// set web app bindings
			WebAppBinding wab = (WebAppBinding) WebAppBindingsHelper.getWebAppBinding(servlet.getWebApp());
			wab.setVirtualHostName("default_host");

			warFile.setBindings(wab);

			// set web app extensions
			WebAppExtension wae = (WebAppExtension) WebAppExtensionsHelper.getWebAppExtension(servlet.getWebApp());
			// This uses the same reload interval of 3 as the application extension in openEarFile.
			wae.setReloadInterval(3);
			wae.setReloadingEnabled(true);
			wae.setFileServingEnabled(true);
			wae.setDirectoryBrowsingEnabled(false);
			wae.setServeServletsByClassnameEnabled(false);
			wae.setPreCompileJSPs(false);
			wae.setAutoRequestEncoding(false);
			wae.setAutoResponseEncoding(false);
			wae.setDefaultErrorPage(null);
			wae.setAdditionalClassPath(null);

			// local transaction extension
			ServletExtension servExt = (ServletExtension)wae.getServletExtension(servlet);
			// Each servlet gets its own local transaction extension, linked through the servlet
			// extension of the web app extension.
			LocalTransaction lt = new LocaltranFactoryImpl().createLocalTransaction();
			servExt.setLocalTransaction(lt);

			lt.setUnresolvedAction(LocalTransactionUnresolvedActionKind.get(0));

			wae.defaultDirtied(wae.getServletExtension(servlet));

			warFile.setExtensions(wae);

		}
		catch (Exception e)
		{
			Status exception = new SimpleStatus("id?", Messages.getString("ClientBuildArchiveTask.caught_exception") + e.getMessage(), 4);
			// A half-configured web archive is not added: the failure ends the run.
			throw new WSDKException(exception.getMessage());
		}

		return warFile;
	}

	/**
	 * AddToEARFile() adds the .war file to the .ear file 
	 *
	 * @param je java entity
	 */
	private void addToEARFile(WARFile webArchive, String webArchiveName, JavaEntity je)
	{

		// get application.xml
		Application application = (Application) appArchive.getDeploymentDescriptor();

		// set up a mod and clobber any current reference
		Module mod = application.getFirstModule(webArchiveName);

		if (mod != null)
		{
			//Remove current WAR
			List list = appArchive.getWARFiles();
			for (int i = 0; i < list.size(); i++)
{
				WARFile next = (WARFile) list.get(i);
				if (next.getURI().equals(webArchiveName)) {
					//clobber
					appArchive.remove(next);
				}
			}

			// clear out db just in case
			mod.setApplication(null);

		}

		//set module ref
		ModuleRef webModRef = null;

		//add file to db
		try
{
			// The module is added as a copy reference, and its URI is set to the archive name so
			// the lookup below finds it. A DuplicateObjectException is reported and processing
			// continues.
			webModRef = appArchive.addCopyRef(webArchive);
			webModRef.setURI(webArchiveName);
		}
		catch (DuplicateObjectException e)
{
			Status duplicateException = new SimpleStatus("id?", Messages.getString("ClientBuildArchiveTask.duplicate_object_exception") + e.getMessage(), 4);
			sm.reportStatus(duplicateException);
		}

		// The web module entry is fetched again after the add so that its context root can be
		// taken from the entity's WSDL.
		WebModule webMod = (WebModule)application.getFirstModule(webArchiveName);
		webMod.setContextRoot(je.getWSDL().getContextRoot());

		Status addedWebMod = new SimpleStatus("id?", Messages.getFormattedString("ClientBuildArchiveTask.added_web_module", new Object[] { je.getWSDL().getContextRoot()}), 1);
		sm.reportStatus(addedWebMod);

		// The alternate root is set only when no module of this name existed before; for example
		// "Foo.war" gives "ALT-INF/Foo.war".
		if (mod == null)
{
			WebModuleExtension wme = (WebModuleExtension) ae.getModuleExtension(webMod);
			wme.setAltRoot("ALT-INF/"+webArchiveName);
			ae.defaultDirtied(wme);
		}
	}
}
