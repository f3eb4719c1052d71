/*
 * Copies the implementation archive into the base directory, renames it to the EAR file name and
 * opens it as an EAR. It then searches the EAR's EJB modules for the first stateless session bean
 * whose remote interface name equals the configured remote name. That module is fully extracted
 * into the project directory, and every other .jar archive in the EAR is extracted into a
 * temporary jar folder inside the project. The bean class, link name, EAR and module are then
 * recorded on the JavaEntity for later steps, and the bean class is passed to
 * ExamineBeanMasterTask.
 */
package com.ibm.wsdk.tools.tasks;

import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;
import com.ibm.etools.environment.resource.ResourceException;
import com.ibm.etools.environment.resource.ResourceManager;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.console.ExamineBeanMasterTask;
import com.ibm.wsdk.tools.tasks.internal.ExtractEJBModuleAbstractCommand;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jst.j2ee.commonarchivecore.internal.Archive;
import org.eclipse.jst.j2ee.commonarchivecore.internal.CommonarchiveFactory;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EARFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.OpenFailureException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.SaveFailureException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.impl.CommonarchiveFactoryImpl;
import org.eclipse.jst.j2ee.ejb.Session;
import org.eclipse.jst.j2ee.ejb.SessionType;

/**
 * Copies the implementation EAR, finds the stateless session bean with the configured remote interface and extracts
 * its EJB module, together with the other jars of the EAR, into the project directory.
 */
public class ExtractEJBModuleCommand extends ExtractEJBModuleAbstractCommand
{
	// Attributes
	//-------------------------------------------------------------
	
	private KeyToolsDataModel model;
	CommonarchiveFactory caFactory;
	/**
	 * Set by execute from the renamed copy and stored on the JavaEntity through setEarFile once a
	 * matching bean is found.
	 */
	EARFile eArchive;
	JavaEntity je;
	private ResourceManager rm;
	private URL baseURL;
	
	// Operations
	//-------------------------------------------------------------
	
	public ExtractEJBModuleCommand( KeyToolsDataModel model, URL baseURL )
	{
		this.model = model;
		// The entity is taken from the model at construction time, so the model must already hold
		// it when this command is built.
		je = this.model.getJavaEntity();
		this.baseURL = baseURL;
	}
	
	//-----------------------

	public Status execute( Environment environment )
	{
		// The resource manager comes from the environment on every execute call; it is needed
		// before any path is built below.
		rm = environment.getResourceManager();
		caFactory = CommonarchiveFactoryImpl.getActiveFactory();
		String remoteName = je.getRemoteName();
		URL earDir = baseURL;
		URL copySrc;
		URL copyDst;
		try {
			// copyDst must name the file that copyFiles places in earDir, because that is the
			// file renamed below.
			copySrc = rm.appends(je.getImplLocation(), je.getImplName());
			copyDst = rm.appends( earDir, je.getImplName());
			// Only severity 4 counts as a failure here; a copy that returns any other severity
			// goes on to the rename.
			Status status = Util.copyFiles( new URL[] { copySrc }, earDir, true, environment );
			if ( status.getSeverity() == 4)
				return status;
			rm.rename( copyDst, je.getEarFileName() );
		}
		catch( ResourceException e ) {
			// A failure to build either URL, to copy or to rename ends the command with an error
			// status carrying the exception message.
			return new SimpleStatus("id?", e.getMessage(), 4);
		}

		try {
			// The EAR is opened by the file path of the renamed URL, not by the original
			// implementation name.
			eArchive = caFactory.openEARFile(je.getEarFileName().getFile());
		} catch (OpenFailureException e) {
			return new SimpleStatus("id?", Messages.getFormattedString("ExtractEJBModuleTask.open_error",new Object[]{je.getEarFileName().getFile()})+e.getMessage(), 4);
		}
		List ejbModules = eArchive.getEJBJarFiles();
		boolean foundIt = false;
		EJBJarFile ejbJarFile = null;
		Session session = null;
		// The inner break plus the outer check stop both loops at the first match, leaving
		// ejbJarFile and session pointing at it.
		Iterator iterator = ejbModules.iterator();
		while (iterator.hasNext())
		{
			ejbJarFile = (EJBJarFile)iterator.next();
	        Iterator sessionBeans = ejbJarFile.getDeploymentDescriptor().getSessionBeans().iterator();
	        while (sessionBeans.hasNext())
	        {
	        	session = (Session)sessionBeans.next();
	        	// stateless session bean with the requested remote interface
	        	if (session.getSessionType().getValue() == SessionType.STATELESS
	        		&& session.getRemoteInterfaceName() != null
	        		&& session.getRemoteInterfaceName().equals(remoteName))
	        	{
	        		foundIt = true;
	        		break;
	        	}
	         }
	        if (foundIt)
	        	break;
		}
		
		// When nothing matches, ejbJarFile and session still hold the last module and bean
		// examined, so this return must come before they are used.
		if (! foundIt)
			return new SimpleStatus("id?", Messages.getFormattedString("ExtractEJBModuleTask.EJB_not_found", new Object[]{copySrc.getFile(),remoteName}), 4);

		try {
			// Only the matching module is extracted fully into the project directory.
			ejbJarFile.extractTo(je.getWorkingDirectory()+rm.getSeparatorChar()+je.getProjectName(), Archive.EXPAND_ALL);
		} catch (SaveFailureException e) {
			return new SimpleStatus("id?",Messages.getString("ExtractEJBModuleTask.extract_error"), 4);
		}
	    
	    	// FIXME - Naming the temporary folder using a hardcoded string can cause collisions with other instances of this code running at the same time.
		String jarDir = je.getWorkingDirectory()+rm.getSeparatorChar()+je.getProjectName()+rm.getSeparatorChar()+"wsdk_temp_jars";
		new File(jarDir).mkdir();
		List files = eArchive.getArchiveFiles();
		iterator = files.iterator();
		while (iterator.hasNext())
		{
			Archive archive = (Archive)iterator.next();
			// FIXME - Trying to decide which files to extract by merely checking the file extension is very unreliable     	
			if (archive.getName().endsWith(".jar") && ! archive.getName().equals(ejbJarFile.getName()))
				try {
					// Each remaining jar except the matching module is expanded into the temporary
					// folder; the first failure returns, leaving jars already extracted in place.
					archive.extractTo(jarDir, Archive.EXPAND_ALL);
				} catch (SaveFailureException e) {
					return new SimpleStatus("id?",Messages.getString("ExtractEJBModuleTask.extract_error"), 4);
				}
		}
		
		je.setEJBClass(session.getEjbClassName());
		je.setLinkName(session.getName());
		je.setEarFile(eArchive);
		je.setEjbJarFile(ejbJarFile);
		// The port name is derived only when none was set, from the simple class name:
		// "pkg.sub.HelloBean" gives "HelloBean", and a name without a dot is used whole.
		if (je.getWSDL().getServicePortName().equals(""))
		{
			String service = je.getEJBClass();
			int lastDelim = je.getEJBClass().lastIndexOf(".");
			if (lastDelim != -1)
				service = service.substring(lastDelim+1);
			je.getWSDL().setServicePortName(service);
		}

		// The task is built on the same model and given the bean class just stored on the entity.
		ExamineBeanMasterTask ex = new ExamineBeanMasterTask( model );
		ex.setExposedMethods(je.getEJBClass());
		return new SimpleStatus("id?");
	}
}
