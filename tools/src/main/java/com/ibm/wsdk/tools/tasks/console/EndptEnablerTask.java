/*
 * Runs the endpoint enabler on the EAR named in the data model, which builds HTTP router web
 * modules for the EJB jars. It then copies WSDL files into each router, adds the routers to the
 * EAR and saves it. execute stores the environment's resource manager and status monitor in
 * fields, runs run on a new thread and polls until that thread leaves the caller's thread group,
 * so run depends on execute having set those fields first. run turns the model's EJB entities into
 * enabler properties and marks every other EJB jar in the EAR to be skipped. Most failures are
 * reported through the status monitor, but a failed existence check on the EAR throws
 * WSDKException.
 */
package com.ibm.wsdk.tools.tasks.console;

import com.ibm.etools.commonarchive.CommonarchiveFactory;
import com.ibm.etools.commonarchive.EARFile;
import com.ibm.etools.commonarchive.WARFile;
import com.ibm.etools.commonarchive.impl.CommonarchiveFactoryImpl;
import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;
import com.ibm.etools.environment.common.StatusMonitor;
import com.ibm.etools.environment.resource.ResourceException;
import com.ibm.etools.environment.resource.ResourceManager;
import com.ibm.ws.webservices.enabler.HTTPRouterDescriptor;
import com.ibm.ws.webservices.tools.wsad.EndpointEnabler;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.EJBEntity;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.internal.EndptEnablerAbstractTask;
import com.ibm.wsdk.webservice.datamodel.BasicElement;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.jst.j2ee.application.Application;
import org.eclipse.jst.j2ee.application.Module;
import org.eclipse.jst.j2ee.application.WebModule;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.DuplicateObjectException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.OpenFailureException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.ReopenException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.SaveFailureException;

/**
 * This tasks enables an endpoint application.
 */
public class EndptEnablerTask extends EndptEnablerAbstractTask implements Runnable {
  /**
   * Read by run on the background thread; its first JavaEntity supplies the EAR name, verbose flag
   * and default WSDL location.
   */
  KeyToolsDataModel model;
  protected Thread thisThread;
  /**
   * Set by execute before the thread starts; run passes it to the enabler.
   */
  private Environment env;
  private ResourceManager rm;
  private StatusMonitor sm;
  /**
   * When null, run takes WSDL files from the project's META-INF/wsdl under the working directory.
   */
  private String wsdlDir;
  
  public EndptEnablerTask(KeyToolsDataModel model, URL rootURL) {
    this(model, rootURL, null);
  }
  
  public EndptEnablerTask(KeyToolsDataModel model, URL rootURL, String wsdlDir){
    this.model = model;
    this.wsdlDir = wsdlDir;
  }
  
  /**
   * Executes the endpoint enabler application
   * @param env - the environment context
   * @return a non-null Status
   */
  public Status execute (Environment env){
    this.env = env;
    rm = env.getResourceManager();
    sm = env.getStatusMonitor();
    // Enable To Launch in Background
    thisThread = new Thread(this);
    // A new Thread joins the creating thread's group, which is why the loop below looks for it in
    // the current thread group.
    thisThread.start();
    while(true) {
      // Determine if the background thread is still active
      ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
      // Takes a snapshot of the group's threads on each pass; the loop ends on the first pass
      // where thisThread is not in the snapshot.
      Thread[] allThreads = new Thread[threadGroup.activeCount()];
      threadGroup.enumerate(allThreads);
      // Keep waiting while the background thread is still in the group
      boolean active = false;
      for(int i=0;i<allThreads.length;i++) {
        if(allThreads[i] == thisThread) {
          active = true;
          // Yields between polls so the background thread can make progress.
          Thread.yield();
          break;
        }
      }
      if(!active)
        break;
    }
    // The returned status does not reflect the outcome of run; errors reach the caller only
    // through the status monitor.
    return(new SimpleStatus("id?"));
  }
    
