/*
 * Builds or updates an enterprise archive from the Java entities held in a key tools data model.
 * Each EJB entity becomes an EJB JAR with a generated stateless session descriptor, and each other
 * Java entity becomes a WAR with one servlet per implementation class. execute drives the run. It
 * opens or creates the EAR through openEarFile, which also sets the shared application extension
 * ae. It may then copy the jars found under baseURL into the EAR. For each entity it builds the
 * module, may append class path entries to its manifest, and replaces any module with the same URI
 * before adding the new one. The fields env, rm, sm, the factories, appArchive and ae are set only
 * in execute and openEarFile, so the other methods rely on execute having started the run. Helper
 * failures surface as WSDKException, which execute turns into a severity 4 status; a completed run
 * returns severity 0.
 */
package com.ibm.wsdk.tools.tasks;

import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationBinding;
import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationBindingsHelper;
import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationbndFactory;
import com.ibm.ejs.models.base.bindings.applicationbnd.impl.ApplicationbndFactoryImpl;
import com.ibm.ejs.models.base.bindings.ejbbnd.EJBBindingsHelper;
import com.ibm.ejs.models.base.bindings.ejbbnd.EJBJarBinding;
import com.ibm.ejs.models.base.bindings.ejbbnd.EjbbndFactory;
import com.ibm.ejs.models.base.bindings.ejbbnd.EnterpriseBeanBinding;
import com.ibm.ejs.models.base.bindings.ejbbnd.impl.EjbbndFactoryImpl;
import com.ibm.ejs.models.base.bindings.webappbnd.WebAppBinding;
import com.ibm.ejs.models.base.bindings.webappbnd.WebAppBindingsHelper;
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
import com.ibm.wsdk.buildtools.XMLEditor;
import com.ibm.wsdk.buildtools.XMLParserException;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.EJBEntity;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.console.WSDKException;
import com.ibm.wsdk.tools.tasks.internal.BuildArchiveAbstractCommand;
import com.ibm.wsdk.webservice.datamodel.BasicElement;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jst.j2ee.application.Application;
import org.eclipse.jst.j2ee.application.Module;
import org.eclipse.jst.j2ee.application.WebModule;
import org.eclipse.jst.j2ee.commonarchivecore.internal.Archive;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.File;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ModuleRef;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ReadOnlyDirectory;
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
import org.eclipse.jst.j2ee.webapplication.ServletType;
import org.eclipse.jst.j2ee.webapplication.WebapplicationFactory;
import org.eclipse.jst.j2ee.webapplication.internal.impl.WebapplicationFactoryImpl;

/**
 * Creates the EAR files needed to deploy an IBM Web service enabled
 * Java bean or stateless session EJB.
 *
 * Input values are taken from the key tools UI.
 *
 * @see BuildArchiveAbstractCommand
 */
public class BuildArchiveCommand extends BuildArchiveAbstractCommand {
    /**
     * Source of the entities and of the per-run settings read through getJavaEntity: the EAR file
     * name and the verbose flag.
     */
    protected KeyToolsDataModel model;
    /**
     * Archive factory obtained in execute. It opens and creates the EAR, EJB JARs, WARs and the
     * read-only directories that files are copied from.
     */
    CommonarchiveFactory caFactory;
    WebapplicationFactory waFactory;
    ApplicationbndFactory abFactory;
    ApplicationextFactory aeFactory;
    /**
     * Application extension of the EAR, set in openEarFile. addToEARFile gives it entries for
     * newly added web modules, and execute attaches it to the EAR just before saving.
     */
    ApplicationExtension ae;
    String pwd; // present working directory
    String projName; // project name
    /**
     * JavaEntity elements taken from the model in enumeration order, filled once by the
     * constructor. execute builds one module per element in this order.
     */
    Vector entities;
    /**
     * The EAR being built, assigned in execute. It is closed in execute's finally block after
     * saving, or in its WSDKException handler.
     */
    EARFile appArchive;

    /**
     * Namespace passed to every XMLEditor lookup of WSDL import, port and binding elements.
     */
    public final static String NS_URI_WSDL =
        "http://schemas.xmlsoap.org/wsdl/";

    /**
     * Receives the severity 1 progress statuses reported after each module is added and after the
     * EAR is saved.
     */
    protected StatusMonitor sm;
    /**
     * Used for existence checks, directory listings and the separator character used in every file
     * path built here.
     */
    protected ResourceManager rm;
    protected Environment env;
    /**
     * Directory whose jar children are imported when enableJars is set. WEB-INF/classes URLs are
     * also resolved against it.
     */
    protected URL baseURL;

    /**
     * When true, three things happen: jars under baseURL are copied into the EAR, each new
     * module's manifest gets class path entries, and a WAR drops WEB-INF/classes if
     * projectName.jar is present under baseURL.
     */
    protected boolean enableJars;

    /**
    * Constructor for the BuildArchiveCommand object
    *
    * @param m   a key tools data model
    * @param url path to the archive directory
    * @param addJars whether jar files in the archive directory are added
    */
    public BuildArchiveCommand(KeyToolsDataModel m, URL url, boolean addJars) {
        // The model and the flags are stored as given; the archive work waits until execute.
        model = m;
        entities = new Vector();
        baseURL = url;
        enableJars = addJars;

        // The enumeration is advanced exactly getNumberOfElements times rather than until
        // hasMoreElements is false, so the count and the enumeration are expected to agree.
        Enumeration e = model.getElements();

        for (int i = 0; i < model.getNumberOfElements(); i++) {
            BasicElement tempElem = (BasicElement) e.nextElement();
            // Elements that are not JavaEntity instances are dropped and never reach execute.
            if (tempElem instanceof JavaEntity) {
                entities.addElement(tempElem);
            }
        }
    }

