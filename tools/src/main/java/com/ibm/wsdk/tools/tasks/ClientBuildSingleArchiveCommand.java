/*
 * Builds one client EAR from many generated web service clients by folding them into at most one
 * WAR, one application client JAR and one EJB JAR. The constructor sorts the model's elements into
 * servlet, application and EJB groups. execute first merges each group's files and descriptors
 * into its own temp directory beside the project, then opens the EAR and turns each non-empty temp
 * directory into a module. The merge steps rewrite each entity's WSDL output path, and
 * updateDescriptors relies on that rewritten path to match session beans to their classes. The
 * archive factories, baseURL and the EAR handle are inherited command state, set or replaced
 * during execute.
 */
package com.ibm.wsdk.tools.tasks;

import com.ibm.ejs.models.base.bindings.applicationbnd.impl.ApplicationbndFactoryImpl;
import com.ibm.ejs.models.base.bindings.ejbbnd.EJBBindingsHelper;
import com.ibm.ejs.models.base.bindings.ejbbnd.EJBJarBinding;
import com.ibm.ejs.models.base.bindings.ejbbnd.EnterpriseBeanBinding;
import com.ibm.ejs.models.base.bindings.webappbnd.WebAppBinding;
import com.ibm.ejs.models.base.bindings.webappbnd.WebAppBindingsHelper;
import com.ibm.ejs.models.base.extensions.applicationext.impl.ApplicationextFactoryImpl;
import com.ibm.ejs.models.base.extensions.commonext.localtran.LocalTransaction;
import com.ibm.ejs.models.base.extensions.commonext.localtran.LocalTransactionUnresolvedActionKind;
import com.ibm.ejs.models.base.extensions.commonext.localtran.impl.LocaltranFactoryImpl;
import com.ibm.ejs.models.base.extensions.ejbext.EJBJarExtension;
import com.ibm.ejs.models.base.extensions.ejbext.EjbExtensionsHelper;
import com.ibm.ejs.models.base.extensions.webappext.ServletExtension;
import com.ibm.ejs.models.base.extensions.webappext.WebAppExtension;
import com.ibm.ejs.models.base.extensions.webappext.WebAppExtensionsHelper;
import com.ibm.etools.commonarchive.ApplicationClientFile;
import com.ibm.etools.commonarchive.EJBComponent;
import com.ibm.etools.commonarchive.WARFile;
import com.ibm.etools.commonarchive.impl.CommonarchiveFactoryImpl;
import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;
import com.ibm.wsdk.buildtools.XMLEditor;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.BeanEntity;
import com.ibm.wsdk.tools.datamodel.EJBEntity;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.console.ConsoleUtil;
import com.ibm.wsdk.tools.tasks.console.WSDKException;
import com.ibm.wsdk.webservice.datamodel.BasicElement;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.OpenFailureException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.ReopenException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.SaveFailureException;
import org.eclipse.jst.j2ee.ejb.EJBJar;
import org.eclipse.jst.j2ee.ejb.Session;
import org.eclipse.jst.j2ee.ejb.SessionType;
import org.eclipse.jst.j2ee.ejb.TransactionType;
import org.eclipse.jst.j2ee.webapplication.Servlet;
import org.eclipse.jst.j2ee.webapplication.ServletMapping;
import org.eclipse.jst.j2ee.webapplication.ServletType;
import org.eclipse.jst.j2ee.webapplication.WebApp;
import org.eclipse.jst.j2ee.webapplication.internal.impl.WebapplicationFactoryImpl;
import org.eclipse.jst.j2ee.webservice.wsclient.ServiceRef;

/**
 * The three vectors are filled once in the constructor and drive both the merge phase and module
 * creation; a group left empty produces no module at all.
 */
public class ClientBuildSingleArchiveCommand extends ClientBuildArchiveCommand {
	/**
	 * Bean entities whose client type is exactly "servlet"; their merged content becomes the
	 * single WAR, and createWARFile adds one servlet for each entry.
	 */
	Vector servletEntities = new Vector();
	/**
	 * Bean entities whose client type is exactly "application", merged into one application client
	 * JAR.
	 */
	Vector appEntities;
	/**
	 * Every EJBEntity element, merged into one EJB JAR and matched to session beans in
	 * updateDescriptors.
	 */
	Vector ejbEntities = new Vector();
	/**
	 * The temp directories are resolved under currentDir. Each group gets its own, so the three
	 * merges never write into one another's WEB-INF or META-INF content.
	 */
	public static final String BUILD_SINGLE_ARCHIVE_TEMP_DIR = "__WSDK__ctemp__";
	public static final String BUILD_SINGLE_ARCHIVE_APP_TEMP_DIR = "__WSDK_APP_ctemp__";
	public static final String BUILD_SINGLE_ARCHIVE_EJB_TEMP_DIR = "__WSDK_EJB_ctemp__";
	/**
	 * Two levels above the model's Java entity working directory, e.g. "/w/proj/src" gives
	 * "/w/proj/src/../..". Every temp directory path is built from it.
	 */
	private String currentDir;

