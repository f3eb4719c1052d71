/*
 * Packages the generated web service projects into one enterprise archive, with one web module for
 * all bean services and one EJB module for all EJB services. The constructor sorts the model's
 * elements into bean and EJB lists. execute first merges each list's descriptors and copies each
 * project's directories into a shared temp directory; this also records the implementation
 * classes. It then opens the EAR, builds the WAR and the EJB jar from those temp directories, and
 * saves the EAR. Any WSDKException raised along the way becomes a failure status, and the archive
 * is closed.
 */
package com.ibm.wsdk.tools.tasks;

import com.ibm.ejs.models.base.bindings.applicationbnd.impl.ApplicationbndFactoryImpl;
import com.ibm.ejs.models.base.bindings.webappbnd.WebAppBinding;
import com.ibm.ejs.models.base.bindings.webappbnd.WebAppBindingsHelper;
import com.ibm.ejs.models.base.extensions.applicationext.impl.ApplicationextFactoryImpl;
import com.ibm.ejs.models.base.extensions.commonext.localtran.LocalTransaction;
import com.ibm.ejs.models.base.extensions.commonext.localtran.LocalTransactionUnresolvedActionKind;
import com.ibm.ejs.models.base.extensions.commonext.localtran.impl.LocaltranFactoryImpl;
import com.ibm.ejs.models.base.extensions.webappext.ServletExtension;
import com.ibm.ejs.models.base.extensions.webappext.WebAppExtension;
import com.ibm.ejs.models.base.extensions.webappext.WebAppExtensionsHelper;
import com.ibm.etools.commonarchive.WARFile;
import com.ibm.etools.commonarchive.impl.CommonarchiveFactoryImpl;
import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;
import com.ibm.websphere.webservices.Utils;
import com.ibm.wsdk.buildtools.XMLEditor;
import com.ibm.wsdk.buildtools.XMLParserException;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.BeanEntity;
import com.ibm.wsdk.tools.datamodel.EJBEntity;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.console.ConsoleUtil;
import com.ibm.wsdk.tools.tasks.console.WSDKException;
import com.ibm.wsdk.webservice.datamodel.BasicElement;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jst.j2ee.commonarchivecore.internal.Archive;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.File;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.ReopenException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.SaveFailureException;
import org.eclipse.jst.j2ee.webapplication.Servlet;
import org.eclipse.jst.j2ee.webapplication.ServletType;
import org.eclipse.jst.j2ee.webapplication.internal.impl.WebapplicationFactoryImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Text;

public class BuildSingleArchiveCommand extends BuildArchiveCommand
{
    /**
     * Bean entities from the model; a WAR is built only when this list is non-empty.
     */
    Vector javaEntities = new Vector();
    /**
     * EJB entities from the model; an EJB jar is built only when this list is non-empty.
     */
    Vector ejbEntities  = new Vector();
    /**
     * Entity for the one EJB module that stands for all EJB entities; it is created in execute and
     * stored in the model.
     */
    EJBEntity ejbSuperEntity;
    
    private static String SOAP_NS_URI = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static String WSDL_NS_URI = "http://schemas.xmlsoap.org/wsdl/";
    private String currentDir;
    
	/**
	 * List of impl classes which needs to be added to Servlet
	 */
	private Vector implClasses = new Vector();
	/**
	 * Implementation class names collected for EJB entities by mergeWebservices, kept apart from
	 * the web ones.
	 */
	private Vector EJBImplClasses = new Vector();

    /** Creates new BuildSingleArchiveCommand */
    public BuildSingleArchiveCommand(KeyToolsDataModel model, URL rtURL, boolean isClient){
        super(model,rtURL, isClient);
        // Every temp directory and merged descriptor path is built under this working directory of
        // the model's main entity.
        currentDir = this.model.getJavaEntity().getWorkingDirectory();
		BasicElement element;     
            
        Enumeration elements = this.model.getElements();
            
        // The loop runs getNumberOfElements times over the enumeration, so the count and the
        // enumeration must agree. The two instanceof checks are independent, so an element of both
        // types lands in both lists.
        for (int i=0;i < this.model.getNumberOfElements(); i++){
            element = (BasicElement) elements.nextElement();
            if (element instanceof BeanEntity)
                javaEntities.addElement(element);
            if (element instanceof EJBEntity)
                ejbEntities.addElement(element);
        }
    }