    /**
     * Creates the EAR, EJB JAR, and WAR files.
     *
     * @param e environment
     * @return status zero indicates success
     */
    public Status execute(Environment e) {
        // Environment, resource manager and status monitor are stored in fields because every
        // helper method reads them.
        env = e;
        rm = env.getResourceManager();
        sm = env.getStatusMonitor();

        // The factories must be fetched before openEarFile, which uses caFactory and abFactory.
        caFactory = CommonarchiveFactoryImpl.getActiveFactory();
        waFactory = WebapplicationFactoryImpl.getActiveFactory();
        abFactory = ApplicationbndFactoryImpl.getActiveFactory();
        aeFactory = ApplicationextFactoryImpl.getActiveFactory();

        try {
            // openEarFile throws WSDKException when the EAR cannot be checked or opened.
            // appArchive then stays null, which is why the catch block below tests it before
            // closing.
            appArchive = openEarFile();

            // Add jar files.
            if (enableJars)
                processJars();

            for (int i = 0; i < entities.size(); i++) {
                JavaEntity entity = (JavaEntity) entities.elementAt(i);

                // For an EJB entity the descriptors are updated on the new jar before addEJBToEar
                // puts it into the EAR.
                if (entity instanceof EJBEntity) {
                    EJBJarFile ejbJar = createEJBJarFile(entity);

                    if (enableJars)
                        updateManifests(entity, ejbJar);

                    updateDescriptors(ejbJar, entity);
                    addEJBToEar(ejbJar, entity);
                } else {
                    // The WAR name is derived from the WSDL context root: a context root "Stock"
                    // gives "Stock.war". This string serves both as the WAR file name and as its
                    // module URI in the EAR.
                    String warFileURI = entity.getWSDL().getContextRoot() + ".war";

                    WARFile webMod = createWARFile(entity, warFileURI);

                    if (enableJars)
                        updateManifests(entity, webMod);

                    addToEARFile(webMod, warFileURI, entity);
                }
            }

            // save EAR
            try {
                // ae must be attached before save, so that alternate-root entries added by
                // addToEARFile are part of what is written.
                appArchive.setExtensions(ae);
                appArchive.save();

                // The success message names the EAR file from the model's Java entity, not from
                // appArchive.
                JavaEntity jav1 = model.getJavaEntity();
                Status ok =
                    new SimpleStatus(
                        "id?",
                        Messages.getFormattedString(
                            "BuildArchiveTask.archive_generated",
                            new Object[] { jav1.getEarFileName()}),
                        1);
                // Severity 1 marks an informational progress report. The overall result is
                // returned separately, at the end of the method.
                sm.reportStatus(ok);
            } catch (SaveFailureException eo) {
                // A save or reopen failure returns a severity 4 status directly, and the finally
                // block still closes the EAR.
                return new SimpleStatus(
                    "id?",
                    Messages.getString("BuildArchiveTask.save_failure_exception")
                        + eo.getMessage(),
                    4);
            } catch (ReopenException eo) {
                return new SimpleStatus(
                    "id?",
                    Messages.getString("BuildArchiveTask.reopen_exception")
                        + eo.getMessage(),
                    4);
            } finally {
                appArchive.close();
            }
        } catch (WSDKException we) {
            // A WSDKException from any helper ends the whole run with severity 4. On this path the
            // EAR is closed without being saved.
            if (appArchive != null)
                appArchive.close();
            // The exception message becomes the status text, so helpers build user-facing messages
            // into the exceptions they throw.
            return new SimpleStatus("id?", we.getMessage(), 4);
        }

        // Success is a status with no message and severity 0.
        return new SimpleStatus("id?", null, 0);
    }