  /**
   *	Called by Thread.start() to execute EndptEnabler on background Thread
   */
  public void run(){
    org.eclipse.jst.j2ee.commonarchivecore.internal.File wsdlFile;
    String ear = model.getJavaEntity().getEarFileName().getFile();
    Vector endPtEnablerArgs = new Vector();
    EndpointEnabler enabler = new EndpointEnabler();
    EARFile earFile = null;
    endPtEnablerArgs.addElement("com.ibm.ws.webservices.enabler.EndpointEnabler");
    endPtEnablerArgs.addElement("-properties");
    endPtEnablerArgs.addElement(ear);
    BasicElement nextWebService;
    Enumeration enumOfServices = model.getElements();
    Vector ejbModules = new Vector();
    String ejb;

    // The enumeration is advanced once per counted element, so it must yield getNumberOfElements
    // entries.
    for(int i = 0; i < model.getNumberOfElements(); i++) {
      nextWebService = (BasicElement) enumOfServices.nextElement();
      // Only EJB entities get router properties, and each is used as a JavaEntity.
      if(nextWebService instanceof EJBEntity) {
        JavaEntity javaEntity = (JavaEntity) nextWebService;
        // get the ejbJar name
        String ejbJarURI = javaEntity.getEjbJarFile().getURI();
        // Module name is the jar URI up to ".jar", e.g. "Bank.jar" gives "Bank" and keys like
        // "Bank.http.contextRoot"; a URI without ".jar" makes substring throw.
        ejb = ejbJarURI.substring(0, ejbJarURI.indexOf(".jar"));
        ejbModules.addElement(ejb);
        enabler.setProps(ejb +".http.routerModuleName", javaEntity.getProjectName());
        enabler.setProps(ejb +".http.contextRoot", javaEntity.getWSDL().getContextRoot());
        // The verbose flag comes from the model's primary entity, so every iteration sets the same
        // value.
        if(model.getJavaEntity().getVerboseFlag()
            .toLowerCase().equals("true")){
          enabler.setProps("verbose", "true");
        } 
      }
    }

    boolean earExists = false;
    try{
      // A ResourceException is turned into a WSDKException carrying the formatted open error plus
      // the cause's message.
      earExists = rm.exists(model.getJavaEntity().getEarFileName());
    } catch(ResourceException e){
      throw new WSDKException(Messages.getFormattedString("BuildArchiveTask.open_EAR_error", new Object[] { model.getJavaEntity().getEarFileName() }) + e.getMessage());
    }
    if( earExists ){
      try {
        CommonarchiveFactory factory =  CommonarchiveFactoryImpl.getActiveFactory();
        enabler.setArchiveFactory(factory);
        earFile = factory.openEARFile(model.getJavaEntity().getEarFileName().getFile());
        List list = earFile.getEJBJarFiles();
        for(int i = 0; i < list.size(); i++){
          boolean exists = false;
          EJBJarFile tmpEJBJarFile = (EJBJarFile) list.get(i);
          // The module name here runs up to ".jar", as above. This must equal a name collected
          // above, or the module is marked "<name>.http.skip" so that no router is built for it.
          String tmpModuleName = tmpEJBJarFile.getName().substring(0, tmpEJBJarFile.getName().indexOf(".jar"));
          // Linear search over the collected names; a match leaves exists true and no skip flag is
          // set.
          for(int j = 0; j < ejbModules.size(); j++)
            if(tmpModuleName.equals(ejbModules.elementAt(j)))
              exists = true;
          if(!exists)
            enabler.setProps(tmpModuleName +".http.skip", "true");
        }
      } catch (OpenFailureException e){
        // If the EAR cannot be opened, earFile stays null and the check below ends the task.
        if(model.getJavaEntity().getVerboseFlag().equalsIgnoreCase("true")) {
          // Printed only when verbose; the error status below is reported either way.
          Messages.println(Messages.getFormattedString("BuildArchiveTask.open_EAR_error", new Object[] { model.getJavaEntity().getEarFileName() }));
        }
      }
    }
    // Without an EAR there is nothing to enable or save.
    if (earFile == null) {
      // Severity 4 marks errors here, while addToEARFile reports success with severity 1.
      sm.reportStatus(new SimpleStatus("id?", Messages.getFormattedString("BuildArchiveTask.open_EAR_error", new Object[] { model.getJavaEntity().getEarFileName() }), 4));
      return;
    }
    enabler.setEarFile(earFile);
    // The enabler runs synchronously on this background thread.
    Status status = enabler.execute(env);
    // Only an error status that carries a throwable is reported; any other result still continues
    // to router handling and saving.
    if (status.getSeverity()==4 && status.getThrowable() != null) {
      Messages.printerr("Exception is : ");
      sm.reportStatus(status);
    }	

    Hashtable routerModuleHash = enabler.getRouterModules();
    Vector routerModuleDescriptors = null;
    HTTPRouterDescriptor httpRouterDescriptor = null;
    WARFile routerModule = null;
    String ctxRoot = null;
    // Router descriptors are stored under the "HTTP" key; when there are none, the EAR is still
    // saved unchanged apart from the enabler's work.
    routerModuleDescriptors = (Vector)routerModuleHash.get("HTTP");

    if(routerModuleDescriptors != null) {
      for(int index=0; index<routerModuleDescriptors.size(); index++) {
        // Entries of other types are skipped, leaving routerModule at its previous value.
        if(routerModuleDescriptors.get(index) instanceof HTTPRouterDescriptor) {
          httpRouterDescriptor = (HTTPRouterDescriptor)routerModuleDescriptors.get(index);
          routerModule = httpRouterDescriptor.getRouterModule();

          /* Get all the wsdl files from the Service Project and add it to the routerModule */
          CommonarchiveFactory factory =  CommonarchiveFactoryImpl.getActiveFactory();
          try {
            String wsdlLocation = null;
            if (this.wsdlDir != null) {
              wsdlLocation = this.wsdlDir;	    
            } else {
              // For example, working directory /w and project Svc give /w/Svc/META-INF/wsdl.
              wsdlLocation = model.getJavaEntity().getWorkingDirectory()+ File.separator + model.getJavaEntity().getProjectName() + File.separator + "META-INF" + File.separator + "wsdl"; 
            }
            List copyFiles = factory.openReadOnlyDirectory(wsdlLocation).getFilesRecursive();
            for(int j = 0; j < copyFiles.size(); j++){
              wsdlFile = (org.eclipse.jst.j2ee.commonarchivecore.internal.File) copyFiles.get(j);
              String wsdlFileURI = wsdlFile.getName();
              // Each file is placed under WEB-INF/wsdl/ in the router, e.g. "Svc.wsdl" becomes
              // "WEB-INF/wsdl/Svc.wsdl".
              wsdlFileURI = "WEB-INF/wsdl/"+ wsdlFileURI;
              wsdlFile.setURI(wsdlFileURI);
              routerModule.addCopy(wsdlFile);
            }  
          } catch (Exception e) {
            // Any copy failure is printed, and the router is still added to the EAR with whatever
            // files were copied.
            Messages.printerr(e.getLocalizedMessage());
          }

          ctxRoot = httpRouterDescriptor.getContextRoot();
          addToEARFile(earFile, routerModule, routerModule.getName(), ctxRoot);
        }

        if( routerModule != null )
          routerModule.getLastModified();
      }
    }
    try{

      // Saving runs even if some router additions reported errors.
      earFile.save();
    } catch(SaveFailureException e){
      sm.reportStatus(new SimpleStatus("id?", Messages.getString("BuildArchiveTask.save_failure_exception")+ e.getMessage(), 4));
    } catch(ReopenException e ){
      sm.reportStatus(new SimpleStatus("id?", Messages.getString("BuildArchiveTask.reopen_exception") + e.getMessage(), 4));
    } finally {
      // Closing runs whether or not the save succeeded.
      earFile.close();
    }


  }

