package com.ibm.wsdk.tools.tasks;

import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;
import com.ibm.etools.environment.common.StatusMonitor;
import com.ibm.etools.environment.resource.ResourceException;
import com.ibm.etools.environment.resource.ResourceManager;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.ClassPath;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.internal.CopyDependenciesAbstractCommand;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jst.j2ee.commonarchivecore.internal.Archive;
import org.eclipse.jst.j2ee.commonarchivecore.internal.CommonarchiveFactory;
import org.eclipse.jst.j2ee.commonarchivecore.internal.File;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ReadOnlyDirectory;
import org.eclipse.jst.j2ee.commonarchivecore.internal.WARFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.DuplicateObjectException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.SaveFailureException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.impl.CommonarchiveFactoryImpl;

/**
 * Takes the dependencies from the user's class path and inserts them into the web project. Jars are copied into
 * WEB-INF/lib; plain .class files are collected into a temporary archive which is then extracted into the project.
 */
public class CopyDependenciesCommand extends CopyDependenciesAbstractCommand
{
	// Attributes
	//-------------------------------------------------------------
	private KeyToolsDataModel model;
	private JavaEntity je;
	private ResourceManager rm;
	private StatusMonitor sm;
	private URL baseURL;
	
	// Operations
	//-------------------------------------------------------------
	
	public CopyDependenciesCommand( KeyToolsDataModel model, URL baseURL )
	{
		this.model = model;
		this.baseURL = baseURL;
	}
	
	//-----------------------
	