    /**
    * Imports any jar files located in the baseURL to the
    * appArchive
    * 
    */
    protected void processJars() {
        // The Java entity is consulted here only for its verbose flag.
        JavaEntity jav1 = model.getJavaEntity();
        URL prospectiveJars[] = null;
        try {
            // If listing fails, the error is printed only when the verbose flag equals "true" in
            // any letter case. prospectiveJars then stays null and no jar is imported.
            prospectiveJars = rm.getChildren(baseURL);
        } catch (ResourceException e0) {
            if (jav1.getVerboseFlag().toLowerCase().equals("true")) {
                Messages.println(
                    Messages.getString(
                        "BuildArchiveTask.caught_exception") + e0.getMessage());
            }
        }

        if (prospectiveJars != null) {
            for (int i = 0; i < prospectiveJars.length; i++) {
                String jarPath = prospectiveJars[i].getPath();
                // The last path segment becomes the entry URI inside the EAR: "/work/lib/util.jar"
                // gives "util.jar".
                String potentialJar = jarPath.substring(jarPath.lastIndexOf("/") + 1);
                // Only paths ending in lower-case ".jar" are considered; other children of baseURL
                // are ignored.
                if (jarPath.endsWith(".jar")) {
                    try {

                        // Each jar is first opened as an EJB JAR. If that fails with
                        // OpenFailureException, the catch below retries it as a plain archive.
                        EJBJarFile tempArchive =
                            caFactory.openEJBJarFile(jarPath);
                        tempArchive.setURI(potentialJar);

                        // remove any previously deployed ejb jar.
                        // and reset the container and altdd on the module.
                        Application application =
                            appArchive.getDeploymentDescriptor();
                        // If the application descriptor already has a module with this URI, every
                        // EJB JAR file with exactly the same URI is removed. The module is then
                        // detached by clearing its application, URI and alternate descriptor, so
                        // the descriptor no longer points at the old copy.
                        Module mod = application.getFirstModule(potentialJar);
                        if (mod != null) {
                            List ejbFiles = appArchive.getEJBJarFiles();
                            for (int eI = 0; eI < ejbFiles.size(); eI++) {
                                EJBJarFile tFile = (EJBJarFile) ejbFiles.get(eI);
                                if (tFile.getURI().equals(tempArchive.getURI())) {
                                    appArchive.remove(tFile);
                                }
                            }
                            mod.setApplication(null);
                            mod.setUri(null);
                            mod.setAltDD(null);
                        }
                        // A DuplicateObjectException here only prints a message, and the loop goes
                        // on with the next jar.
                        appArchive.addCopy((ModuleFile) tempArchive);
                    } catch (OpenFailureException openFail) {
                        try {
                            // On this fallback path, archive files are matched ignoring case:
                            // "Util.jar" replaces "util.jar". The application descriptor is not
                            // touched here.
                            Archive tempArchive = caFactory.openArchive(jarPath);
                            tempArchive.setURI(potentialJar);

                            List archiveFiles = appArchive.getArchiveFiles();
                            for (int eI = 0; eI < archiveFiles.size(); eI++) {
                                Archive tFile = (Archive) archiveFiles.get(eI);
                                if (tFile
                                    .getURI()
                                    .equalsIgnoreCase(tempArchive.getURI())) {
                                    appArchive.remove(tFile);
                                }
                            }
                            appArchive.addCopy(tempArchive);
                        } catch (OpenFailureException open2) {
                            // Open and duplicate failures on the fallback path are printed to the
                            // error stream and are not fatal to the run.
                            Messages.printerr(
                                Messages.getString(
                                    "BuildArchiveTask.caught_exception")
                                        + open2.getMessage());
                        } catch (DuplicateObjectException duplicate) {
                            Messages.printerr(
                                Messages.getString(
                                    "BuildArchiveTask.duplicate_object_exception"));
                        }

                    } catch (DuplicateObjectException f) {
                        Messages.printerr(
                            Messages.getString(
                                "BuildArchiveTask.duplicate_object_exception"));
                    }
                }

            }
        }
    }

    /**
    * Iterates the class path contents and adds them to the archive manifest.
    * 
    * @param jav
    * @param archive
    */
    protected void updateManifests(JavaEntity jav, Archive archive) {
        // Each class path jar contributes only its last path segment: "file:/a/b/x.jar" appends
        // "x.jar". Entries are appended in class path order.
        URL[] jars = jav.getClassPath().getJars();
        for (int i = 0; i < jars.length; i++) {
            String jar = jars[i].getPath();
            jar = jar.substring(jar.lastIndexOf("/") + 1);
            archive.getManifest().appendClassPath(jar);
        }

    }