    /**
     * Runs the whole build and reports the outcome as a status instead of throwing.
     */
    public Status execute(Environment env)
    {
        // Setup plugin for current scope
        this.env = env;
        rm = env.getResourceManager();
        sm = env.getStatusMonitor();

        // Setup some factories
        caFactory = CommonarchiveFactoryImpl.getActiveFactory();
        waFactory = WebapplicationFactoryImpl.getActiveFactory();
        abFactory = ApplicationbndFactoryImpl.getActiveFactory();
        aeFactory = ApplicationextFactoryImpl.getActiveFactory();

        try
        {
            // merge the webservices.xml{bnd,ext}.xmi files into WEB-INF or META-INF
            mergeWebservices(javaEntities);
            // Both merges must run before the archives are built: they fill the temp directories
            // the archives copy and fill implClasses, which createWARFile turns into servlets.
            mergeWebservices(ejbEntities);

            // Open EAR file
            appArchive = openEarFile();
            // enableJars is inherited; when false, no runtime jars are added and no web manifests
            // are updated.
            if (enableJars)  // add RT jars only if set to true
            {
                processJars();
            }
            
            if (javaEntities.size() > 0)
            {
				// With a root module of "Shop", the WAR is named "Shop_WEB.war" and its context
				// root below is "Shop_WEB".
				String warName = KeyToolsDataModel.getRootModule() + "_WEB.war";
                WARFile warFile = createWARFile(warName);
                if (enableJars)  // add RT jars only if set to true
                {
                  // Update WEB-INF/MANIFEST.mf urls
                  updateWebManifests(javaEntities, warFile);
                }
                // Add warFile to archive
                // this will add the warFile to the EAR archive
                JavaEntity refEntity = (JavaEntity)javaEntities.get(0);
                // The context root is set on the first bean entity only, and that entity is the
                // one passed to addToEARFile.
                refEntity.getWSDL().setContextRoot( KeyToolsDataModel.getRootModule() + "_WEB");
                
                // create modules/projects
                addToEARFile(warFile, warName, refEntity);                
             }

			if (ejbEntities.size() > 0) 
			{
				JavaEntity refEntity = (JavaEntity)ejbEntities.get(0);

				// The EJB super entity is named after the root module, for example "Shop_EJB", and
				// takes its verbose and deploy flags from the first EJB entity.
				ejbSuperEntity = new EJBEntity(KeyToolsDataModel.getRootModule() + "_EJB",
							this.model);
				ejbSuperEntity.setWorkingDirectory(currentDir);
				ejbSuperEntity.getWSDL().setContextRoot(KeyToolsDataModel.getRootModule() +
														"_EJB");
				// The project name is the EJB temp directory name only while the jar is created;
				// afterwards it becomes "<root>_EJBRouter".
				ejbSuperEntity.setProjectName("__WSDK__temp__EJB__");
				ejbSuperEntity.setVerboseFlag(refEntity.getVerboseFlag());
				ejbSuperEntity.setDeployFlag(refEntity.getDeployFlag());

				// create ejb jar file
				EJBJarFile ejbJarFile = createEJBJarFile(ejbSuperEntity);
				// The jar URI is set explicitly to "<root>_EJB.jar", whatever name
				// createEJBJarFile gave it.
				ejbJarFile.setURI(KeyToolsDataModel.getRootModule() + "_EJB.jar");
				ejbSuperEntity.setProjectName(KeyToolsDataModel.getRootModule() +
											  "_EJBRouter");
				ejbSuperEntity.setEjbJarFile(ejbJarFile);
				ejbSuperEntity.setEarFileName(refEntity.getEarFileName());
				
				// store the information in the datamodel
				model.setEJBSuperEntity(ejbSuperEntity);
				// add mapping info to ibm-ejb-jar-bnd.xmi file
				for (int i = 0; i < ejbEntities.size(); i++) 
				{
					// Each EJB entity's mappings are written into the single shared jar, one
					// entity at a time.
					updateDescriptors(ejbJarFile,(JavaEntity)ejbEntities.get(i));
				}
				addEJBToEar(ejbJarFile, ejbSuperEntity);					
			}            
            try
            {
				// Save and close stay in an inner try so that the finally block closes the archive
				// on success and on both save-related failures.
				appArchive.setExtensions(ae);
                appArchive.save();
            
                // The success message names the EAR file of the model's main entity.
                JavaEntity refEntity = this.model.getJavaEntity();
                // Create SimpleStatus: Successfully generated EAR from...
                // Report status to platform status monitor 
                SimpleStatus status = new SimpleStatus(
                    "id?",
                    Messages.getFormattedString(
                        "BuildArchiveTask.archive_generated",
                        new Object[] { refEntity.getEarFileName()}),
                    1);
                sm.reportStatus(status);
            } 
            catch (SaveFailureException saveException)
            {
                // Return the failure to the caller
                SimpleStatus status = new SimpleStatus(
                    "id?",
                    Messages.getString("BuildArchiveTask.save_failure_exception")
                        + saveException.getMessage(),
                    4);
                return status;
            } 
            catch (ReopenException reopenException)
            {
                // Return the failure to the caller
                SimpleStatus status = new SimpleStatus(
                    "id?",
                    Messages.getString("BuildArchiveTask.reopen_exception")
                        + reopenException.getMessage(),
                    4);
                return status;
            }
            finally
            {
                appArchive.close();
            }
        }
        catch (WSDKException except)
        {
            // appArchive may still be null if the failure came from mergeWebservices or
            // openEarFile.
            if (appArchive != null)
                appArchive.close();
            return new SimpleStatus(
                "id?",
                except.getMessage(),
                4);
        }

        // Report success status
        return new SimpleStatus("id?", null, 0);
    }

