/*
 * Wraps remote administration of a WebSphere server, reached through the connection object given
 * to the constructor. It checks whether an application exists, starts, stops and restarts
 * applications, lists an application's modules, collects the distinct node names of cluster
 * members, reads the repository temp directory, and moves files up and down. Most methods save the
 * thread's context class loader, switch to a loader taken from the WebSphere classes, make the
 * admin call, and restore the saved loader in a finally block, so an exception cannot leave the
 * thread on the wrong loader. Checked failures are rethrown as CoreException with an ERROR status
 * under one fixed plug-in id; downloadFile is the exception and lets its exceptions pass
 * unwrapped.
 */
package com.ibm.etools.wrd.websphere.internal.mgmt;

import com.ibm.etools.wrd.websphere.Trace;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.application.client.AppDeploymentTask;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.management.filetransfer.client.FileTransferClient;
import com.ibm.websphere.management.filetransfer.client.TransferFailedException;
import com.ibm.websphere.management.repository.client.ConfigRepositoryClient;
import com.ibm.websphere.management.wlm.ClusterMemberData;
import com.ibm.ws.management.fileservice.FileTransferFactory;
import com.ibm.ws.util.ImplFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This class will provide additional application admin operations over what already exists
 * in the application management MBean
 */
public class WSAppAdminOperations {
	/**
	 * Sole shared state: supplies the AdminClient and the ObjectNames of the app management, app
	 * manager and cluster MBeans. It is only set in the constructor.
	 */
	private WebSphereJmxConnection installConfig;
	
	public WSAppAdminOperations(WebSphereJmxConnection installConfig){
		this.installConfig = installConfig;
	}
	