    /**
    * Creates a set of deployment descriptors and binding objects for the generated ejb.
    * @return EJBComponent
    */
    protected EJBComponent createEJBComponent() {
        // Builds an unnamed session bean with its binding and extension objects, both linked to
        // that same bean. updateDescriptors fills in the names and attaches the bean to a jar.
        EjbFactory ejbfactory = EjbFactoryImpl.getActiveFactory();
        EjbbndFactory ejbBindingsFactory =
            EjbbndFactoryImpl.getActiveFactory();
        EjbextFactory ejbExtensionsFactory = EjbextFactoryImpl.eINSTANCE;
        EJBComponent componentBean =
            CommonarchiveFactoryImpl.getActiveFactory().createEJBComponent();
        // The deployment descriptor is a Session, which is what lets updateDescriptors cast it to
        // Session.
        componentBean.setDeploymentDescriptor(ejbfactory.createSession());
        componentBean.setBindings(
            ejbBindingsFactory.createEnterpriseBeanBinding());
        componentBean.setExtensions(
            ejbExtensionsFactory.createSessionExtension());
        // The binding and the extension both point back at the bean so they stay tied to it when
        // it is added to a jar descriptor.
        componentBean.getBindings().setEnterpriseBean(
            componentBean.getDeploymentDescriptor());
        componentBean.getExtensions().setEnterpriseBean(
            componentBean.getDeploymentDescriptor());
        return componentBean;
    }

    
    /**
     * Construct an EJB JAR file.
     *
     * @param info
     *        the information required to construct an EJB JAR file.
     * @return an EJBJarFile object representing the constructed archive.
     */
    protected EJBJarFile createEJBJarFile(JavaEntity info) {
        // create / update the EJB JAR archive file
        EJBJarFile ejbJar =
            caFactory.createEJBJarFileInitialized(
                info.getProjectName() + ".jar");

        // An IOException from opening either directory becomes a WSDKException with the
        // source_file_access message, which ends the whole run.
        try {

            // Classes are read from <working dir>/<project>/WEB-INF/classes. For example, "/w" and
            // "Stock" give "/w/Stock/WEB-INF/classes" when the separator is "/".
            ReadOnlyDirectory classDirectory =
                caFactory.openReadOnlyDirectory(
                    info.getWorkingDirectory()
                        + rm.getSeparatorChar()
                        + info.getProjectName()
                        + rm.getSeparatorChar()
                        + "WEB-INF"
                        + rm.getSeparatorChar()
                        + "classes");

            // The whole project directory is opened, but only its META-INF files are copied, by
            // the filter below.
            ReadOnlyDirectory metaInfFiles =
                caFactory.openReadOnlyDirectory(
                    info.getWorkingDirectory()
                        + rm.getSeparatorChar()
                        + info.getProjectName());

            File file;
            List classFiles = classDirectory.getFilesRecursive();
            Iterator iter = classFiles.iterator();

            // add all the class files to the EJB JAR file archive
            while (iter.hasNext()) {
                file = (File) iter.next();
                try {
                    // Any duplicate class file aborts the run instead of being skipped.
                    ejbJar.addCopy(file);
                } catch (DuplicateObjectException doe3) {
                    throw new WSDKException(
                        Messages.getString(
                            "BuildArchiveTask.duplicate_ejb_files"));
                }
            }

            List wsdlFiles = metaInfFiles.getFilesRecursive();
            iter = wsdlFiles.iterator();

            // add the META-INF files to the EJB JAR file archive
            while (iter.hasNext()) {
                file = (File) iter.next();
                try {

                    // The directory URI is compared in lower case, so "META-INF/wsdl/x.wsdl" is
                    // kept and "WEB-INF/web.xml" is skipped.
                    if (file
                        .getDirectoryURI()
                        .toLowerCase()
                        .startsWith("meta-inf")) {
                        ejbJar.addCopy(file);
                    }
                } catch (DuplicateObjectException doe6) {
                    throw new WSDKException(
                        Messages.getString(
                            "BuildArchiveTask.duplicate_ejb_files"));
                }
            }

            // remove any client-side files we may have picked up
            removeFilesByPrefixFromWar(ejbJar, "client-side");
            // Files under "compile" are dropped as well. Both prefix filters run before the suffix
            // filter below.
            removeFilesByPrefixFromWar(ejbJar, "compile");

            // Matches are first collected and only then removed, so the archive's file list is not
            // changed while it is being walked.
            List jarFiles = ejbJar.getFiles();

            if (jarFiles != null) {
                Vector filesToRemove = new Vector();

                for (int i = 0; i < jarFiles.size(); i++) {
                    File tempFile = (File) jarFiles.get(i);
                    String name = tempFile.getName();
                    name = name.toLowerCase();

                    // The name is lower-cased first, so "Foo.JAVA" and "App.EAR.backup" are
                    // removed along with ".ear", ".java" and ".war" files.
                    if (name.endsWith(".ear")
                        || name.endsWith(".java")
                        || name.endsWith(".war")
                        || name.endsWith(".ear.backup")) {
                        filesToRemove.add(tempFile);
                    }

                }

                // remove any files with .java, .ear extensions.
                for (int i = 0; i < filesToRemove.size(); i++) {
                    File tFile = (File) filesToRemove.get(i);
                    ejbJar.remove(tFile);
                }

            }

            // The entity keeps a reference to the jar it produced.
            info.setEjbJarFile(ejbJar);

        } catch (IOException ioe) {
            throw new WSDKException(
                Messages.getString("BuildArchiveTask.source_file_access"));
        }

        return ejbJar;
    }