    /**
     * Applies updateManifests to the WAR once for each entity in the list.
     */
    private void updateWebManifests(Vector inModel, Archive warFile)
    {
        for (int i = 0; i < inModel.size(); i++)
            updateManifests((JavaEntity)inModel.get(i), warFile);
    }
    
    /**
     * Builds the WAR from the bean temp directory, strips entries that must not ship, and adds one
     * servlet for each collected implementation class.
     */
    private WARFile createWARFile(String warName)
    {
        // Create a WAR Archive, XML descriptors and distributable=true
        String webFileDir = currentDir;
        WARFile warFile = null;
        // The WAR is created inside the same temp directory it copies from, for example
        // "<dir>/__WSDK__temp__WEB__/Shop_WEB.war".
        String warFileName = webFileDir + rm.getSeparatorChar() +
						//TODO: Hardcoded String
                        "__WSDK__temp__WEB__" + rm.getSeparatorChar() + warName;
        warFile = caFactory.createWARFileInitialized (warFileName);
        try
        {
            // Copies the whole temp directory into the WAR before any filtering, so every later
            // removal works on entries of the WAR, not on disk.
            warFile.addCopy(                                       
                    caFactory.openReadOnlyDirectory(
                        webFileDir + rm.getSeparatorChar() + "__WSDK__temp__WEB__"));
            String mwsLibDir = "client-side";
            removeFilesByPrefixFromWar(warFile, mwsLibDir);
            // Both "meta-inf" and "META-INF" are removed, since the prefix is passed once in each
            // case.
            String prefix = "meta-inf";

            removeFilesByPrefixFromWar(warFile, prefix);
						//TODO: Hardcoded String 
            prefix = "META-INF";

            removeFilesByPrefixFromWar(warFile, prefix);
            prefix = "compile";
            removeFilesByPrefixFromWar(warFile, prefix);
            EList warFiles = warFile.getFiles();
        
            if (warFiles != null)
            {
                // Matches are collected first and removed in a second loop, so the list of files
                // is not changed while it is being indexed.
                Vector filesToRemove = new Vector();
                for (int i = 0; i < warFiles.size(); i++)
                {
                    File wFile = (File) warFiles.get(i);
                    // The name is lower-cased, so ".EAR" or ".Java" entries match as well, and a
                    // copied ".war" such as the output itself is dropped.
                    String filename = wFile.getName().toLowerCase();
                    if ((filename.endsWith(".ear") ||
                        (filename.endsWith(".java")) ||
                        (filename.endsWith(".war")) ||
                        (filename.endsWith(".ear.backup"))))
                        filesToRemove.add(wFile);
                }
                for (int i = 0; i < filesToRemove.size(); i++)
                    warFile.remove((File) filesToRemove.get(i));
            }
//TODO: move from Vector to ArrayList fir all temp objects
			String[] impls = new String[implClasses.size()];
			implClasses.toArray(impls);
			
			for (int i=0; i<impls.length; i++)
			{
				String implClass = impls[i];
				// Dots become underscores in the servlet name, so "com.acme.FooImpl" becomes the
				// servlet "com_acme_FooImpl".
				String implName = impls[i].replace('.', '_');
				//create Servlet
				Servlet servlet = waFactory.createServlet();
				servlet.setServletName(implName);	
				// A load-on-startup value of 1 makes the container start each service servlet when
				// the module starts.
				servlet.setLoadOnStartup(new Integer(1));
				servlet.setWebApp(warFile.getDeploymentDescriptor());
			
			
				//create and set Servlet Type
				ServletType servletType = waFactory.createServletType();
				servletType.setClassName(implClass);
				servlet.setWebType(servletType);
			
				//get the Bindings
				WebAppBinding webbndXMI = WebAppBindingsHelper.getWebAppBinding(
													servlet.getWebApp());
			
				webbndXMI.setVirtualHostName("default_host");

				// The binding and extension objects are fetched from the same web app on every
				// pass and set again on the WAR each time.
				warFile.setBindings(webbndXMI);		
			
				//get the webextension
				WebAppExtension webextXMI = WebAppExtensionsHelper.getWebAppExtension(
													servlet.getWebApp());
				// Reloading is on with an interval of 3; file serving is on; directory browsing
				// and serving servlets by class name are off.
				webextXMI.setReloadInterval(3);
				webextXMI.setReloadingEnabled(true);
				webextXMI.setFileServingEnabled(true);
				webextXMI.setDirectoryBrowsingEnabled(false);
				webextXMI.setServeServletsByClassnameEnabled(false);
				webextXMI.setPreCompileJSPs(false);
				webextXMI.setAutoRequestEncoding(false);
				webextXMI.setAutoResponseEncoding(false);
				webextXMI.setDefaultErrorPage(null);
				webextXMI.setAdditionalClassPath(null);
			
				ServletExtension servletExtension = webextXMI.getServletExtension(servlet);
			
				LocalTransaction localTransaction = new LocaltranFactoryImpl().createLocalTransaction();
				servletExtension.setLocalTransaction(localTransaction);
			
				// The unresolved action is taken as the literal at index 0 of the enumeration.
				localTransaction.setUnresolvedAction(LocalTransactionUnresolvedActionKind.get(0));
			
				// Marks the servlet's extension through the web app extension after its local
				// transaction is attached.
				webextXMI.defaultDirtied(webextXMI.getServletExtension(servlet));
			
				warFile.setExtensions(webextXMI);
			}
          
            }
        catch(Exception e)
        {
            SimpleStatus status = new SimpleStatus(
                "id?",
                Messages.getString("ClientBuildArchiveTask.caught_exception")
                    + e.getMessage(),
                4);
            // A half-built WAR is not added to the EAR: the failure ends the build.
            throw new WSDKException(status.getMessage());
        }
        return warFile;
    }
    /**
     * Merges the descriptors of one list of entities into a single set under the matching temp
     * directory, copies their project directories there, points each WSDL at the merged module,
     * and records their implementation classes.
     */
    private void mergeWebservices(Vector inModel)
    {
        String dir = null;
        String key = null;
        String directory = null;
        String webInf = null;
        boolean isEJB = false;
        // An empty list returns at once, so no temp directory is touched and no merged files are
        // written.
        if (inModel.isEmpty()) return;
        // The first element alone picks web or EJB layout, so the whole list must hold entities of
        // one kind; execute passes each list separately.
        if (inModel.get(0) instanceof BeanEntity) {
            dir = "WEB-INF";
            //TODO: Hardcoded Strings
            key = "_WEB";
            directory = "__WSDK__temp__WEB__";
        }
        else {
            isEJB= true;
            dir = "META-INF";
            key = "_EJB";
            directory = "__WSDK__temp__EJB__";
        }
        
        String[] ds = new String[inModel.size()];
        String[] bnd = new String[inModel.size()];
        String[] ext = new String[inModel.size()];
        String[] wsdl = new String[inModel.size()];
        
        // With a working directory "/w", the WEB layout gives a wsdl directory of
        // "/w/__WSDK__temp__WEB__/WEB-INF/wsdl".
        String wsdlDir = currentDir + java.io.File.separatorChar + 
                        directory + java.io.File.separatorChar + dir + java.io.File.separatorChar + "wsdl";
        String workDir = currentDir + java.io.File.separatorChar + directory;
        webInf = currentDir + java.io.File.separatorChar + directory +
                    java.io.File.separatorChar + "WEB-INF";
        JavaEntity jEntity = null;
        for (int i=0; i<inModel.size(); i++)
        {
            //get the locations of the XML Files
            jEntity = (JavaEntity)inModel.get(i);
            ds[i] = jEntity.getWebservicesXML();
            bnd[i] = jEntity.getIBM_webservices_bndXMI();
            ext[i] = jEntity.getIBM_webservices_extXMI();
            wsdl[i] = jEntity.getWSDL().getOutput();

            //Move the WSDL output into the wsdl folder of the temp directory
            jEntity.getWSDL().setOutput(wsdlDir +
                wsdl[i].substring(wsdl[i].lastIndexOf(java.io.File.separatorChar)));

            //Copy the project sub-directories into the temp directory
            java.io.File file = new java.io.File(jEntity.getWorkingDirectory() +java.io.File.separator + jEntity.getProjectName());
            String[] children = file.list();
            for (int j=0; j<children.length; j++)
            {
                java.io.File f1 = new java.io.File(jEntity.getWorkingDirectory() + java.io.File.separator + 
                                jEntity.getProjectName() + java.io.File.separatorChar + 
                                children[j]);
                //client-side has to be ignored
                if ((f1.getName().equals("client-side")) || (!f1.isDirectory())) continue;
                try
                {
                    ConsoleUtil.copyDirectory(f1.getAbsolutePath(), workDir);
                }
                catch (FileNotFoundException fnfe)
                {
                    // Copy errors become WSDKException, which execute turns into a failure status.
                    throw new WSDKException(
                        Messages.getString("ClientOrganiseProjectDirTask.file_not_found") +
                        fnfe);
                }
                catch (IOException ioe)
                {
                    throw new WSDKException(
                        Messages.getString("ClientOrganiseProjectDirTask.copy_error") +
                        ioe);
                }
            }
            
			// Change the context root
			jEntity.getWSDL().setContextRoot(KeyToolsDataModel.getRootModule() + key);
			jEntity.getWSDL().setHost(KeyToolsDataModel.getHost());
            String address = "http://" + KeyToolsDataModel.getHost()+"/" + jEntity.getWSDL().getContextRoot() +
                            "/services/";
            //fix the address in the WSDL
            try
            {
                // Rewrites the location attribute of the SOAP address element under the WSDL port
                // elements to the new address.
                XMLEditor.modifyAttributeByParentAttribute(
                jEntity.getWSDL().getOutput(),
                WSDL_NS_URI,
                "port",
                "name",
                SOAP_NS_URI,
                "address",
                "location",
                address);    
            }
            catch (XMLParserException xmlparse)
            {
                throw new WSDKException(Messages.getString("UpdateWSDLTask.error_updating_wsdl") +
                                xmlparse.getMessage());		
            }
            //get Impl and store in implClasses
			String classDir = webInf + java.io.File.separator + "classes" + java.io.File.separator;
			
			String[] createdImplClasses = getImplClass(env, classDir,
														jEntity.getWSDL().getOutput());
													
			for (int k=0; k<createdImplClasses.length; k++)
			{
                // Classes from EJB entities go to EJBImplClasses; the rest go to implClasses,
                // which createWARFile uses.
                if(isEJB)
                    EJBImplClasses.add(createdImplClasses[k]);
                else
                    implClasses.add(createdImplClasses[k]);
            }                            
        }

        
        //Merge and store webservices.xml
        XMLEditor.mergeDocuments(ds,
            "webservice-description",
            currentDir + java.io.File.separatorChar +
            directory +java.io.File.separatorChar + dir + "/webservices.xml");

         //Merge and store webservices-bnd.xmi
        XMLEditor.mergeDocuments(bnd,
            "wsdescBindings",
            currentDir + java.io.File.separatorChar  + directory +
            java.io.File.separatorChar + dir + "/ibm-webservices-bnd.xmi");
 
        //Merge and store ibm-webservices-ext.xmi
        XMLEditor.mergeDocuments(ext,
            "wsDescExt",
            currentDir + java.io.File.separatorChar  + directory + 
            java.io.File.separatorChar + dir + "/ibm-webservices-ext.xmi");
    }
    