	public ClientBuildSingleArchiveCommand(KeyToolsDataModel model, URL baseURL) {
		super(model, baseURL);
		appEntities = new Vector();
		currentDir = new StringBuffer(String.valueOf(this.model.getJavaEntity().getWorkingDirectory()))
				.append("/../..").toString();
		Enumeration elements = this.model.getElements();
		// The loop is bounded by getNumberOfElements rather than hasMoreElements, so that count
		// and the enumeration must agree. A BeanEntity with any other client type lands in no
		// group and is left out of the build.
		for (int i = 0; i < this.model.getNumberOfElements(); i++) {
			BasicElement be = (BasicElement) elements.nextElement();
			if (be instanceof BeanEntity) {
				if (((BeanEntity) be).getClientType().equals("servlet")) {
					servletEntities.addElement(be);
				}
				if (((BeanEntity) be).getClientType().equals("application")) {
					appEntities.addElement(be);
				}
			}
			if (be instanceof EJBEntity) {
				ejbEntities.addElement(be);
			}
		}
	}

	/**
	 * Order matters: all three merges run before the EAR is opened, because each module is read
	 * from a temp directory that only its merge fills. Returns a status with a null message and
	 * code 0 when every step succeeds.
	 */
	public Status execute(Environment env) {
		this.env = env;
		rm = env.getResourceManager();
		sm = env.getStatusMonitor();
		// The factories are stored in inherited fields so the module builders below, createWARFile
		// among them, can use them.
		caFactory = CommonarchiveFactoryImpl.getActiveFactory();
		waFactory = WebapplicationFactoryImpl.getActiveFactory();
		abFactory = ApplicationbndFactoryImpl.getActiveFactory();
		aeFactory = ApplicationextFactoryImpl.getActiveFactory();

		WARFile warfile = null;
		ApplicationClientFile appClientFile = null;
		EJBJarFile ejbJarFile = null;

		try {
			mergeServlets(servletEntities);
			mergeApps(appEntities);
			mergeEJBs(ejbEntities);

			appArchive = openEarFile();
			
			if(!servletEntities.isEmpty()){
				// The WAR is named after the root module, e.g. root module "Stock" gives
				// "Stock_WEB.war", and the context root set below becomes "Stock_WEB".
				String warFileName = new StringBuffer(
								String
									.valueOf(KeyToolsDataModel
											.getRootModule())).append("_WEB.war")
							.toString();
				warfile = createWARFile(warFileName);
				//we pick the first bean to set the context root
				JavaEntity jentity = (JavaEntity)servletEntities.get(0);
				jentity.getWSDL().setContextRoot(new StringBuffer(
						String
							.valueOf(KeyToolsDataModel
									.getRootModule()))
							.append("_WEB")
							.toString());
				addToEARFile(warfile, warFileName,  jentity);
			}
			
			if(!appEntities.isEmpty()){
				// A new BeanEntity named after the root module plus "_APP" represents the merged
				// application client. Its working directory points at the APP temp directory that
				// mergeApps filled, so the JAR is built from the merged content.
				JavaEntity jentity = new BeanEntity(
						new StringBuffer(
								String
										.valueOf(KeyToolsDataModel
												.getRootModule())).append("_APP")
								.toString(), model);
				jentity.setProjectName(new StringBuffer(
								String
										.valueOf(KeyToolsDataModel
												.getRootModule())).append("_APP")
								.toString());
				jentity.setWorkingDirectory(new StringBuffer(String.valueOf(currentDir)).append(File.separatorChar)
						.append(BUILD_SINGLE_ARCHIVE_APP_TEMP_DIR).toString());
				// A main class set on the model overrides every per-application main class.
				if(KeyToolsDataModel.getMainClass() != null){
					jentity.setMain(KeyToolsDataModel.getMainClass());
				}else {
					//otherwise use the main class of the first application
					jentity.setMain(((JavaEntity)appEntities.get(0)).getMain());
				}
				// The JAR is created, its descriptors are updated, and only then is it added to
				// the EAR.
				appClientFile = createAppJarFile(jentity);
				updateDescriptors(appClientFile, jentity);
				addAppToEar(appClientFile, jentity);
			}
			
			if(!ejbEntities.isEmpty()){
				try {
					// baseURL is pointed at the EJB temp directory before the JAR is built. If the
					// URL cannot be formed, the previous baseURL stays, and updateDescriptors also
					// falls back to it.
					baseURL = new File(new StringBuffer(String.valueOf(currentDir))
							.append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_EJB_TEMP_DIR).toString()).toURL();
				} catch (MalformedURLException e) {
					// do nothing
				}
				JavaEntity jentity = new BeanEntity(
						new StringBuffer(
								String
										.valueOf(KeyToolsDataModel
												.getRootModule())).append("_EJB")
								.toString(), model);
				jentity.setProjectName(new StringBuffer(
								String
										.valueOf(KeyToolsDataModel
												.getRootModule())).append("_EJB")
								.toString());
				
				jentity.setWorkingDirectory(new StringBuffer(String.valueOf(currentDir)).append(File.separatorChar)
						.append(BUILD_SINGLE_ARCHIVE_EJB_TEMP_DIR).toString());
				ejbJarFile = createEJBJarFile(jentity);
				// This must follow createEJBJarFile, since it edits the session beans in that
				// JAR's deployment descriptor.
				updateDescriptors(ejbJarFile);
				addEJBToEar(ejbJarFile, jentity);
			}
			try {
				// The application extensions held in ae are attached just before saving so that
				// the saved EAR carries them.
				appArchive.setExtensions(ae);
				appArchive.save();
				JavaEntity javaEntity = model.getJavaEntity();
				// On success the message names the EAR file and goes to the status monitor rather
				// than to the caller; execute still returns the plain success status at the end.
				Status earArchiveStatus = new SimpleStatus("id?", Messages
						.getFormattedString(
								"ClientBuildArchiveTask.archive_generated",
								new Object[] { javaEntity.getEarFileName() }),
						1);
				// The catches below return save or reopen failures to the caller.
				sm.reportStatus(earArchiveStatus);
			} catch (SaveFailureException e) {
				Status ear_not_saved_status = new SimpleStatus("id?", Messages
						.getString("ClientBuildArchiveTask.save_failure_exception")
						+ e.getMessage(), 4);
				return ear_not_saved_status;
			} catch (ReopenException e) {
				Status ear_not_saved_status = new SimpleStatus("id?", Messages
						.getString("ClientBuildArchiveTask.reopen_exception")
						+ e.getMessage(), 4);
				return ear_not_saved_status;
			} finally {
				// The finally closes the EAR on every path out of the inner try, the early returns
				// included.
				appArchive.close();
			}
		} catch (WSDKException e) {
			// Any WSDKException from a merge or archive step ends the build here. Later archives
			// are not added and the EAR is closed without being saved.
			if (appArchive != null)
				appArchive.close();
			return new SimpleStatus("id?", e
					.getMessage(), 4);
		}
		return new SimpleStatus("id?", null, 0);
	}
	
	/**
	 * Folds every servlet entity into the WEB temp directory. Each entity's WSDL output is
	 * redirected to WEB-INF/wsdl there and its subdirectories, except META-INF and client-side,
	 * are copied in. Its three descriptor paths are gathered so that each kind can be merged into
	 * one file after the loop. Returns at once on an empty vector, so no temp directory is
	 * touched.
	 */
	private void mergeServlets(Vector beEntities){
		if(beEntities.isEmpty())return;
		String[] webXMLs = new String[beEntities.size()];
		String[] bndXMLs = new String[beEntities.size()];
		String[] extXMLs = new String[beEntities.size()];
		String[] wsdlDests = new String[beEntities.size()];
		String moveToWSDLDir;
		String tempDir = new StringBuffer(String.valueOf(currentDir)).
			append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_TEMP_DIR).
			toString();
		moveToWSDLDir = new StringBuffer(String.valueOf(currentDir)).
			append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_TEMP_DIR)
			.append(File.separatorChar).append("WEB-INF")
			.append(File.separatorChar)
			.append("wsdl").toString();	
		for (int i = 0; i < beEntities.size(); i++) {
			JavaEntity jentity = (JavaEntity) beEntities.get(i);
			webXMLs[i] = jentity.getWebservicesXML();
			bndXMLs[i] = jentity.getIBM_webservices_bndXMI();
			extXMLs[i] = jentity.getIBM_webservices_extXMI();
			// Keeps only the file name part, because lastIndexOf points at the separator, e.g.
			// "/out/a/Stock.wsdl" becomes moveToWSDLDir plus "/Stock.wsdl". The output path must
			// contain a separator, since a -1 index would make substring throw.
			wsdlDests[i] = jentity.getWSDL().getOutput();
			jentity.getWSDL().setOutput(
					new StringBuffer(String.valueOf(moveToWSDLDir)).append(
							wsdlDests[i].substring(
									wsdlDests[i]
											.lastIndexOf(File.separatorChar)))
							.toString());
			// list() gives bare names, so each one is joined back to the working directory below.
			// The working directory must exist as a directory, because list() returns null
			// otherwise.
			String[] resources = new File(jentity.getWorkingDirectory())
					.list();

			for (int j = 0; j < resources.length; j++) {
				File f = new File(new StringBuffer(String.valueOf(jentity
						.getWorkingDirectory())).append(File.separatorChar)
						.append(resources[j]).toString());
				// Plain files at the top of the working directory are never copied; only
				// subdirectories go into the temp directory.
				if (!f.getName().equals("META-INF") && !f.getName().equals("client-side") && f.isDirectory()) {
					try {
						ConsoleUtil.copyDirectory(f.getAbsolutePath(),
								tempDir);
					} catch (FileNotFoundException e1) {
						// Copy failures are rethrown as WSDKException, which execute turns into a
						// failure status.
						throw new WSDKException(Messages
								.getString("ClientOrganiseProjectDirTask.file_not_found")
								+ e1);
					} catch (IOException e1) {
						throw new WSDKException(Messages
								.getString("ClientOrganiseProjectDirTask.copy_error")
								+ e1);
					}
				}
			}
		}
		//we merge the documents
		//web.xml
		XMLEditor.mergeDocuments(webXMLs, "service-ref",
				new StringBuffer(String.valueOf(currentDir)).append(
						File.separatorChar).append(BUILD_SINGLE_ARCHIVE_TEMP_DIR)
						.append("/WEB-INF/web.xml").
						toString());
		// The binding and extension XMI files are merged on their serviceRefs element, while the
		// webservices documents are merged on service-ref. All three outputs land under WEB-INF of
		// the temp directory.
		XMLEditor.mergeDocuments(bndXMLs, "serviceRefs",
				new StringBuffer(String.valueOf(currentDir)).append(
						File.separatorChar).append(BUILD_SINGLE_ARCHIVE_TEMP_DIR)
						.append("/WEB-INF/ibm-webservicesclient-bnd.xmi").
						toString());
		XMLEditor.mergeDocuments(extXMLs, "serviceRefs",
				new StringBuffer(String.valueOf(currentDir)).append(
						File.separatorChar).append(BUILD_SINGLE_ARCHIVE_TEMP_DIR)
						.append("/WEB-INF/ibm-webservicesclient-ext.xmi").
						toString());

	}
	
	/**
	 * Follows the same steps as mergeServlets but writes into the APP temp directory. WSDL files
	 * go to META-INF/wsdl, and the merged descriptors go under META-INF, with the webservices
	 * documents becoming application-client.xml. Here WEB-INF and client-side are the
	 * subdirectories left out, so META-INF content is copied.
	 */
	private void mergeApps(Vector beEntities){
		if(beEntities.isEmpty())return;
		String[] webXMLs = new String[beEntities.size()];
		String[] bndXMLs = new String[beEntities.size()];
		String[] extXMLs = new String[beEntities.size()];
		String[] wsdlDests = new String[beEntities.size()];
		String moveToWSDLDir;
		moveToWSDLDir = new StringBuffer(String.valueOf(currentDir)).
				append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_APP_TEMP_DIR)
				.append(File.separatorChar).append("META-INF")
				.append(File.separatorChar)
				.append("wsdl").toString();
		String tempDir = new StringBuffer(String.valueOf(currentDir)).
				append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_APP_TEMP_DIR).
				toString();
		for (int i = 0; i < beEntities.size(); i++) {
			JavaEntity jentity = (JavaEntity) beEntities.get(i);
			webXMLs[i] = jentity.getWebservicesXML();
			bndXMLs[i] = jentity.getIBM_webservices_bndXMI();
			extXMLs[i] = jentity.getIBM_webservices_extXMI();
			wsdlDests[i] = jentity.getWSDL().getOutput();
			jentity.getWSDL().setOutput(
					new StringBuffer(String.valueOf(moveToWSDLDir)).append(wsdlDests[i].substring(
									wsdlDests[i]
											.lastIndexOf(File.separatorChar)))
							.toString());
			String[] resources = new File(jentity.getWorkingDirectory())
					.list();

			for (int j = 0; j < resources.length; j++) {
				File f = new File(new StringBuffer(String.valueOf(jentity.getWorkingDirectory())).append(File.separatorChar)
						.append(resources[j]).toString());
				if (!f.getName().equals("WEB-INF") && !f.getName().equals("client-side") && f.isDirectory()) {
					try {
						ConsoleUtil.copyDirectory(f.getAbsolutePath(),
								tempDir);
					} catch (FileNotFoundException e1) {
						throw new WSDKException(Messages
								.getString("ClientOrganiseProjectDirTask.file_not_found")
								+ e1);
					} catch (IOException e1) {
						throw new WSDKException(Messages
								.getString("ClientOrganiseProjectDirTask.copy_error")
								+ e1);
					}
				}
			}
		}
		//we merge the documents
		XMLEditor.mergeDocuments(webXMLs, "service-ref",
				new StringBuffer(String.valueOf(currentDir)).append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_APP_TEMP_DIR)
						.append("/META-INF/application-client.xml").toString());
		XMLEditor.mergeDocuments(bndXMLs, "serviceRefs",
				new StringBuffer(String.valueOf(currentDir)).append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_APP_TEMP_DIR)
						.append("/META-INF/ibm-webservicesclient-bnd.xmi").toString());
		XMLEditor.mergeDocuments(extXMLs, "serviceRefs",
				new StringBuffer(String.valueOf(currentDir)).append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_APP_TEMP_DIR)
						.append("/META-INF/ibm-webservicesclient-ext.xmi").toString());
	}
	
	/**
	 * Merges EJB entities into the EJB temp directory in the same pattern, with META-INF/wsdl as
	 * the WSDL target. updateDescriptors later cuts the rewritten WSDL output at META-INF to build
	 * its lookup keys, so this merge must run first.
	 */
	private void mergeEJBs(Vector beEntities){
		if(beEntities.isEmpty())return;
		String[] webXMLs = new String[beEntities.size()];
		String[] bndXMLs = new String[beEntities.size()];
		String[] extXMLs = new String[beEntities.size()];
		String[] wsdlDests = new String[beEntities.size()];
		String moveToWSDLDir;
		moveToWSDLDir = new StringBuffer(String.valueOf(currentDir)).append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_EJB_TEMP_DIR)
				.append(File.separatorChar).append("META-INF").append(File.separatorChar)
				.append("wsdl").toString();
		String tempDir = new StringBuffer(String.valueOf(currentDir)).
				append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_EJB_TEMP_DIR).
				toString();
		for (int i = 0; i < beEntities.size(); i++) {
			JavaEntity jentity = (JavaEntity) beEntities.get(i);
			webXMLs[i] = jentity.getWebservicesXML();
			bndXMLs[i] = jentity.getIBM_webservices_bndXMI();
			extXMLs[i] = jentity.getIBM_webservices_extXMI();
			wsdlDests[i] = jentity.getWSDL().getOutput();
			jentity.getWSDL().setOutput(
					new StringBuffer(String.valueOf(moveToWSDLDir)).append(
							wsdlDests[i].substring(
									wsdlDests[i]
											.lastIndexOf(File.separatorChar)))
							.toString());
			String[] resources = new File(jentity.getWorkingDirectory())
					.list();

			for (int j = 0; j < resources.length; j++) {
				File f = new File(new StringBuffer(
						String.valueOf(jentity.getWorkingDirectory())).
						append(File.separatorChar)
						.append(resources[j]).toString());
				if (!f.getName().equals("WEB-INF") && !f.getName().equals("client-side") && f.isDirectory()) {
					try {
						ConsoleUtil.copyDirectory(f.getAbsolutePath(),
								tempDir);
					} catch (FileNotFoundException e1) {
						throw new WSDKException(Messages
								.getString("ClientOrganiseProjectDirTask.file_not_found")
								+ e1);
					} catch (IOException e1) {
						throw new WSDKException(Messages
								.getString("ClientOrganiseProjectDirTask.copy_error")
								+ e1);
					}
				}
			}
		}
		//we merge the documents
		XMLEditor.mergeDocuments(webXMLs, "session",
				new StringBuffer(String.valueOf(currentDir)).append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_EJB_TEMP_DIR)
						.
						append("/META-INF/ejb-jar.xml").toString(), true);
		// The ejb-jar documents are merged on the session element and take an extra true argument
		// that the other merges do not pass. The binding and extension files follow the
		// serviceRefs pattern.
		XMLEditor.mergeDocuments(bndXMLs, "serviceRefs",
				new StringBuffer(String.valueOf(currentDir)).append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_EJB_TEMP_DIR)
						.append("/META-INF/ibm-webservicesclient-bnd.xmi").toString());
		XMLEditor.mergeDocuments(extXMLs, "serviceRefs",
				new StringBuffer(String.valueOf(currentDir)).append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_EJB_TEMP_DIR)
						.append("/META-INF/ibm-webservicesclient-ext.xmi").toString());
	}

	
	/**
	 * Opens the WEB temp directory as a WAR and strips unwanted entries. It then writes one
	 * servlet, one mapping, and the binding and extension settings for each servlet entity. Any
	 * exception inside the second try, including those from the descriptor model, is rethrown as
	 * WSDKException carrying its message.
	 */
	private WARFile createWARFile(String fileName) {

		WARFile warfile = null;

		try {
			warfile = caFactory.openWARFile(new StringBuffer(String.valueOf(currentDir)).
					append(File.separatorChar).append(BUILD_SINGLE_ARCHIVE_TEMP_DIR).toString());
		} catch (OpenFailureException e) {
			throw new WSDKException(Messages
					.getString("ClientBuildArchiveTask.source_file_access"));
		}

		try {
			warfile.setURI(fileName);

			removeFilesByPrefixFromWar(warfile, "meta-inf");
			removeFilesByPrefixFromWar(warfile, "META-INF");
			removeFilesByPrefixFromWar(warfile, "buildclient");
			
			// Matches are collected first and removed in a second loop, so the list is not changed
			// while it is being indexed. The test is case-insensitive, e.g. "Old.EAR.BACKUP" is
			// removed.
			EList lst = warfile.getFiles();
			if (lst != null) {
				Vector filestobeRemoved = new Vector();
				for (int i = 0; i < lst.size(); i++) {
					org.eclipse.jst.j2ee.commonarchivecore.internal.File f = (org.eclipse.jst.j2ee.commonarchivecore.internal.File) lst
							.get(i);
					String name = f.getName().toLowerCase();
					if (name.endsWith(".ear") || name.endsWith(".java")
							|| name.endsWith(".war") || name.endsWith(".ear.backup")) {
						filestobeRemoved.add(f);
					}
				}
				for (int j = 0; j < filestobeRemoved.size(); j++) {
					warfile
							.remove((org.eclipse.jst.j2ee.commonarchivecore.internal.File) filestobeRemoved
									.get(j));
				}
			}

			for (int i = 0; i < servletEntities.size(); i++) {
				JavaEntity beEntity = (JavaEntity) servletEntities.get(i);

				String className = beEntity.getMain();
				// Servlet names come from the main class, e.g. "com.x.StockClient" gives
				// "com_x_StockClient". For the url-pattern, a main class with no dot gives
				// lastIndexOf -1, plus one is 0, so the whole name is used.
				String servletName = className.replace('.', '_');
				String displayName = beEntity.getProjectName();

				// The url-pattern is <projectName>/<simple name of the main class>
				String urlPattern = new StringBuffer(String.valueOf(beEntity.getProjectName())).append(
						"/")
						.append(
								beEntity.getMain().substring(
										beEntity.getMain()
												.lastIndexOf(".") + 1,
										beEntity.getMain().length()))
						.toString();

				// now we build the web.xml
				WebApp webApp = warfile.getDeploymentDescriptor();
				// Each pass overwrites the display name, so the last servlet entity's project name
				// is the one kept.
				webApp.setDisplayName(displayName);

				Servlet servlet = waFactory.createServlet();
				servlet.setDisplayName(displayName);
				servlet.setServletName(servletName);
				servlet.setWebApp(webApp);
				// Each servlet is set to load at startup with order 1.
				servlet.setLoadOnStartup(new Integer(1));

				ServletType servletType = waFactory.createServletType();
				servletType.setClassName(className);

				servlet.setWebType(servletType);

				ServletMapping servletMapping = waFactory
						.createServletMapping();
				servletMapping.setUrlPattern(urlPattern);
				servletMapping.setWebApp(webApp);
				servletMapping.setServlet(servlet);

				// The binding and extension are fetched from the web app and set on the WAR again
				// on every pass. The values written to them are the same for each servlet.
				WebAppBinding webAppBind = WebAppBindingsHelper
						.getWebAppBinding(servlet.getWebApp());
				webAppBind.setVirtualHostName("default_host");
				warfile.setBindings(webAppBind);

				WebAppExtension webAppExtension = WebAppExtensionsHelper
						.getWebAppExtension(servlet.getWebApp());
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

				ServletExtension servletEx = webAppExtension
						.getServletExtension(servlet);

				//add LocalTransaction to ServletExtension
				LocalTransaction localTransaction = new LocaltranFactoryImpl()
						.createLocalTransaction();
				// Each servlet's extension gets its own newly created LocalTransaction before its
				// unresolved action is set.
				servletEx.setLocalTransaction(localTransaction);
				localTransaction
						.setUnresolvedAction(LocalTransactionUnresolvedActionKind
								.get(0));

				webAppExtension.defaultDirtied(webAppExtension
						.getServletExtension(servlet));
				warfile.setExtensions(webAppExtension);
			}
		} catch (Exception e) {
			SimpleStatus war_not_saved_status = new SimpleStatus(
					"id?",
					Messages.getString("ClientBuildArchiveTask.caught_exception")
							+ e.getMessage(), 4);
			// A half-configured WAR is not added to the EAR: the failure ends the build.
			throw new WSDKException(war_not_saved_status.getMessage());
		}

		return warfile;
	}
	// Update the deployment descriptors (ejb-jar and binding and extension
	// metadata).
	protected void updateDescriptors(EJBJarFile archive) {

		Session session = null;

		// Maps from wsdl file to [session bean name, home interface name,
		// remote
		// interface name, bean class name] list
		HashMap mappings = new HashMap();
		String wsdlOutput;

		// For each EJB entity, this loop finds the compiled home, remote and bean classes in its
		// working directory and records their names under the WSDL path key. The second loop
		// copies them onto the session bean whose first service-ref names that WSDL. Any class
		// that cannot be found ends the build with a WSDKException.
		for (int i = 0; i < ejbEntities.size(); i++) {
			JavaEntity javaEntity = (JavaEntity) ejbEntities.get(i);
			URL workingDirURL;
			workingDirURL = null;
			try {
				workingDirURL = new File(new StringBuffer(String.valueOf(javaEntity.getWorkingDirectory())).
				append(
						File.separatorChar).toString()).toURL();
			} catch (MalformedURLException e) {
				// If the working directory cannot be made a URL, baseURL, which execute points at
				// the EJB temp directory, is searched instead.
				workingDirURL = baseURL;
			}
			URL homeInterfaceURL = Util.findPathFragment(workingDirURL,
					"Home.class", env);
			String homeInterfaceName = null;

			if (homeInterfaceURL != null) {
				// Get rid of the Home.class ending.
				homeInterfaceName = homeInterfaceURL.toString();
				// The name is whatever lies between the working directory URL and the first
				// ".class", so the Home suffix stays. For example, "file:/w/" and
				// "file:/w/com/x/StockHome.class" give "com/x/StockHome", then "com.x.StockHome".
				homeInterfaceName = homeInterfaceName.substring(workingDirURL
						.toString().length(), homeInterfaceName
						.indexOf(".class"));

				// Convert "/" to ".".
				homeInterfaceName = homeInterfaceName.replace('/', '.');
			} else {
				throw new WSDKException(Messages
						.getString("ClientBuildArchiveTask.no_home_interface_class"));
			}

			String remoteInterfaceName = null;

			// A remote interface given on the entity is used as it is; the search for an
			// Interface.class file runs only when it is null.
			remoteInterfaceName = javaEntity.getRemoteInterface();

			if (remoteInterfaceName == null) {
				URL remoteInterfaceURL = Util.findPathFragment(workingDirURL,
						"Interface.class", env);
				if (remoteInterfaceURL != null) {
					remoteInterfaceName = remoteInterfaceURL.toString();

					// Get rid of the Interface.class ending.
					remoteInterfaceName = remoteInterfaceName.substring(
							workingDirURL.toString().length(),
							remoteInterfaceName.indexOf(".class"));

					// Convert "/" to ".".
					remoteInterfaceName = remoteInterfaceName.replace('/', '.');
				} else {
					throw new WSDKException(Messages
							.getString("ClientBuildArchiveTask.no_remote_interface_class"));
				}
			}

			String beanClassName = null;
			URL beanClassURL = Util.findPathFragment(workingDirURL, "EJB.class",
					env);
			if (beanClassURL != null) {
				// Unlike the two lookups above, this one cuts at the last ".class" rather than the
				// first.
				beanClassName = beanClassURL.toString();

				// Get rid of the EJB.class ending.
				beanClassName = beanClassName.substring(workingDirURL.toString()
						.length(), beanClassName.lastIndexOf(".class"));

				// Convert "/" to ".".
				beanClassName = beanClassName.replace('/', '.');
			} else {
				throw new WSDKException(Messages
						.getString("ClientBuildArchiveTask.no_ejb_class"));
			}

			// The session bean name is built from the bean class, e.g. "com.x.StockEJB" gives
			// "com_x_StockEJB".
			String sessionBeanName = beanClassName.replace('.', '_');

			// Save in mappings.
			wsdlOutput = javaEntity.getWSDL().getOutput();
			// The key is the WSDL path from the last META-INF onward, with '/' separators. For
			// example, ".../__WSDK_EJB_ctemp__/META-INF/wsdl/Stock.wsdl" gives
			// "META-INF/wsdl/Stock.wsdl". It must equal a session service-ref's wsdl-file for the
			// lookup below to find it.
			mappings.put(wsdlOutput
					.substring(wsdlOutput.lastIndexOf("META-INF")).replace(
							File.separatorChar, '/'), new String[] {
					sessionBeanName, homeInterfaceName, remoteInterfaceName,
					beanClassName });
		}

		EJBJar ejbJar = archive.getDeploymentDescriptor();
		List sessions = ejbJar.getSessionBeans();
		
		for (Iterator sit = sessions.iterator(); sit.hasNext();) {
			session = (Session) sit.next();
			List serviceRefs = session.getServiceRefs();
			// Only the first service-ref of each session is read. Every session needs at least
			// one, and its WSDL file must be a key in mappings, or values is null.
			ServiceRef ref = (ServiceRef) serviceRefs.get(0);
			String[] values = (String[]) mappings.get(ref.getWsdlFile());
			String sessionBeanName = values[0];
			String homeInterfaceName = values[1];
			String remoteInterfaceName = values[2];
			String beanClassName = values[3];

			// Set names in session bean.
			session.setName(sessionBeanName);
			// Every session bean is made container-managed and stateless, whatever the merged
			// ejb-jar.xml held.
			session.setTransactionType(TransactionType.get(TransactionType.CONTAINER));
			session.setSessionType(SessionType.get(SessionType.STATELESS));
			session.setHomeInterfaceName(homeInterfaceName);
			session.setRemoteInterfaceName(remoteInterfaceName);
			session.setEjbClassName(beanClassName);
			session.setEjbJar(ejbJar);

			// Create and set EJBBinding
			EJBComponent ejbComponent = createEJBComponent(session);
			EJBJarBinding ejbJarBinding = EJBBindingsHelper
					.getEJBJarBinding(ejbJar);
			EnterpriseBeanBinding eb = ejbComponent.getBindings();
			// The bean's binding is linked to the jar-level binding. Its JNDI name then becomes
			// "ejb/" plus the home name with dots as slashes, e.g. "com.x.StockHome" gives
			// "ejb/com/x/StockHome".
			eb.setModuleBinding(ejbJarBinding);

			// Set JNDI name.
			eb
					.setJndiName(new StringBuffer("ejb/")
							.append(
									homeInterfaceName.replace('.', '/'))
							.toString());

			// Set EJBJarExtensions
			EJBJarExtension exts = EjbExtensionsHelper
					.getEJBJarExtension(ejbJar);
			// Each session's component extensions are pointed at the one EJBJarExtension the
			// helper returns for this ejbJar.
			ejbComponent.getExtensions().setEjbJarExtension(exts);
		}
	}
}