    /**
     * Update an EJB JAR deployment descriptor.
     *
     * @param jarFile the EJB JAR file.
     * @param jav the input information provided by the user.
     */
    protected void updateDescriptors(EJBJarFile jarFile, JavaEntity jav) {
        // Any XMLParserException while reading the WSDL files becomes a WSDKException that carries
        // the parser exception in its message.
        try {
            String[] wsdlImports = null;
            String[] portBindings = null;

            //Get all imports from the wsdl
            wsdlImports = XMLEditor.getAttributes(jav.getWSDL().getOutput(), NS_URI_WSDL, "import", "location");
            //Get port bindings from the wsdl
            portBindings = XMLEditor.getAttributes(jav.getWSDL().getOutput(), NS_URI_WSDL, "port", "binding");

            //Locate the portTypes that are associated with the bindings and add relevant information to DD
            for (int v = 0; v < portBindings.length; v++) {
                //Strips off the part before the colon to allow for file path adjustment and getting rid of binding: prefix
                String localPortBinding = portBindings[v].substring(portBindings[v].indexOf(":") + 1);

                // The implementation class is expected to be named after the binding:
                // "tns:StockBinding" leads to a search for "StockBindingImpl.class".
                String defaultImpl = localPortBinding + "Impl.class";
                // Slot 0 holds the main WSDL, and each import location is resolved against the
                // main WSDL's directory. For example, output "/w/Stock.wsdl" with import
                // "types.wsdl" gives "/w/types.wsdl".
                String wsdlDocuments[] = new String[wsdlImports.length + 1];
                String homeClassNameSimple = null;
                String remClassNameSimple = null;

                wsdlDocuments[0] = jav.getWSDL().getOutput();
                for (int x = 1; x < wsdlDocuments.length; x++) {
                    wsdlDocuments[x] = jav.getWSDL().getOutput().substring(0, jav.getWSDL().getOutput().lastIndexOf(rm.getSeparatorChar())) + rm.getSeparatorChar() + wsdlImports[x - 1];
                }
                // The binding lookup returns one String[] per binding element, holding its "name"
                // and "type" attributes in that order.
                String[] attributeList = new String[2];
                boolean bindingFound = false;
                attributeList[0] = "name";
                attributeList[1] = "type";

                // The search stops at the first document holding a binding whose name equals the
                // port's binding. Its type, without prefix, names the interfaces: type "ns1:Stock"
                // yields "StockHome.class" and "Stock_RI.class".
                for (int z = 0; z < wsdlDocuments.length; z++) {

                    Vector bindingsInfo =
                        XMLEditor.getAttributeList(
                            wsdlDocuments[z],
                            NS_URI_WSDL,
                            "binding",
                            attributeList
                        );

                    for (int p = 0; p < bindingsInfo.size(); p++) {
                        //The attributes are stored in attributes 0 ("name") and 1 ("type")
                        String[] binding = (String[])bindingsInfo.elementAt(p);

                        String tempName = binding[0];
                        String tempType = binding[1];
                        //Strips off the part before the colon to allow for file path adjustment and getting rid of ns1 prefix
                        tempType = tempType.substring(tempType.indexOf(":") + 1);

                        //Locate the portType that matches the bindings attribute
                        if (tempName.equals(localPortBinding)) {
                            homeClassNameSimple = tempType + "Home.class";
                            remClassNameSimple = tempType + "_RI.class";
                            bindingFound = true;
                            break;
                        }
                    }
                    if (bindingFound) {
                        break;
                    }
                }

                // A port whose binding is in none of the documents stops the run.
                if (!bindingFound) {
                    throw new WSDKException(
                        Messages.getFormattedString(
                            "BuildArchiveTask.cant_locate_port_type",
                            new Object[] { localPortBinding }));
                }

                // search for interfaces and bean implementation in the classes directory of WAR
                URL classesURL = null;
                try {
                    // The classes directory is resolved relative to baseURL as
                    // <project>/WEB-INF/classes/, ending in a separator.
                    classesURL =
                        new URL(
                            baseURL,
                            jav.getProjectName()
                                + rm.getSeparatorChar()
                                + "WEB-INF"
                                + rm.getSeparatorChar()
                                + "classes"
                                + rm.getSeparatorChar());
                } catch (MalformedURLException mf2) {
                    //didn't path in so no worries
                }

                // Impl class with packaging if any 
                URL location = Util.findPathExactFragment(classesURL, defaultImpl, env);

                // if impl class is not found, don't bother with checking for home and remotes.
                if (location == null) {
                    throw new WSDKException(
                        Messages.getString(
                            "BuildArchiveTask.cant_find_impl"));
                }

                // The class name comes from the found URL: the classesURL prefix and the extension
                // are cut off, then slashes become dots. For example,
                // ".../classes/com/x/StockBindingImpl.class" becomes "com.x.StockBindingImpl".
                String implPath = location.toString();
                implPath =
                    implPath.substring(classesURL.toString().length(), implPath.lastIndexOf("."));
                // parse out the filename portion of the location
                // drop the leading path matching the base classesURL and the trailing file extension.
                String implName = implPath.replace('/', '.');

                // The home interface is looked up the same way as the implementation class, and
                // its name is derived the same way.
                URL homeLocation = Util.findPathExactFragment(classesURL, homeClassNameSimple, env);

                // the home interface class is required
                if (homeLocation == null) {
                    throw new WSDKException(
                        Messages.getString(
                            "BuildArchiveTask.no_home_interface_class"));
                }

                String homePath = homeLocation.toString();
                String homeName =
                    homePath.substring(classesURL.toString().length(), homePath.lastIndexOf("."));
                homeName = homeName.replace('/', '.');

                // The remote interface file carries the "_RI" suffix taken from the port type
                // name.
                URL remLocation = Util.findPathExactFragment(classesURL, remClassNameSimple, env);
                // the remote interface class is required
                if (remLocation == null) {
                    throw new WSDKException(
                        Messages.getString(
                            "BuildArchiveTask.no_remote_interface_class"));
                }

                String remPath = remLocation.toString();
                String remName =
                    remPath.substring(classesURL.toString().length(), remPath.lastIndexOf("."));
                remName = remName.replace('/', '.');

                // build replacement EJB DD
                EJBJar ejbJarDescriptor = jarFile.getDeploymentDescriptor();
                // A new session component is built for each port binding. Its name is the
                // implementation class with dots turned into underscores, for example
                // "com_x_StockBindingImpl". It uses container transactions and is stateless.
                EJBComponent componentBean = createEJBComponent();
                Session bean = (Session) componentBean.getDeploymentDescriptor();
                bean.setName(implName.replace('.', '_'));
                bean.setTransactionType(TransactionType.get(TransactionType.CONTAINER));
                bean.setSessionType(SessionType.get(SessionType.STATELESS));
                bean.setHomeInterfaceName(homeName);
                bean.setRemoteInterfaceName(remName);
                bean.setEjbClassName(implName);
                // Linking the bean to the jar's descriptor is what places it in that descriptor.
                bean.setEjbJar(ejbJarDescriptor);
				//Add the service endpoint interface name to the ejb-jar.xml
				//The reference to _RI needs to be stripped off because it is not needed in the DD
				String serviceEndpointName = remName;
				// The endpoint name drops a trailing "_RI": "com.x.Stock_RI" becomes
				// "com.x.Stock". Names without the suffix are kept as they are.
				if (remName.endsWith("_RI")) {
					 serviceEndpointName = remName.substring(0, remName.length() - 3);
				}       
				bean.setServiceEndpointName(serviceEndpointName);       

                // The JNDI name is "ejb/" plus the fully qualified home name, for example
                // "ejb/com.x.StockHome".
                EJBJarBinding ejbJarBinding =
                    EJBBindingsHelper.getEJBJarBinding(ejbJarDescriptor);
                EnterpriseBeanBinding bind = componentBean.getBindings();
                bind.setModuleBinding(ejbJarBinding);
                bind.setJndiName("ejb/" + homeName);

                // The bean extension is tied to the jar-level extension object for the same
                // descriptor.
                EJBJarExtension ejbJarExtension =
                    EjbExtensionsHelper.getEJBJarExtension(
                        ejbJarDescriptor);
                componentBean.getExtensions().setEjbJarExtension(ejbJarExtension);
            }
        } catch (XMLParserException xmlParse) {
            throw new WSDKException(
                Messages.getFormattedString(
                    "BuildArchiveTask.xml_exception",
                    new Object[] { xmlParse }));
        }
    }