	public Status execute( Environment environment )
	{
		rm = environment.getResourceManager();
		sm = environment.getStatusMonitor();

		je = model.getJavaEntity();
		ClassPath cPath = je.getClassPath();
		URL[] jars = cPath.getJars();
		URL[] dirs = cPath.getDirs();

		// now that we know where to find the jars and dirs, let's
		// figure out where to put them...
		
		URL webInfLib = null;
		
		try {
			// Resolved against baseURL by URL rules. If baseURL has no trailing slash, its last
			// segment is replaced by WEB-INF instead of having WEB-INF appended.
			webInfLib =  new URL( baseURL , "WEB-INF" + rm.getSeparatorChar() + "lib" + rm.getSeparatorChar() );						
		}
		catch( MalformedURLException e ) {
			SimpleStatus error = new SimpleStatus("id?", e.getMessage(), 4);
			sm.reportStatus(error);
			return error;
		}
		
		String theMessage = "";
		
		// Jars are copied before any classes are collected, so a jar failure returns before the
		// temporary archive is created.
		Status result = Util.copyFiles( jars, webInfLib, true, environment );
		if ( result.getSeverity() == 4) {
			theMessage = result.getMessage();
			String errorMessage = Messages.getString("CopyDependenciesTask.jar_copy_error") + theMessage;
			SimpleStatus error = new SimpleStatus("id?", errorMessage, 4);
			sm.reportStatus(error);
			return error;
		}

		// Create a temporary archive that holds the classes found in the users
		// java projects, and extract it into their project.
		
		String jarName = "tmp.war";
		
		CommonarchiveFactory caFactory = CommonarchiveFactoryImpl.getActiveFactory();
		WARFile warFile = caFactory.createWARFileInitialized(je.getWorkingDirectory()+rm.getSeparatorChar()+je.getProjectName()+rm.getSeparatorChar()+jarName);
		
		for (int j=0;j<dirs.length;j++)
	{
		ReadOnlyDirectory theRODirectory = null;
		
			try {
				theRODirectory = caFactory.openReadOnlyDirectory(dirs[j].getFile());
		} catch (IOException e) {
			SimpleStatus error = new SimpleStatus("id?", Messages.getFormattedString("CopyDependenciesTask.copy_dir_error", new Object[]{dirs[j]}), 4);
			sm.reportStatus(error);
			return error;
		}	
			
			
			Collection themFiles = theRODirectory.getFilesRecursive();
				
			{
			Iterator fileIterator = themFiles.iterator();
			ClassFileReader reader = new ClassFileReader();
				while (fileIterator.hasNext())
				{
					File fileObject = (File)fileIterator.next();
					String fileName = fileObject.getName();
					String containerURI = fileObject.getDirectoryURI();
			    // The container path is lower-cased before the check, so a WEB-INF/classes folder
			    // in any letter case is excluded.
			    if (fileName.endsWith(".class") && (containerURI.toLowerCase().indexOf("web-inf/classes")==-1))
			    {
			    	// exclude all classes that come from web-inf/classes directory so we dont take the same class twice
				    URL theLocURL = null;
				    try {
						theLocURL = rm.appends(dirs[j], fileObject.getOriginalURI());
						// The expected name comes from the file's location. For example,
						// containerURI "a/b" with "C.class" gives "a.b.C". A file at the directory
						// root has an empty containerURI, so no dot is added and the name is just
						// "C".
						String className = containerURI.replace('/','.');
						if( className.length() > 0 )
							className = className.concat( "." ); 
						className = className.concat(fileName.substring(0, fileName.indexOf(".class")));
						reader.setFileName( theLocURL );
						String realClassName = null;
						try {
							// A class file the reader cannot parse is skipped, and the loop moves
							// on to the next file.
							realClassName = reader.classname();
						}
						catch (ClassFileReaderException e)
						{
							continue;
						}
						// only take classes whose package matches their location
						if( realClassName != null && className.equals(realClassName) )
						{
							// add the class to the temp archive
							try {
								// When a class with the same entry already exists, the one added
								// first stays in the archive and this copy is dropped.
								warFile.addCopyClass(fileObject);
							}
							catch (DuplicateObjectException ddd)
							{
									// ignore
							}
						}
					} catch (IOException e) {
						// An IOException is only printed and any other Throwable is swallowed.
						// Either way the file is left out and the scan continues.
						Messages.printerr(e.getMessage());
					}catch (Throwable e)
					{
						// ignore
					}
			    }
			}
			try {
				// This runs once per class-path directory; the classes are then removed from the
				// archive, so each pass extracts only its own. A failure here returns before the
				// remaining directories are scanned.
				warFile.extractTo(je.getWorkingDirectory()+rm.getSeparatorChar()+je.getProjectName(), Archive.EXPAND_NONE);
			} catch (SaveFailureException e1) {
				SimpleStatus error = new SimpleStatus("id?", Messages.getString("CopyDependenciesTask.extract_error"), 4);
				sm.reportStatus(error);
				return error;
			}
			Iterator it2 = warFile.getClasses().iterator();
			while (it2.hasNext())
			{
			File fileObject = (File)it2.next();
			warFile.remove(fileObject);
			}
			
		}
	}

		// Only reached when every earlier step succeeded. Any early return leaves these files in
		// the project.
		deleteExtraArchiveFiles( baseURL );
		return new SimpleStatus("id?");
	}

	/**
	 * Deletes the manifest before its META-INF folder, so the folder is removed after its
	 * contents. Errors are reported with severity 2 and not returned, so execute still reports
	 * success. A malformed URL skips the deletions that follow it.
	 */
	private void deleteExtraArchiveFiles( URL baseURL )
	{
		try {
		URL archiveMF = new URL(baseURL , "META-INF"+rm.getSeparatorChar()+"MANIFEST.MF");
		if ( rm.exists(archiveMF) )
			rm.delete( archiveMF );
		
		URL metaInf = new URL(baseURL , "META-INF");
		if ( rm.exists(metaInf) )
			rm.delete( metaInf );
		
		URL webXML = new URL(baseURL , "WEB-INF"+rm.getSeparatorChar()+"web.xml");
		if ( rm.exists(webXML) )
			rm.delete( webXML );
		
		} catch (MalformedURLException e) {
			SimpleStatus error = new SimpleStatus("id?", e.getMessage(), 2);
			sm.reportStatus(error);
		} catch (ResourceException e) {
			SimpleStatus error = new SimpleStatus("id?", e.getMessage(), 2);
			sm.reportStatus(error);
		}
	}
	
}