	/**
	 * Works out one implementation class name for each WSDL port binding by mapping the binding's
	 * prefix to a package and appending "Impl". If the expected class file is missing, it searches
	 * the classes directory for that simple name.
	 */
	private String[] getImplClass(Environment env, String classesDir, String wsdl)
	{
		// A trailing separator is ensured, so later string joins and the prefix cut on the found
		// URL line up.
		if (!classesDir.endsWith(java.io.File.separator))
			classesDir += java.io.File.separator;
									
		HashMap uris = new HashMap();
		String[] returnValue = null;
		
		XMLEditor editor = new XMLEditor(wsdl);
		Element rootElement = (Element) editor.getDocument().getElementsByTagNameNS(
							WSDL_NS_URI, "definitions").item(0);
		NamedNodeMap atts = rootElement.getAttributes();
		
		//create prefix => namespace mapping
		for (int i = 0; i < atts.getLength(); i++) {
            // Keys are attribute local names, so xmlns:tns="urn:shop" maps "tns" to "urn:shop";
            // the value is read from the attribute's first text child.
            uris.put(atts.item(i).getLocalName(),((Text)atts.item(i).getFirstChild()).getNodeValue());
        }		
		
		//search for port elements & get their binding element value
		returnValue = XMLEditor.getAttributes(wsdl, WSDL_NS_URI, "port", "binding");
		for (int k=0; k<returnValue.length; k++)
		{
			// Binding values are taken as "prefix:local", for example "tns:ShopBinding"; the
			// prefix picks the namespace and the local part names the class.
			String[] prefixBinding = returnValue[k].split(":");
			String namespace = (String)uris.get(prefixBinding[0]);
			String pkg = Utils.namespaceToPackage(namespace);
			prefixBinding[0] = pkg;
			// If "urn:shop" maps to package "shop", the result is "shop.ShopBindingImpl", expected
			// at "<classes>/shop/ShopBindingImpl.class".
			returnValue[k] = prefixBinding[0] + "." + prefixBinding[1] + "Impl";
			String implFileName = classesDir + returnValue[k].replace('.', '/') + ".class";
			java.io.File implFile = new java.io.File(implFileName);
			
			if (!implFile.isFile())// Still the impl not found
			{
				URL classesURL = null;
				URL implFileURI = null;
				try
				{
					java.io.File classesFileDir = new java.io.File(classesDir);
					classesURL = classesFileDir.toURL();
				}
				catch (MalformedURLException mue){}
				// The search uses only the simple class file name, for example
				// "ShopBindingImpl.class", so it can find the class in a different package.
				String implString = returnValue[k].substring(returnValue[k].lastIndexOf('.') + 1) +
								".class";
                implFileURI = Util.findPathExactFragment(classesURL, implString, env);
				if (implFileURI != null)
				{
					String path = implFileURI.toString();
					// The class name is the found path after the classes URL, up to the last dot,
					// with slashes made dots: ".../classes/a/b/ShopBindingImpl.class" gives
					// "a.b.ShopBindingImpl".
					returnValue[k] = path.substring(classesURL.toString().length(),
													path.lastIndexOf("."));
					returnValue[k] = returnValue[k].replace('/','.');
				}												
				else 
				{
					// When neither the expected path nor the search finds the class, the whole
					// build fails through WSDKException.
					throw new WSDKException(Messages.getString("BuildArchiveTask.cant_find_impl"));
				}
			}
		}
	
		return returnValue;
	}
}