    /**
     * Add an EJB JAR to the EAR.
     *
     * @param jarFile the EJB JAR file
     * @param jav the input information provided by the user
     */
    protected void addEJBToEar(
        EJBJarFile jarFile,
        JavaEntity jav) {
        //Retrieve the URI from the EJBJarFile and look for it in the
        //application deployment descriptor
        String uri = jarFile.getURI();
        // The descriptor is searched for projectName.jar, while archive files are matched against
        // the URI of the jar just built.
        Application app = appArchive.getDeploymentDescriptor();
        Module oldJarModule = app.getFirstModule(jav.getProjectName() + ".jar");
        if (oldJarModule != null) {
            List ejbFiles = appArchive.getEJBJarFiles();
            for (int eI = 0; eI < ejbFiles.size(); eI++) {
                EJBJarFile tFile = (EJBJarFile) ejbFiles.get(eI);
                if (tFile.getURI().equals(uri)) {
                    // The old file's container is cleared before removal. The module entry is then
                    // detached by clearing its application, URI and alternate descriptor.
                    tFile.setContainer(null);
                    appArchive.remove(tFile);
                }
            }
            oldJarModule.setApplication(null);
            oldJarModule.setUri(null);
            oldJarModule.setAltDD(null);
        }


        //Looks for previously deployed projectName.war
        Module oldWarModule = app.getFirstModule(jav.getProjectName() + ".war");

        // A WAR with the project's name is also removed, so an EJB module takes over from an
        // earlier web deployment of the same project. Here only the module's application is
        // cleared.
        if (oldWarModule != null) {
            List warFiles = appArchive.getWARFiles();
            for (int eI = 0; eI < warFiles.size(); eI++) {
                WARFile tFile = (WARFile) warFiles.get(eI);
                if (tFile.getURI().equals(jav.getProjectName() + ".war")) {
                    appArchive.remove(tFile);
                }
            }

            oldWarModule.setApplication(null);

        }
        try {
            // A duplicate entry stops the run with a message naming both the jar and the EAR.
            appArchive.addCopy((ModuleFile) jarFile);
        } catch (DuplicateObjectException e) {
            throw new WSDKException(
                Messages.getFormattedString(
                    "BuildArchiveTask.addcopy_error",
                    new Object[] { jarFile.getName(), appArchive.getName()})
                    + e.getMessage());
        }
        // Progress is reported with the jar's URI after it is in the EAR.
        Status ok =
            new SimpleStatus(
                "id?",
                Messages.getFormattedString(
                    "BuildArchiveTask.added_ejb",
                    new Object[] { uri }),
                1);
        sm.reportStatus(ok);
    }

