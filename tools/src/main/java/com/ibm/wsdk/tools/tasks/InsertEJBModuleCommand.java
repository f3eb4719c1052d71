/*
 * Takes the EAR and EJB module that an earlier step stored on the JavaEntity, sets the EAR's
 * display name to the project name and copies every file under the project directory into that
 * module. It skips the file named after the project with an .ear suffix. It then removes entries
 * beginning with "client-side" and any nested .ear, .war or .ear.backup files. Finally it attaches
 * the module to the EAR and saves the EAR. Execute expects the entity to hold both archives before
 * it runs.
 */
package com.ibm.wsdk.tools.tasks;

import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;
import com.ibm.etools.environment.common.StatusMonitor;
import com.ibm.etools.environment.resource.ResourceManager;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.internal.InsertEJBModuleAbstractCommand;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jst.j2ee.commonarchivecore.internal.CommonarchiveFactory;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EARFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.EJBJarFile;
import org.eclipse.jst.j2ee.commonarchivecore.internal.File;
import org.eclipse.jst.j2ee.commonarchivecore.internal.ReadOnlyDirectory;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.DuplicateObjectException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.SaveFailureException;
import org.eclipse.jst.j2ee.commonarchivecore.internal.impl.CommonarchiveFactoryImpl;

/**
 * Inserts the generated project files into the EJB module that was exposed and saves the EAR.
 */
public class InsertEJBModuleCommand extends InsertEJBModuleAbstractCommand
{
	// Attributes
	//-------------------------------------------------------------
	
	private KeyToolsDataModel model;
	CommonarchiveFactory caFactory;
	EARFile eArchive;
	JavaEntity je;
	private ResourceManager rm;
	private StatusMonitor sm;
	
	// Operations
	//-------------------------------------------------------------
	
	public InsertEJBModuleCommand( KeyToolsDataModel model, URL baseURL )
	{
		this.model = model;
		je = this.model.getJavaEntity();
	}
	
	//-----------------------

	public Status execute( Environment environment )
	{
		rm = environment.getResourceManager();
		sm = environment.getStatusMonitor();

		String projectName = je.getProjectName();
		String workingDir = je.getWorkingDirectory();
		
		caFactory = CommonarchiveFactoryImpl.getActiveFactory();
		
		// The stored archive is cast to EARFile because its deployment descriptor and saveNoReopen
		// are needed below.
		eArchive = (EARFile)je.getEarFile();
		String displayName = model.getJavaEntity().getProjectName();
		
		eArchive.getDeploymentDescriptor().setDisplayName(displayName);

		EJBJarFile ejbJarFile = je.getEjbJarFile();
		ReadOnlyDirectory projectDir = null;
		
			try {
				// The project directory is read recursively; an error opening it is reported to
				// the status monitor and returned before the module is changed.
				projectDir = caFactory.openReadOnlyDirectory(workingDir+rm.getSeparatorChar()+projectName);
			} catch (IOException error) {
				SimpleStatus status = new SimpleStatus("id?", Messages.getString("InsertEJBModuleTask.source_file_access"), 4);
				sm.reportStatus(status);
				return status;
			}
			
			Collection themFiles = projectDir.getFilesRecursive();
			Iterator fileIterator = themFiles.iterator();
			// Only an exact name match is skipped: for project "Calc" the file "Calc.ear" is left
			// out, while "calc.ear" would still be copied.
			String earFileName = this.model.getJavaEntity().getProjectName()+ ".ear";
		while (fileIterator.hasNext())
		{
			// catch a dup object exception since dup names are a way of life
			File fileObject = (File)fileIterator.next();
			String fileName = fileObject.getName();
			if (!fileName.equals(earFileName))
			{
				try {
					// When a file of the same name already exists the add is dropped, so the
					// module keeps its existing entry.
					ejbJarFile.addCopy(fileObject);
				} catch (DuplicateObjectException dd1){
					// ignore
				}
			}
		}
		
		// remove all files that start with client-side
		
		List filesToRemove = ejbJarFile.filterFilesByPrefix("client-side");
		// The same index variable serves all three loops that follow.
		int x =0;
		if (filesToRemove != null)
			for(x=0;x<filesToRemove.size();x++)
				ejbJarFile.remove((File)filesToRemove.get(x));

		// remove nested archives and backups from the module
		x = 0;
		// Matching files are collected first and removed in a separate loop, so the module's file
		// list is not changed while it is being indexed.
		Vector archivesToRemove = new Vector();
		EList fileList = ejbJarFile.getFiles();
		if (fileList != null)
		{
			for (x=0;x<fileList.size();x++)
			{
				File file = (File)fileList.get(x);
				String name = file.getName();
				// Names are lowercased so suffixes such as "App.EAR" or "X.War" also match.
				name = name.toLowerCase();
				if ( name.endsWith(".ear") || 
					name.endsWith(".war") ||
					name.endsWith(".ear.backup")
				)
					archivesToRemove.add(file);
			}
		}
		
		for (x=0;x<archivesToRemove.size();x++)
			ejbJarFile.remove((File)archivesToRemove.get(x));

		// The module is attached to the EAR before the EAR is saved.
		ejbJarFile.setContainer(eArchive);
		// Saving Part
		try {
			// A save failure is reported and returned; the verbose message follows only a save.
			eArchive.saveNoReopen();
		} catch ( SaveFailureException theException) {
			SimpleStatus status = new SimpleStatus("id?", Messages.getFormattedString("InsertEJBModuleTask.problem_saving_EAR", new Object[]{eArchive.getName()})+theException.getMessage(), 4);
			sm.reportStatus(status);
			return status;
		}
		// The flag is compared case-insensitively, so "TRUE" or "True" also produce the severity 1
		// message naming the EAR file.
		if (je.getVerboseFlag().toLowerCase().equals("true"))
		{
			String fn = je.getEarFileName().toString();
	   		SimpleStatus status = new SimpleStatus("id?",Messages.getFormattedString("InsertEJBModuleTask.saved_archive",new Object[]{fn}), 1);
	    			sm.reportStatus(status);
		}
		return new SimpleStatus("id?");
	}
}