  /**
   * Replaces any module already named name: matching WAR files are removed and the old module is
   * detached from the application before the router copy is added under that URI, and the new web
   * module then gets contextRoot.
   */
  private void addToEARFile(EARFile earFile, WARFile war, String name, String contextRoot) {
    Application application = earFile.getDeploymentDescriptor();
    Module module = application.getFirstModule(name);
    if (module != null) {
      List list = earFile.getWARFiles();
      for(int i = 0; i < list.size(); i++){
        WARFile war2 = (WARFile) list.get(i);
        if(war2.getURI().equals(name))
          earFile.remove(war2);
      }
      module.setApplication(null);
    }
    try{
      // A duplicate is reported, and the router is not added.
      earFile.addCopyRef(war).setURI(name);
    } catch (DuplicateObjectException e){
      SimpleStatus status = new SimpleStatus("id?", Messages.getString("BuildArchiveTask.duplicate_object_exception")+ e.getMessage(), 4);
      sm.reportStatus(status);
      return;
    }
    // Looks up the module just added by its URI; the cast expects it to be a web module.
    WebModule webModule = (WebModule) application.getFirstModule(name);
    webModule.setContextRoot(contextRoot);
    // Reported as information with severity 1, naming the context root.
    SimpleStatus status = new SimpleStatus("id?", Messages.getFormattedString("BuildArchiveTask.added_web_module", new Object[] { contextRoot }), 1);
    sm.reportStatus(status);
  }
}