    /**
     * Construct a WAR file.
     *
     * @param jav the input information provided in the key tools UI.
     * @param warFileURI the URI of the generated WAR file
     * @return WARFile the constructed WAR file
     */
    protected WARFile createWARFile(JavaEntity jav, String warFileURI) {
        // These locals hide the fields of the same names; the fields are not touched here.
        String pwd = jav.getWorkingDirectory();
        String projName = jav.getProjectName();

        // The WAR is created under the project directory: "/w", "Stock" and "Stock.war" give
        // "/w/Stock/Stock.war" when the separator is "/".
        WARFile webArchive =
            caFactory.createWARFileInitialized(
                jav.getWorkingDirectory()
                    + rm.getSeparatorChar()
                    + jav.getProjectName()
                    + rm.getSeparatorChar()
                    + warFileURI);

        try {

            // The whole project directory is copied first, and unwanted entries are then removed
            // by prefix and by suffix.
            ReadOnlyDirectory projectDirectory =
                caFactory.openReadOnlyDirectory(
                    pwd + rm.getSeparatorChar() + projName);

            webArchive.addCopy(projectDirectory);

            // remove any client-side, META-INF and compile files we may have picked up.
            removeFilesByPrefixFromWar(webArchive, "client-side");
            // Both spellings of META-INF are passed to the prefix filter, so either form is
            // removed from the WAR.
            removeFilesByPrefixFromWar(webArchive, "meta-inf");
            removeFilesByPrefixFromWar(webArchive, "META-INF");
            removeFilesByPrefixFromWar(webArchive, "compile");

            if (enableJars) {
                // The jar listing is read again here. Any ResourceException from it falls to the
                // general catch at the end of the method.
                URL jarURL[] = rm.getChildren(baseURL, null);
                String projectJar = jav.getProjectName() + ".jar";
                if (jarURL != null) {
                    for (int jI = 0; jI < jarURL.length; jI++) {
                        String jarName = jarURL[jI].getPath();
                        String justJarName =
                            jarName.substring(jarName.lastIndexOf("/") + 1);
                        if (justJarName.equalsIgnoreCase(projectJar)) {

                            // the projectName.jar already supplies the classes
                            removeFilesByPrefixFromWar(
                                webArchive,
                                "WEB-INF/classes");
                        }
                    }
                }

            }

            // The same suffix rule as for the EJB JAR applies: names are lower-cased, then ".ear",
            // ".java", ".war" and ".ear.backup" files are removed.
            List warFiles = webArchive.getFiles();

            if (warFiles != null) {
                Vector filesToRemove = new Vector();

                for (int i = 0; i < warFiles.size(); i++) {
                    File tempFile = (File) warFiles.get(i);
                    String name = tempFile.getName();
                    name = name.toLowerCase();

                    if (name.endsWith(".ear")
                        || name.endsWith(".java")
                        || name.endsWith(".war")
                        || name.endsWith(".ear.backup")) {
                        filesToRemove.add(tempFile);
                    }

                }

                // remove any files with .java, .ear extensions.
                for (int i = 0; i < filesToRemove.size(); i++) {
                    File tFile = (File) filesToRemove.get(i);
                    webArchive.remove(tFile);
                }

            }

            String[] portBindings = null;

            // Determine the implementation classes for all present Server side bindings
            if (jav.getLinkName() == null) {
                portBindings = XMLEditor.getAttributes(jav.getWSDL().getOutput(), NS_URI_WSDL, "port", "binding");
                for (int i = 0; i < portBindings.length; i++) {
                    //Strip off the "ns1:" or similar binding prefix
                    portBindings[i] = portBindings[i].substring(portBindings[i].indexOf(":") + 1);
                    // The binding's local name plus "Impl" is the class searched for:
                    // "ns1:StockBinding" leads to "StockBindingImpl".
                    String className = portBindings[i] + "Impl";

                    URL classesURL = null;
                    try {
                        classesURL =
                            new URL(
                                baseURL,
                                    jav.getProjectName()
                                        + rm.getSeparatorChar()
                                        + "WEB-INF"
                                        + rm.getSeparatorChar()
                                        + "classes"
                                        + rm.getSeparatorChar());
                    } catch (MalformedURLException mf2) {
                    }

                    URL location =
                        Util.findPathExactFragment(
                            classesURL,
                            className + ".class",
                            env);

                    // Each port must have its implementation class compiled under WEB-INF/classes,
                    // or the run stops.
                    if (location == null) {
                        throw new WSDKException(
                            Messages.getString(
                                "BuildArchiveTask.cant_find_impl"));
                    }

                    String implPath = location.toString();
                    // The same prefix-and-extension trimming as in updateDescriptors turns the
                    // found URL into a dotted class name, which replaces the binding entry in the
                    // array.
                    implPath =
                        implPath.substring(
                            classesURL.toString().length(),
                            implPath.lastIndexOf("."));
                    // parse out the filename portion of the location
                    portBindings[i] = implPath.replace('/', '.');
                }
            } else {
                portBindings = new String[1];
                portBindings[0] = jav.getPackageName() + "." + jav.getImplName();
            }

            // One servlet is created per class, named after the class with dots turned into
            // underscores: "com.x.StockBindingImpl" becomes "com_x_StockBindingImpl".
            for(int i = 0; i < portBindings.length; i++) {
                String className = portBindings[i];
                String servletName = portBindings[i].replace('.', '_');

                Servlet servlet = waFactory.createServlet();
                servlet.setServletName(servletName);
                // Load this servlet when server starts
                servlet.setLoadOnStartup(new Integer(1));

                // Linking the servlet to the WAR's web application descriptor places it in that
                // descriptor.
                servlet.setWebApp(webArchive.getDeploymentDescriptor());

                // create a type assistant for the servlet
                // with className equating to fully-qualified beanName
                ServletType type =
                    waFactory.createServletType();
                type.setClassName(className);
                servlet.setWebType(type);

                // The web binding and extension are looked up from the web app and set on the WAR
                // on every pass of this loop.
                WebAppBinding webBind =
                    WebAppBindingsHelper.getWebAppBinding(
                        servlet.getWebApp());
                // The module is bound to the virtual host "default_host".
                webBind.setVirtualHostName("default_host");
                webArchive.setBindings(webBind);

                WebAppExtension wae =
                    WebAppExtensionsHelper.getWebAppExtension(
                        servlet.getWebApp());
                // The reload interval is 3, and reloading and file serving are on. Directory
                // browsing, serving servlets by class name, JSP precompilation and automatic
                // request and response encoding are off.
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

                ServletExtension sE =
                    wae.getServletExtension(servlet);
                // Each servlet gets its own local transaction setting, whose unresolved action
                // uses the kind with value 0.
                LocalTransaction lT =
                    new LocaltranFactoryImpl().createLocalTransaction();
                sE.setLocalTransaction(lT);
                lT.setUnresolvedAction(
                    LocalTransactionUnresolvedActionKind.get(0));
                // Queue up the servlet ref
                wae.defaultDirtied(
                    wae.getServletExtension(servlet));
                webArchive.setExtensions(wae);

            }
        } catch (Exception cex) {
            Status status =
                new SimpleStatus(
                    "id?",
                    Messages.getString("BuildArchiveTask.caught_exception")
                        + cex.getMessage(),
                    4);
            // A half-built WAR is not added to the EAR: the failure ends the build.
            webArchive.close();
            throw new WSDKException(status.getMessage());
        }
        // The WAR is closed on success as well, before execute passes it to updateManifests and
        // addToEARFile.
        webArchive.close();
        return webArchive;
    }