	/**
	 * Asks the app management MBean's checkIfAppExists operation, passing the id, an empty options
	 * table and a null String, then unboxes the Boolean it returns.
	 */
	public boolean appAlreadyPresent(String applicationId) throws CoreException{
		// Saved before the try so the finally block can put it back even when the switch or the
		// invoke throws.
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
		try {
		ClassLoader newClassLoader =
			getClass().getClassLoader(); //need to be loaded by IBM classloader

		Thread.currentThread().setContextClassLoader(newClassLoader);
		
		AdminClient ac = installConfig.getAdminClientMBean();
		ObjectName AppMgmtObjectName = installConfig.getAppMgmt();
		Hashtable options = new Hashtable();
		// The signature array must match the argument array position by position; the null third
		// argument is declared as a String.
		return ((Boolean)ac.invoke(AppMgmtObjectName, 
				"checkIfAppExists", 
				new Object[]{applicationId,options,null},
				new String[]{String.class.getName(),
							Hashtable.class.getName(),
							String.class.getName()})).booleanValue();

		} catch (InstanceNotFoundException e) {
			// All four JMX and connector failures are turned into the same CoreException shape,
			// keeping the original as the cause.
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (MBeanException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ReflectionException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ConnectorException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} finally{
			Thread.currentThread().setContextClassLoader(oldClassLoader);
		}	

	}
                

    /**
     * Calls startApplication on the app management MBean with the three-argument form (id,
     * options, null). It does not check first whether the application is already running, and any
     * result is discarded.
     */
    public void startAppCluster(String applicationId) throws CoreException{
    	ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
    	try {
    		
    		ClassLoader newClassLoader =
    			getClass().getClassLoader(); //need to be loaded by IBM classloader

    		Thread.currentThread().setContextClassLoader(newClassLoader);
    		AdminClient ac = installConfig.getAdminClientMBean();
			ObjectName AppClusterObjectName = installConfig.getAppMgmt();
			// An empty table means no deployment options are passed to the operation.
			Hashtable options = new Hashtable();
    		
			ac.invoke(AppClusterObjectName,
					"startApplication", 
					new Object[]{applicationId,options,null}, 
					new String[]{String.class.getName(),
								Hashtable.class.getName(),
								String.class.getName()});
		
		} catch (InstanceNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (MBeanException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ReflectionException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ConnectorException e) { 
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.rapiddeploy.websphere.v7",0, e.getMessage(), e));
		} finally {
			Thread.currentThread().setContextClassLoader(oldClassLoader);
		} 
	}

    /**
     * Mirror of startAppCluster: calls stopApplication on the app management MBean with the same
     * three-argument signature, and never checks the running state first.
     */
    public void stopAppCluster(String applicationId) throws CoreException{
    	ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
    	try {
    		
    		ClassLoader newClassLoader =
    			getClass().getClassLoader(); //need to be loaded by IBM classloader

    		Thread.currentThread().setContextClassLoader(newClassLoader);
			AdminClient ac = installConfig.getAdminClientMBean();
			ObjectName AppClusterObjectName = installConfig.getAppMgmt();
			Hashtable options = new Hashtable();
			ac.invoke(AppClusterObjectName, 
					"stopApplication", 
					new Object[]{applicationId,options,null}, 
					new String[]{String.class.getName(),
								Hashtable.class.getName(),
								String.class.getName()});
		} catch (InstanceNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (MBeanException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ReflectionException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ConnectorException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.rapiddeploy.websphere.v7",0, e.getMessage(), e));
		} finally {
			Thread.currentThread().setContextClassLoader(oldClassLoader);
		} 
	}

    /**
     * Stops, then starts, through the app manager path. stopApp skips when the application is not
     * running, so restarting a stopped application simply starts it.
     */
    public void restartApp(String AppName) throws CoreException{
		stopApp(AppName);
		startApp(AppName);	
	}
	
    /**
     * Stops, then starts, through the app management MBean. If the stop throws, the start is never
     * attempted.
     */
    public void restartAppCluster(String AppName) throws CoreException{
    	stopAppCluster(AppName);
    	startAppCluster(AppName);
	}
    
	/**
	 * Return a true if the application is deployed and running.
	 */
	public boolean isApplicationRunning(String applicationName) throws CoreException {
		// Runs under the caller's context class loader; unlike the start and stop methods, it
		// never switches loaders.
		ObjectName appON;
		try {
			// Builds a pattern name, e.g. "MyApp" becomes
			// "WebSphere:*,type=Application,name=MyApp". A name with characters that ObjectName
			// rejects gives MalformedObjectNameException, which is wrapped below.
			appON = new ObjectName(
					"WebSphere:*,type=Application,name=" + applicationName);
			// A null query filters nothing further, so any match in the name pattern counts as
			// running.
			if (!installConfig.getAdminClientMBean().queryNames(appON, null).isEmpty()) {
				return true;
			} 
		} catch (MalformedObjectNameException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ConnectorException e) { 
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.rapiddeploy.websphere.v7",0, e.getMessage(), e));
		}

		return false;
	}
    
    /**
     * Checks the running state first and only then switches the loader and invokes. When the
     * application is already running, nothing is invoked, and the finally block restores a loader
     * that was never changed, which has no effect.
     */
    public void startApp(String AppName) throws CoreException{
    	ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
    	try {
    		if (!isApplicationRunning(AppName)) {
    			Trace.trace("Starting Application: " + AppName);

    			ClassLoader newClassLoader =
    				getClass().getClassLoader(); //need to be loaded by IBM classloader

    			Thread.currentThread().setContextClassLoader(newClassLoader);

    			// Targets the app manager MBean with a single String argument, a different MBean
    			// and signature from startAppCluster.
    			installConfig.getAdminClientMBean().invoke(
    					installConfig.getAppMgr(),
    					"startApplication",
    					new Object[]{AppName},
    					new String[] { String.class.getName() });
    		}
		} catch (InstanceNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ConnectorException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.rapiddeploy.websphere.v7",0, e.getMessage(), e));
		} catch (MBeanException e) { 
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.rapiddeploy.websphere.v7",0, e.getMessage(), e));
		} catch (ReflectionException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.rapiddeploy.websphere.v7",0, e.getMessage(), e));
		} catch (IllegalArgumentException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.rapiddeploy.websphere.v7",0, "", e));
		} finally { 
			Trace.trace("setting classloader back to old");
			Thread.currentThread().setContextClassLoader(oldClassLoader); 
		}
	}
    
    /**
     * Returns the distinct node names of the cluster's members, in first-seen order. This method
     * never switches the context loader, yet still resets it in finally.
     */
    public List getClusterMembers() throws CoreException {
    	ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
    	try {
    		// The cluster MBean operation takes no arguments, so both arrays are empty; the result
    		// is cast directly to ClusterMemberData[].
    		ClusterMemberData[] clusterMembers = (ClusterMemberData[]) installConfig.getAdminClientMBean().invoke(installConfig.getCluster(), 
					"getClusterMembers", 
					new Object[]{}, 
					new String[]{});
    		//NOTE: the cluster members list returns all application servers on a node
    		// so you can get two servers on the same node.
    		List nodes=new ArrayList();
    		// The contains check removes duplicates; members on nodes A, A, B yield [A, B]. The
    		// cost grows with the square of the member count, which is fine for small clusters.
    		for (int i = 0; i < clusterMembers.length; i++){
    			if (!nodes.contains(clusterMembers[i].nodeName)){
    				nodes.add(clusterMembers[i].nodeName);
    			}
    		}
			return nodes;
		} catch (InstanceNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ConnectorException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.rapiddeploy.websphere.v7",0, e.getMessage(), e));
		} catch (MBeanException e) { 
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.rapiddeploy.websphere.v7",0, e.getMessage(), e));
		} catch (ReflectionException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.rapiddeploy.websphere.v7",0, e.getMessage(), e));
		} catch (IllegalArgumentException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.ws.rapiddeploy.websphere.v7",0, "", e));
		} finally { 
			Trace.trace("setting classloader back to old");
			Thread.currentThread().setContextClassLoader(oldClassLoader); 
		}
	}
    
    /**
     * Stops only when isApplicationRunning reports the application running, through the app
     * manager MBean with one String argument.
     */
    public void stopApp(String AppName) throws CoreException{
    	ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
    	try	{ 
    		if (isApplicationRunning(AppName)) {
    			ClassLoader newClassLoader =
    				getClass().getClassLoader(); //need to be loaded by IBM classloader

    			Thread.currentThread().setContextClassLoader(newClassLoader);

    			installConfig.getAdminClientMBean().invoke(installConfig.getAppMgr(), 
    					"stopApplication", 
    					new Object[]{AppName}, 
    					new String[]{String.class.getName()});
    		}
		} catch (InstanceNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (MBeanException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ReflectionException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ConnectorException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (CoreException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} finally {
			Thread.currentThread().setContextClassLoader(oldClassLoader); 
		}
	}
    
    /**
     * Fetches the module table for an application from the app management MBean and returns one
     * module name per data row.
     */
    public String[] listModules(String applicationName)
    throws CoreException
    {
    	Hashtable options = new Hashtable();
		// Passes the client's default Locale to the listModules operation.
		options.put("app.client.locale", Locale.getDefault());
		ClassLoader oldClassLoader = Thread.currentThread()
				.getContextClassLoader();
		// Declared outside the try so the parsing after the finally block can read it; every catch
		// rethrows, so it is always assigned at that point.
		AppDeploymentTask vAppDeploymentTask;
		try {
			ClassLoader newClassLoader =
				getClass().getClassLoader(); //need to be loaded by IBM classloader

			Thread.currentThread().setContextClassLoader(newClassLoader);
			AdminClient ac = installConfig.getAdminClientMBean();
			ObjectName objectName = installConfig.getAppMgmt();

			vAppDeploymentTask = (AppDeploymentTask) ac.invoke(objectName,
					"listModules", new Object[] { applicationName, options,
							null },
					new String[] { java.lang.String.class.getName(),
							java.util.Hashtable.class.getName(),
							java.lang.String.class.getName() });
		} catch (InstanceNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (MBeanException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ReflectionException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (ConnectorException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} finally {
			Thread.currentThread().setContextClassLoader(oldClassLoader);
		}

		// Parsing runs after the loader has been restored. Row 0 is skipped as a header, so the
		// result has one entry fewer than the table has rows.
		String[][] allTaskData = vAppDeploymentTask.getTaskData();
		String[] modules = new String[allTaskData.length - 1];
		for (int i = 1; i < allTaskData.length; i++) {
			// Keeps the text of column 1 before its first '+', e.g. "web.war+WEB-INF/web.xml"
			// gives "web.war". A value without '+' yields -1 here, and substring then throws
			// StringIndexOutOfBoundsException.
			int moduleNameEndIndex = allTaskData[i][1].indexOf("+");
			modules[i - 1] = allTaskData[i][1].substring(0,moduleNameEndIndex);
		}
		return modules;
	}

    
    /**
     * Get the WebSphere repository temporary directory
     * 
     * @return WebSphere temporary directory
     * @throws CoreException 
     */
	public String getRepositoryRoot() throws CoreException {
		// Connects a remote ConfigRepositoryClient to the server and returns its
		// "was.repository.temp" property with one trailing separator removed.
		String repositoryTempDir = "";
		String remoteType = "remote";
		ClassLoader cl;
		try {
			// The loader comes from the config service implementation class; if that class is not
			// on the classpath, the failure is wrapped before the thread's loader is touched.
			cl = Class.forName("com.ibm.ws.management.configservice.ConfigServiceImpl").getClassLoader();
		} catch (ClassNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		}
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(cl);
			// ImplFactory picks the implementation by the key made of the interface's class name
			// plus ".remote".
			ConfigRepositoryClient configRepositoryClient = (ConfigRepositoryClient) ImplFactory.loadImplFromKey(ConfigRepositoryClient.class.getName() + "." + remoteType);
			// Reuses the admin client's connector properties, so the repository client reaches the
			// same server as the JMX connection.
			configRepositoryClient.connect(this.installConfig.getAdminClientMBean().getConnectorProperties());
			repositoryTempDir = configRepositoryClient.getConfig().getProperty("was.repository.temp");

			// Strips only one trailing slash or backslash, e.g. "C:\tmp\" becomes "C:\tmp" and
			// "/tmp//" becomes "/tmp/".
			if ((repositoryTempDir.endsWith("\\")) || (repositoryTempDir.endsWith("/"))) {
				repositoryTempDir = repositoryTempDir.substring(0, repositoryTempDir.length() - 1);
			}
		} catch (ConnectorException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} finally { 
			Thread.currentThread().setContextClassLoader(oldClassLoader); 
		}
		return repositoryTempDir;
	}
    
    /**
     * Downloads a remote file under the FileTransferClient's loader. Unlike the other methods it
     * declares Exception, so ClassNotFoundException and transfer errors reach the caller
     * unwrapped.
     */
    public void downloadFile(String Filename, String downloadDirectory) throws Exception {
    	ClassLoader cl = Class.forName("com.ibm.websphere.management.filetransfer.client.FileTransferClient").getClassLoader();
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(cl);
			FileTransferClient fileClient = FileTransferFactory.getFileTransferClient(this.installConfig.getAdminClientMBean());
			// The same Filename serves as the remote name and as a path relative to
			// downloadDirectory, joined with '/'.
			File dl = new File(downloadDirectory + "/" + Filename);
			fileClient.downloadFile(Filename, dl);
		} finally { 
			Thread.currentThread().setContextClassLoader(oldClassLoader); 
		}
	}
    
    /**
     * Always reports the application as out of sync.
     * @return true
     */
	public boolean isAppOutOfSync() {
		return true;
	}
	
	
	
	/**
	 * Upload a file from the local system to the remote WAS system
	 * @param localFile
	 * @param remoteFile
	 * @throws CoreException
	 */
	public void uploadFile(File localFile, String remoteFile) throws CoreException {
		ClassLoader cl;
		try {
			cl = Class.forName("com.ibm.websphere.management.filetransfer.client.FileTransferClient").getClassLoader();
		} catch (ClassNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		}
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(cl);
			FileTransferClient fileClient = FileTransferFactory.getFileTransferClient(this.installConfig.getAdminClientMBean());
			// AdminException and TransferFailedException from the transfer are wrapped as
			// CoreException below; the loader is restored either way.
			fileClient.uploadFile(localFile, remoteFile);
		} catch (AdminException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} catch (TransferFailedException e) {
			throw new CoreException(new Status(IStatus.ERROR,"com.ibm.ws.rapiddeploy.websphere.v7", 0, e.getMessage(), e));
		} finally { 
			Thread.currentThread().setContextClassLoader(oldClassLoader); 
		}
	}
}