    /**
     * Add a WAR file to the EAR with the specified URI.
     *
     * @param warFile the WAR file to be added
     * @param warFileURI the name (URI) of the WAR file within the EAR file
     * @param jav the input information provided by the user
     */
    protected void addToEARFile(WARFile warFile, String warFileURI, JavaEntity jav) {
        //Add a war file to an ear
        Application app = appArchive.getDeploymentDescriptor();
        // A module already registered under this URI means a redeployment. Its matching WAR files
        // are removed and the module's application is cleared.
        Module result = app.getFirstModule(warFileURI);

        if (result != null) {
            List warFiles = appArchive.getWARFiles();
            for (int eI = 0; eI < warFiles.size(); eI++) {
                WARFile tFile = (WARFile) warFiles.get(eI);
                if (tFile.getURI().equals(warFileURI)) {
                    appArchive.remove(tFile);
                }
            }

            result.setApplication(null);

        }

        ModuleRef theFile = null;

        WebModule theModule = null;
        try {
            theFile = appArchive.addCopyRef(warFile);
            // getFirstModule below finds the new module by this URI, so the URI must be set before
            // that lookup. A DuplicateObjectException leaves no module to look up and ends the
            // build.
            theFile.setURI(warFileURI);
        } catch (DuplicateObjectException e) {
            Status status =
                new SimpleStatus(
                    "id?",
                    Messages.getString("BuildArchiveTask.duplicate_object_exception")
                    + e.getMessage(),
                    4);
            throw new WSDKException(status.getMessage());
        }

        // The newly added module is found by URI and given the context root from the WSDL.
        theModule = (WebModule) app.getFirstModule(warFileURI);
        theModule.setContextRoot(jav.getWSDL().getContextRoot());
        Status ok =
            new SimpleStatus(
                "id?",
                Messages.getFormattedString(
                    "BuildArchiveTask.added_web_module",
                    new Object[] { jav.getWSDL().getContextRoot()}),
                1);
        sm.reportStatus(ok);

        // Only a module that was not there before gets an alternate root, "ALT-INF/" plus the URI,
        // for example "ALT-INF/Stock.war". The extension is written later, when execute attaches
        // ae and saves.
        if (result == null) {
            WebModuleExtension extModule =
                (WebModuleExtension) ae.getModuleExtension(theModule);
            extModule.setAltRoot("ALT-INF/" + warFileURI);
            ae.defaultDirtied(extModule);
        }
    }

    /**
     * Create a new EAR or open an existing EAR named by the data model.
     *
     * @return the newly created EAR file
     */
    protected EARFile openEarFile() {
        EARFile earFile = null;
        boolean exists = false;

        try {
            // The EAR name from the model is a URL. A ResourceException while checking whether it
            // exists stops the run with open_EAR_error.
            exists = rm.exists(model.getJavaEntity().getEarFileName());
        } catch (ResourceException e1) {
            throw new WSDKException(
                Messages.getFormattedString(
                    "BuildArchiveTask.open_EAR_error",
                    new Object[] { model.getJavaEntity().getEarFileName()})
                    + e1.getMessage());
        }

        if (exists) {

            try {
                // An existing EAR is opened by the file part of the URL, so the modules already in
                // it are kept and may be replaced.
                earFile =
                    caFactory.openEARFile(
                        model.getJavaEntity().getEarFileName().getFile());
            } catch (OpenFailureException e0) {
                throw new WSDKException(
                    Messages.getFormattedString(
                        "BuildArchiveTask.open_EAR_error",
                        new Object[] { model.getJavaEntity().getEarFileName()})
                        + e0.getMessage());

            }
        } else {
            // A missing EAR is created new, with its deployment descriptor initialized.
            earFile =
                caFactory.createEARFileInitialized(
                    model.getJavaEntity().getEarFileName().getFile());
        }

        // The display name is the file name up to ".ear": "StockApp.ear" gives "StockApp".
        String appname =
            earFile.getName().substring(0, earFile.getName().indexOf(".ear"));
        Application app =
            earFile.getDeploymentDescriptor();
        app.setDisplayName(appname);

        // The application binding is attached to the EAR. On every run its app name is cleared,
        // and a fresh authorization table and run-as map are set.
        ApplicationBinding apb =
            ApplicationBindingsHelper.getApplicationBinding(
                app);
        earFile.setBindings(apb);

        apb.setAppName(null);

        apb.setAuthorizationTable(abFactory.createAuthorizationTable());

        apb.setRunAsMap(abFactory.createRunAsMap());

        // The extension is kept in ae so that addToEARFile and execute can update and save it.
        ae = ApplicationExtensionsHelper.getApplicationExtension(app);
        
        // The application reload interval is 3, and the session context is not shared.
        ae.setReloadInterval(3);
        ae.setSharedSessionContext(false);

        return earFile;
    }
    
    /**
     * Removes every file that the archive's prefix filter returns for the given prefix; a null
     * result removes nothing. It is used for both EJB JARs and WARs.
     */
    protected void removeFilesByPrefixFromWar(Archive archive, String prefix) {
        List badFiles = archive.filterFilesByPrefix(prefix);
        if (badFiles != null) {
            for (int bI = 0; bI < badFiles.size(); bI++) {
                archive.remove((File) badFiles.get(bI));
            }
        }
    }
}
