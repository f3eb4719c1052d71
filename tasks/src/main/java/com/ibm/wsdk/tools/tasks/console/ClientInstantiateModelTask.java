/*
 * Turns the console client tool's command-line arguments into a KeyToolsDataModel in one of two
 * stages, chosen by whether -createEar is present. Without it, parseFirstStage checks the WSDL and
 * project, fills the model's JavaEntity and copies the WSDL into the project's
 * client-side/META-INF/wsdl directory. With it, parseSecondStage checks an existing client-side
 * directory, its classes and deployment descriptor, then sets EAR, deploy and WSDL-location
 * settings on each JavaEntity. The fields project, wsdl, verbose, wsad and model are shared state
 * that the stage parsers set and the helpers read. Every argument or usage error ends in a
 * WSDKException, thrown directly or by displayUsage.
 */
package com.ibm.wsdk.tools.tasks.console;

import com.ibm.etools.environment.common.Environment;
import com.ibm.wsdk.webservice.datamodel.BasicElement;
import com.ibm.wsdk.buildtools.XMLEditor;
import com.ibm.wsdk.buildtools.XMLParserException;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.BeanEntity;
import com.ibm.wsdk.tools.datamodel.EJBEntity;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.Util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;

/**
 * Task for instantiating data model for client-side tasks.
 */
public class ClientInstantiateModelTask {
    
    /**
     * Model returned by execute; parseFirstStage replaces the one passed to the constructor with a
     * new model, while parseSecondStage keeps it and lets addWebService add an entity to it, or
     * build one when it is null.
     */
    private KeyToolsDataModel model;
    /**
     * Set by execute before parsing; read only by addWebService when it calls
     * Util.findPathFragment, so it is null until execute runs.
     */
    private Environment env;
    /**
     * Raw command-line tokens; each parse loop scans them from index 0 and compares option names
     * case-insensitively through toLowerCase.
     */
    private String[] arguments;
    /**
     * Path as typed by the user, rewritten by the stage parsers into an absolute or canonical path
     * before it is stored in any JavaEntity.
     */
    private String project;
    /**
     * Set in the first stage only from a final argument ending in .wsdl; once copyInput succeeds
     * it holds just the file name.
     */
    private String wsdl;
    
    private boolean debug = false;
    /**
     * Kept as the string "true" or "false" and handed as-is to setVerboseFlag; addWebService
     * compares it case-insensitively to decide whether to report skipped directories.
     */
    private String verbose = "false"; 
    private String logging = "true";
    /**
     * Set by -wsad in either stage; the first stage passes it to setWsad, the second uses it to
     * force deploy off.
     */
    private boolean wsad = false;
    /**
     * Option names handed to ConsoleUtil.allowedParameter together with the token that follows an
     * option; shared by all instances and not modified here.
     */
    private static String[] possibleOptions = {"-project", "-genMain", "-NStoPkg", "-fileNStoPkg", "-user", "-password", "-all", "-genResolver", "-wsSecDir", "-noWrappedOperations", "-createEar", "-ri", "-main", "-deploy", "-clientType", "-verbose", "-help", "-wsad", "-logging"};
    
    /**
     * Constructor.
     */
    public ClientInstantiateModelTask(KeyToolsDataModel dm, String[] args) {
        model = dm;
        arguments = args;
        // Both stages test project for null to detect a missing project argument, so it starts out
        // unset.
        project = null;
    }
    
    /**
     * Execute the task.
     */
    public KeyToolsDataModel execute(Environment env) {
        // Stored before parsing because addWebService, reached from parseSecondStage, needs it.
        this.env = env;
        boolean createEar = false;
        
        // Only -createEar chooses the stage and it may appear anywhere, so "x -createEar app.ear
        // proj" goes to the second stage.
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i].toLowerCase().equals("-createear")) {
                createEar = true;
            }
            else if (arguments[i].toLowerCase().equals("-logging")) {
            	logging = "true";
            }
            
            // Because logging starts as "true", this stops the scan as soon as -createEar has been
            // seen.
            if (createEar && logging.toLowerCase().equals("true")) {             
                break;
            }
        }
        
        // The progress message is printed only after parsing returns; any WSDKException from the
        // parser skips it.
        if (createEar) {
            parseSecondStage();
            Messages.println(Messages.getString("ClientInstantiateModelTask.preparing"));
        }
        else {
            parseFirstStage();
            // Reads the new model built in parseFirstStage, whose project name is always ".".
            Messages.println(Messages.getFormattedString("ClientInstantiateModelTask.creating", new Object[] {model.getJavaEntity().getProjectName()}));
        }
        return model;
    }
    
    /**
     * Parsing for the first stage (before the EAR is created).
     */
    private void parseFirstStage() {
        String genMain = null;
        int type = 0;
        String clientType = null;
        
        // With no arguments at all, the usage text is shown and processing ends with an exception.
        if (arguments.length == 0) {
            displayUsage();
        }
        
        // Check possible options for client type
        for (int i = 0; i < arguments.length; i++) {
            // Look for clienttype if in argument list
            if (arguments[i].toLowerCase().equals("-clienttype")) {
                // Check that value is correct
                if (i+1 >= arguments.length || !ConsoleUtil.allowedParameter(ClientInstantiateModelTask.possibleOptions, arguments[i+1])) {
                    throw new WSDKException(Messages.getString("ClientInstantiateModelTask.type_error"));
                }
                else {
                    if (arguments[i+1].toLowerCase().equals("ejb")) {
                        type = 1;
                        clientType = arguments[i+1].toLowerCase();
                    }
                    else if (arguments[i+1].toLowerCase().equals("application") || arguments[i+1].toLowerCase().equals("j2se") || arguments[i+1].toLowerCase().equals("servlet")) {
                        type = 0;
                        clientType = arguments[i+1].toLowerCase();
                    }
                    else {
                        throw new WSDKException(Messages.getString("ClientInstantiateModelTask.type_error"));
                    }
                    
                    boolean gen = false;
                    // Searches the whole argument list again from the start and uses the first
                    // -genMain it finds.
                    for (int j = 0; j < arguments.length; j++) {
                        if (arguments[j].toLowerCase().equals("-genmain")) {
                            if (j+1 >= arguments.length || !ConsoleUtil.allowedParameter(ClientInstantiateModelTask.possibleOptions, arguments[j+1])) {
                                throw new WSDKException(Messages.getString("ClientInstantiateModelTask.invalid_genmain"));
                            }
                            else {
                                genMain = arguments[j+1];
                                gen = true;
                            }
                            break;
                        }
                    }
                    
                    if (gen == false) {
                        throw new WSDKException(Messages.getString("ClientInstantiateModelTask.no_genmain"));
                    }
                    // Only the first -clientType is taken into account.
                    break;
                }
            }
        }
        
        // Built with the type code chosen above, 0 unless -clientType ejb was given; the model
        // passed to the constructor is discarded.
        model = new KeyToolsDataModel(type); 
        wsdl = null;
        // The module name is fixed as ".", so output lands in project/./client-side, which is the
        // same directory as project/client-side.
        String name = ".";
        String[] NSToPkgMappings = null;
        String NSToPkgFile = null;
        String user = null;
        String password = null;
        String wsSecDir = null;
        String all = "false";
        String genResolver = "false";
        // Null means the option was not given; the setter is then skipped so the entity keeps its
        // own setting.
        Boolean noWrappedOperations = null;
        
        // Second pass over all tokens; value options simply overwrite, so the last occurrence
        // wins. Value tokens are not skipped by index, so a value such as a user name matches no
        // branch and is ignored unless it starts with "-" or is the final .wsdl token.
        for (int i = 0; i < arguments.length;i++) {
            if (arguments[i].toLowerCase().equals("-project")) {
                // Check that value follows
                if (i == arguments.length - 1 || !ConsoleUtil.allowedParameter(ClientInstantiateModelTask.possibleOptions, arguments[i+1])) {
                    throw new WSDKException(Messages.getString("ClientInstantiateModelTask.project_target"));
                }
                else {
                    project = arguments[i+1];
                }
            }
            
            else if (arguments[i].toLowerCase().equals("-verbose")) {
                verbose = "true";
            }
            
            else if (arguments[i].toLowerCase().equals("-help")) {
                // displayUsage always throws, so -help ends parsing at once.
                displayUsage();
            }
            
            else if (arguments[i].toLowerCase().equals("-wsad")) {
            	wsad = true;
            }
            
            else if (arguments[i].toLowerCase().equals("-nstopkg")) {
                // If value is not supplied, then fail
                if (i == arguments.length - 1 || !ConsoleUtil.allowedParameter(ClientInstantiateModelTask.possibleOptions, arguments[i+1])) {
                    throw new WSDKException(Messages.getString("ClientInstantiateModelTask.nstopkg"));
                }
                // If value is supplied, add it the NStoPkgMappings (the last argument is the wsdl)
                else {
                    Vector mappings = new Vector();
                    // Collects the following tokens until the next one starting with "-", never
                    // taking the final argument, which is kept for the WSDL. For "-NStoPkg a=b c=d
                    // svc.wsdl": j=1 adds "a=b", j=2 adds "c=d", j=3 is the last index and stops
                    // the loop, giving two mappings.
                    for (int j = i+1; j < arguments.length && !arguments[j].startsWith("-") && j != arguments.length-1; j++) {
                        mappings.addElement(arguments[j]);
                    }
                    NSToPkgMappings = new String[mappings.size()];
                    mappings.copyInto(NSToPkgMappings);
                }
            }
            
            else if (arguments[i].toLowerCase().equals("-filenstopkg")) {
                // If value is not specified, then fail
                if (i == arguments.length - 1 || !ConsoleUtil.allowedParameter(ClientInstantiateModelTask.possibleOptions, arguments[i+1])) {
                    throw new WSDKException(Messages.getString("ClientInstantiateModelTask.filenstopkg"));
                }
                else {
                    NSToPkgFile = arguments[i+1];
                }
            }
            
            else if (arguments[i].toLowerCase().equals("-user")) {
                // A missing value for -user, -password or -wsSecDir prints a message and ends in
                // the usage exception rather than a specific one.
                if (i == arguments.length - 1 || !ConsoleUtil.allowedParameter(ClientInstantiateModelTask.possibleOptions, arguments[i+1])) {
                    Messages.println(Messages.getString("ClientInstantiateModelTask.user"));
                    displayUsage();
                }
                else {
                    user = arguments[i+1];
                }
            }
            
            else if (arguments[i].toLowerCase().equals("-password")) {
                if (i == arguments.length - 1 || !ConsoleUtil.allowedParameter(ClientInstantiateModelTask.possibleOptions, arguments[i+1])) {
                    Messages.println(Messages.getString("ClientInstantiateModelTask.password"));
                    displayUsage();
                }
                else {
                    password = arguments[i+1];
                }
            }
            
            else if (arguments[i].toLowerCase().equals("-all")) {
                all = "true";
            }
            
            else if (arguments[i].toLowerCase().equals("-genresolver")) {
                genResolver = "true";
            }
            
            else if (arguments[i].equalsIgnoreCase("-noWrappedOperations")) {
            	noWrappedOperations = new Boolean(true);	
            }
            
            else if (arguments[i].toLowerCase().endsWith(".wsdl") && i+1 == arguments.length) {
                wsdl = arguments[i];
            }
            
            else if (arguments[i].toLowerCase().equals("-wssecdir")) {
                if (i == arguments.length - 1 || !ConsoleUtil.allowedParameter(ClientInstantiateModelTask.possibleOptions, arguments[i+1])) {
                    Messages.println(Messages.getString("PopulateModelMasterTask.no_config"));
                    displayUsage();
                }
                else {
                    wsSecDir = arguments[i+1];
                }
            }
            
            else if (arguments[i].startsWith("-") && !arguments[i].toLowerCase().equals("-clienttype") &&
            		arguments[i].startsWith("-") && !arguments[i].toLowerCase().equals("-genmain") &&
            		arguments[i].startsWith("-") && !arguments[i].toLowerCase().equals("-logging")) {
            	if (arguments[i].toLowerCase().equals("-deploy") || arguments[i].toLowerCase().equals("-add") || arguments[i].toLowerCase().equals("-ri") || arguments[i].toLowerCase().equals("-main")) {
            		Messages.println(Messages.getFormattedString("ClientInstantiateModelTask.invalid_deploy", new Object[] {arguments[i]}));
            	}
            	else {
            		Messages.println(Messages.getFormattedString("ClientInstantiateModelTask.invalid_arg", new Object[] {arguments[i]}));
            	}
            	displayUsage();
            }
        }
        
        JavaEntity je = model.getJavaEntity();
        // Taken before validation; used below to make a project name with no separator absolute.
        String currentLoc = getCurrentDirectory();
        
        // Validate wsdl
        validateWSDL(user, password);
        
        if (NSToPkgFile != null) {
            // The mapping file is stored as its file URL string, or as the typed path if the URL
            // cannot be formed.
            NSToPkgFile = validateFile(NSToPkgFile);
        }
        
        // Must run before the separator test below because it ends processing when project is
        // null; it also creates the directory if it is missing.
        validateProject(project);
        
        // A name with no separator is taken relative to the current directory, e.g. "proj" run in
        // /work becomes /work/proj; otherwise the canonical path is used, falling back to the
        // absolute path.
        if( project.indexOf(File.separatorChar) == -1 ) {
            project = currentLoc + File.separatorChar + project;
        }
        else {
            File projectPath = new File(project);
            try {
                project = projectPath.getCanonicalPath();
            }
            catch ( IOException ioExc ){
                // use absolute path instead
                project = projectPath.getAbsolutePath();
            }
        }
        
        je.setWorkingDirectory(project);
        
        je.setProjectName(name);
        
        // Provisional value; replaced below with the copied file's location once copyInput has
        // run.
        je.getWSDL().setOutput(wsdl);
        
        // Refuses to continue if project/client-side already exists, so the first stage never
        // writes into an existing module.
        validateName(project, "client-side");
        
        if (genMain != null) {
            // Reduced to a bare class name, e.g. "src/Foo.java" becomes "Foo".
            genMain = validateMain(genMain);
        }
        
        // Stays null when -clientType was not given.
        je.setClientType(clientType);
        je.setMain(genMain);
        
        // Set verbose output flag
        je.setVerboseFlag(verbose);
        
        // Set namespace to package mappings
        je.setNSToPkgMappings(NSToPkgMappings);
        
        // Set file of namespace to package mappings
        je.setNSToPkgFile(NSToPkgFile);
        
        // Set user and password for basic authentication
        je.setUser(user);
        je.setPassword(password);
        
        // Set all flag
        je.setAllFlag(all);
        
        // Set resolver flag
        je.setGenResolver(genResolver);
        
        je.setWsad(wsad);
        
        // The security configuration path must be an existing directory; anything else throws.
        if (wsSecDir != null) {
            File wsd = new File(wsSecDir);
            if (!wsd.isDirectory()) {
                throw new WSDKException (Messages.getFormattedString("ClientInstantiateModelTask.not_dir", new Object[] {wsd.getAbsolutePath()}));
            }
            else {
                je.setSecConfigFileName(wsSecDir);
            }
        }
        
        if (noWrappedOperations != null) {
        	je.setNoWrappedOperations(noWrappedOperations);	
        }
        
        // genMain is only set inside the -clientType branch, so clientType is non-null here; an
        // EJB client named "Foo" gets the EJB name "FooEJB".
        if (genMain != null && clientType.toLowerCase().equals("ejb")) {
            je.setClientEJBName(genMain+"EJB");
        }
        
        // Moving wsdl to the appropriate directory
        String destDir = null; 
        
	    // For project /work/proj this is /work/proj/./client-side/META-INF/wsdl.
	    destDir = project+File.separatorChar+name+File.separatorChar+"client-side"+File.separatorChar+"META-INF"+File.separatorChar+"wsdl";
	        
		// Must come before the next line: copyInput shortens wsdl to its file name, so the output
		// becomes e.g. .../META-INF/wsdl/svc.wsdl.
		copyInput(destDir, user, password);
        je.getWSDL().setOutput(destDir + File.separatorChar + wsdl);
    }
    
    /**
     * Parsing for the second stage (creating the EAR).
     */
    private void parseSecondStage() {
        String earFile = null;
        String clientType = null;
        String ri = null;
        String deploy = "false";
        String main = null;
        
        // Value tokens are not skipped by index; e.g. "app.ear" after -createEar matches no branch
        // unless it is the last token.
        for (int i = 0; i < arguments.length;i++) {
            if (arguments[i].toLowerCase().equals("-createear")) {
                if (i == arguments.length - 1 || !ConsoleUtil.allowedParameter(ClientInstantiateModelTask.possibleOptions, arguments[i+1])) {
                    Messages.println(Messages.getString("ClientInstantiateModelTask.EAR_name"));
                    displayUsage();
                }
                else {
                    earFile = arguments[i+1];
                }        
            }
            
            else if (arguments[i].toLowerCase().equals("-clienttype")) {
                if (i == arguments.length - 1 || !ConsoleUtil.allowedParameter(ClientInstantiateModelTask.possibleOptions, arguments[i+1])) {
                    Messages.println(Messages.getString("ClientInstantiateModelTask.type_error"));
                    displayUsage();
                }
                else {
                    clientType = arguments[i+1].toLowerCase();
                }
            }
            
            else if (arguments[i].toLowerCase().equals("-ri")) {
                if (i == arguments.length - 1 || !ConsoleUtil.allowedParameter(ClientInstantiateModelTask.possibleOptions, arguments[i+1])) {
                    Messages.println(Messages.getString("ClientInstantiateModelTask.invalid_ri"));
                    displayUsage();
                }
                else {
                    ri = arguments[i+1];
                }
            }
            
            else if (arguments[i].toLowerCase().equals("-main")) {
                // Unlike the other value options, -main only checks that a token follows; it does
                // not run allowedParameter.
                if (i == arguments.length - 1) {
                    displayUsage();
                }
                else {
                    main = arguments[i+1];
                }
            }
            
            else if (arguments[i].toLowerCase().equals("-deploy")) {
                deploy = "true";
            }
            
            else if (arguments[i].toLowerCase().equals("-verbose")) {
                verbose = "true";
            }	        
            
            else if (arguments[i].toLowerCase().equals("-logging")) {
            	logging = "true";
            }
            
            else if (arguments[i].toLowerCase().equals("-help")) {
                displayUsage();
            }
                        
            else if (arguments[i].toLowerCase().equals("-wsad")) {
            	wsad = true;
            }
            
            // If it's the last argument without a dash before it, it's the project
            else if (i+1 == arguments.length && !arguments[i].startsWith("-")) {
                project = arguments[i];
            }
            
            else if (arguments[i].startsWith("-")) {
            	if (!arguments[i].toLowerCase().equals("-project") && !arguments[i].toLowerCase().equals("-genmain") &&
            		!arguments[i].toLowerCase().equals("-user") &&  !arguments[i].toLowerCase().equals("-password") && !arguments[i].toLowerCase().equals("-nstopkg") &&
            		!arguments[i].toLowerCase().equals("-filenstopkg") && !arguments[i].toLowerCase().equals("-all") && !arguments[i].toLowerCase().equals("-genresolver") &&
            		 !arguments[i].toLowerCase().equals("-wssecdir")) {
            		Messages.println(Messages.getFormattedString("ClientInstantiateModelTask.invalid_arg", new Object[] {arguments[i]}));
            	}
            	else {
            		Messages.println(Messages.getFormattedString("ClientInstantiateModelTask.invalid_option", new Object[] {arguments[i]}));
            	}
            	displayUsage();
            }
        }
        
        if (project == null) {
            throw new WSDKException(Messages.getString("ClientInstantiateModelTask.specify_project"));
        }
        
        // The project must already contain the client-side directory from the first stage, and
        // project is then repointed at that subdirectory, e.g. "proj" run in /work becomes
        // /work/proj/client-side.
        File projectDir = new File(project + File.separatorChar + "client-side");
        if (projectDir.exists()) {
            if (project.indexOf(File.separatorChar) == -1) {
                project = getCurrentDirectory() + File.separatorChar + projectDir.getPath();
            }
            else {
                try {
                    project = projectDir.getCanonicalPath();
                }
                catch (IOException e) {
                    project = projectDir.getAbsolutePath();
                }
            } 
        }
        else {
            throw new WSDKException(Messages.getString("ClientInstantiateModelTask.project_dir_bad"));
        }
        
        if (earFile == null) {
            throw new WSDKException(Messages.getString("ClientInstantiateModelTask.EAR_name"));
        }
        
        // Only application, ejb and servlet are accepted here; j2se, allowed in the first stage,
        // is refused. Since displayUsage throws, clientType is non-null and valid after this
        // block.
        if (clientType == null) {
            Messages.println(Messages.getString("ClientInstantiateModelTask.no_client_type"));
            displayUsage();
        }
        else if (!clientType.toLowerCase().equals("application") && !clientType.toLowerCase().equals("ejb") && !clientType.toLowerCase().equals("servlet")) {
            Messages.println(Messages.getString("ClientInstantiateModelTask.invalid_client_type"));
            displayUsage();
        }
        
        // A remote interface is required for ejb and refused otherwise; -main follows the reverse
        // rule, and -deploy is refused for application clients.
        if (ri == null && clientType.toLowerCase().equals("ejb")) {
            Messages.println(Messages.getString("ClientInstantiateModelTask.no_ri"));
            displayUsage();
        }
        else if (ri != null && !clientType.toLowerCase().equals("ejb")) {
            Messages.println(Messages.getString("ClientInstantiateModelTask.conflict_ri"));
            displayUsage();
        }
        
        if (main == null && !clientType.toLowerCase().equals("ejb")) {
            Messages.println(Messages.getString("ClientInstantiateModelTask.no_main"));
            displayUsage();
        }
        else if (main != null && clientType.toLowerCase().equals("ejb")) {
            Messages.println(Messages.getString("ClientInstantiateModelTask.conflict_main"));
            displayUsage();
        }
        
        if (deploy.toLowerCase().equals("true") && clientType.toLowerCase().equals("application")) {
            Messages.println(Messages.getString("ClientInstantiateModelTask.conflict_deploy"));
            displayUsage();
        }

        if (ri != null) {
            // Dotted class names map to class-file paths, first under the project root and then
            // under META-INF/classes; e.g. "a.b.Remote" is looked for as a/b/Remote.class in each
            // place in turn.
            String riPath = project + File.separatorChar + ri.replace('.', File.separatorChar) + ".class";
            File riFile = new File(riPath);
            if (!riFile.exists()) {
                riPath = project + File.separatorChar + "META-INF" + File.separatorChar + "classes" + File.separatorChar + ri.replace('.', File.separatorChar) + ".class";
            }
            riFile = new File(riPath);
            if (!riFile.exists()) {
                throw new WSDKException(Messages.getString("ClientInstantiateModelTask.invalid_ri"));
            }
        }
        
        if (main != null) {
            String mainPath = project + File.separatorChar + main.replace('.', File.separatorChar) + ".class";
            File mainFile = new File(mainPath);
            if (!mainFile.exists()) {
                mainPath = project + File.separatorChar + "META-INF" + File.separatorChar + "classes" + File.separatorChar + main.replace('.', File.separatorChar) + ".class";
            }
            mainFile = new File(mainPath);
            if (!mainFile.exists()) {
                // Servlet clients also have their main class looked for under WEB-INF/classes
                // before the check fails.
                if (clientType.toLowerCase().equals("servlet")) {
                    mainPath = project + File.separatorChar + "WEB-INF" + File.separatorChar + "classes" + File.separatorChar + main.replace('.', File.separatorChar) + ".class";
                    mainFile = new File(mainPath);
                }
                if (!mainFile.exists()) {
                    throw new WSDKException(Messages.getString("ClientInstantiateModelTask.invalid_main"));
                }
            }
        }
        
        // Only a directory containing META-INF or WEB-INF counts as a client implementation;
        // otherwise no_ws_impl is thrown below.
        String[] contents = projectDir.list();
        boolean foundMetaInf = false;
        
        for (int j=0;j < contents.length; j++) {
            if (contents[j].equals("META-INF") || contents[j].equals("WEB-INF")) {
                foundMetaInf = true;
                break;
            }
        }
        
        if (foundMetaInf) {
            // The service name is the EAR file name up to the first ".ear", e.g. "out/app.ear"
            // gives "app".
            String webS = new File(earFile).getName();
            if (webS.endsWith(".ear")) {
                webS = webS.substring(0,webS.indexOf(".ear"));
            }
            
            // Adds nothing when the project has no class files, so a model that was null stays
            // null and the check below fails.
            addWebService(clientType, webS, project);
            
            if (model == null) {
            	throw new WSDKException(Messages.getString("ClientInstantiateModelTask.no_impls"));
            } 
            
            // The loop count comes from getNumberOfElements, so each element is read exactly once
            // from the enumeration.
            Enumeration e = model.getElements();
            for (int i = 0; i < model.getNumberOfElements(); i++) {
                BasicElement el = (BasicElement) e.nextElement();
                if (el instanceof JavaEntity) {
                    JavaEntity je = (JavaEntity) el;
                    // project now points at the client-side directory, which becomes each entity's
                    // working directory.
                    je.setWorkingDirectory(project);
                    je.setProjectName(je.getName());
                    
                    // Set verbose output flag
                    je.setVerboseFlag(verbose);
                    
                    // With -wsad, deploy is switched to "false" on the first entity, so the notice
                    // prints once and every entity gets "false".
                    if (wsad && deploy.equalsIgnoreCase("true")) {
                    	deploy = "false";
                    	Messages.println(Messages.getFormattedString("ModelTask.deploy_not_supported", new Object[] {"-deploy"}));
                    }
                    je.setDeployFlag(deploy);
                    
                    je.setClientType(clientType.toLowerCase());
                    
                    if (ri != null) {
                        je.setRemoteInterface(ri);
                    }
                    
                    if (main != null) {
                        je.setMain(main);
                    }
                    
                    // earFile is normalized on the first entity and reused; "app" becomes
                    // "<working dir>/app.ear" and is then made canonical when possible.
                    if (!earFile.toLowerCase().endsWith(".ear")) {
                        earFile = earFile + ".ear";
                    }
                    
                    if (earFile.indexOf(File.separator) == -1) {
                        earFile = je.getWorkingDirectory() + File.separator + earFile;
                    }
                    File earFileF = new File(earFile);
                    try {
                        earFile = earFileF.getCanonicalPath();
                    }
                    catch (IOException ioexc){
                        // keep the path as given
                    }
                    try {
                        // If the URL cannot be formed, the EAR file name is left unset without an
                        // error.
                        je.setEarFileName(new URL("file://" + earFile));
                    }
                    catch (MalformedURLException em) {
                    }
                    
                    je.getWSDL().setContextRoot(je.getProjectName());
                    
                    // get wsdlFileName from the client deployment descriptor
                    String webservicesXml = je.getWorkingDirectory() + File.separator;
                    if (clientType.toLowerCase().equals("application")) {
                        webservicesXml = webservicesXml + "META-INF" + File.separator +"application-client.xml";
                    }
                    else if (clientType.toLowerCase().equals("ejb")) {
                        webservicesXml = webservicesXml + "META-INF" +  File.separator + "ejb-jar.xml";
                    }
                    else {
                        webservicesXml = webservicesXml + "WEB-INF" + File.separator + "web.xml";
                    }
                    
                    String [] wsdlFileName = null;
                    try {
                        wsdlFileName = XMLEditor.getData(webservicesXml, "wsdl-file");
                    }
                    catch (XMLParserException xe) {
                        if (je.getClientType().toLowerCase().equals("servlet")) {
                            webservicesXml = je.getWorkingDirectory() + File.separator + "WEB-INF" + File.separator + "web.xml";
                            wsdlFileName = XMLEditor.getData(webservicesXml, "wsdl-file");
                        }
                        else {
                            throw xe;
                        }
                    }
                    
                    // At least one wsdl-file entry is required; only the first one is used.
                    if (!(wsdlFileName != null && wsdlFileName.length > 0)) {
                        throw new WSDKException (Messages.getFormattedString("ClientInstantiateModelTask.cant_locate_wsdl", new Object[] {je.getProjectName()}));
                    }
                    
                    // Keeps the part after the last "/", e.g. "META-INF/wsdl/svc.wsdl" gives
                    // "svc.wsdl", which is then placed under META-INF/wsdl, or WEB-INF/wsdl for
                    // servlets.
                    String name = wsdlFileName[0].substring(wsdlFileName[0].lastIndexOf("/")+1);
                    String location = null;
                    
                    if (!je.getClientType().toLowerCase().equals("servlet")) {
                        location = je.getWorkingDirectory() + File.separator + "META-INF" + File.separator + "wsdl" + File.separator + name; 
                    }
                    else {
                        location = je.getWorkingDirectory() + File.separator + "WEB-INF" + File.separator + "wsdl" + File.separator + name;
                    }
                    
                    je.getWSDL().setOutput(location); 
                    
                    if (debug) {
                        Messages.println(Messages.getString("ClientInstantiateModelTask.proj_name") + je.getProjectName());
                        Messages.println(Messages.getString("ClientInstantiateModelTask.working_dir") + je.getWorkingDirectory());
                    }
                }
            }
        }
        else {
            throw new WSDKException(Messages.getString("ClientInstantiateModelTask.no_ws_impl"));
        }
    }
    
    /**
     * Copies wsdl to the appropriate directory.
     */
    private void copyInput(String destDir, String user, String password) {
        // Credentials are used only when both user and password are set.
        try {
            if (user != null && password != null) {
                ConsoleUtil.uriCopy(wsdl, destDir, user, password);
            }
            else {
                ConsoleUtil.uriCopy(wsdl, destDir);
            }
            
            // After a successful copy only the file name is kept, e.g. "/in/svc.wsdl" becomes
            // "svc.wsdl", which parseFirstStage appends to the destination directory.
            File wsdlFile = new File(wsdl);
            wsdl = wsdlFile.getName();
        }
        catch (MalformedURLException e) {
            throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.invalid_url", new Object[] {wsdl}));
        }
        catch (SSLHandshakeException e) {
        	throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.unknown_cert", new Object[] {wsdl}));
        }
        catch (IOException e) {
        	throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.wsdl_not_found", new Object[] {wsdl}));
        }
        catch (GeneralSecurityException e) {
        	throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.security_error", new Object[] {wsdl}));
        }
        catch (XMLParserException e) {
        	throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.invalid_wsdl_content", new Object[] {wsdl}));
        }
    }
    
    /**
     * Adds a new web service to the project.
     * 
     * @param type type of web service (j2se (application), servlet, ejb)
     * @param webS name of web service
     * @param project project containing web service
     */
    private void addWebService(String type, String webS, String project) {
        // See if the project dir has any class files
        URL pathFragment = null;
        
        try {
            // Looks for a .class file anywhere under the project; a malformed URL leaves
            // pathFragment null and is treated like no class files.
            pathFragment = Util.findPathFragment(new URL("file://" + project), ".class", env);
        }
        catch(MalformedURLException emalform) {}
        
        // Without class files the directory is skipped and the model is left as it was.
        if (pathFragment == null) {
            if (verbose.toLowerCase().equals("true")) {
                Messages.println(Messages.getFormattedString("ClientInstantiateModelTask.skipping_dir", new Object[] {project}));
            }
            return;
        }
        
        // Application and servlet clients use type 0 with a BeanEntity, every other type uses type
        // 1 with an EJBEntity; a new model gets webS as its root element's name.
        if (type.toLowerCase().equals("application") || type.toLowerCase().equals("servlet")) {
            if (model == null) {
                model = new KeyToolsDataModel(0);
                model.getRootElement().setName(webS);
            }
            else {
                model.addElement(new BeanEntity(webS, model));
            }
        }
        else {
            if (model == null) {
                model = new KeyToolsDataModel(1);
                model.getRootElement().setName(webS);
            }
            else {
                model.addElement(new EJBEntity(webS, model));
            }
        }  
    }
    
    /**
     * Determine the path of the current directory.
     */
    private String getCurrentDirectory() {
        String currentLoc = null;
        // The canonical path of "." is used; an IOException ends processing.
        File currentLocation = new File(".");
        try {
            currentLoc = currentLocation.getCanonicalPath();
        }
        catch (IOException e) {
            throw new WSDKException(Messages.getString("ClientInstantiateModelTask.current_dir_access"));
        }
        
        // A trailing separator is dropped so callers can append one, e.g. "C:\" becomes "C:".
        if (currentLoc.endsWith("\\")) {
            currentLoc = currentLoc.substring(0,currentLoc.length() - 1);
        }
        else if (currentLoc.endsWith("/")) {
            currentLoc = currentLoc.substring(0,currentLoc.length() - 1);
        }
        
        return currentLoc;
    }
    
    /**
     * Display the usage statement.
     */
    private void displayUsage() {
        String osname = System.getProperty("os.name");
        // The script name suffix is empty on Windows and ".sh" everywhere else.
        String extension = (osname.toLowerCase().indexOf("windows") != -1 ? "" : ".sh");
        Messages.println(Messages.getFormattedString("ClientInstantiateModelTask.usage", new Object[] {extension}));

        throw new WSDKException("");  //at this point we need to throw an exception to signal that the usage
                                      //was displayed and processing stops
    }
    
    /**
     * Validate a project input by a user.
     * 
     * @param project project name as entered by user
     */
    private void validateProject(String project) {
        // A missing project ends in usage; an existing non-directory throws.
        if (project == null) {
            Messages.println(Messages.getString("ClientInstantiateModelTask.no.project"));
            displayUsage();
        }
        else {
            File f = new File(project);
            
            if (!f.exists()) {
                // If creation fails, canWrite below returns false for the missing directory and
                // the dir_access exception is thrown.
                f.mkdirs();
            }
            else if (!f.isDirectory()) {
                throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.not_dir", new Object[] {f.getAbsolutePath()}));
            }
            
            if (!f.canWrite()) {
                throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.dir_access", new Object[] {f.getAbsolutePath()})); 
            }
        }
    }
    
    /**
     * Verify that a name is unique.
     * 
     * @param dir name of directory
     * @param name name of file in directory
     */
    private void validateName(String dir, String name) {
        if (name == null) {
            Messages.println(Messages.getString("ClientInstantiateModelTask.unique_name"));
            displayUsage();
        }
        else {
        	// Checks dir/name, e.g. /work/proj/client-side; an existing entry of any kind throws.
        	File moduleDir = new File(dir+File.separatorChar+name);
        	if (moduleDir.exists()) {
        		throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.unique_name_2",new Object[] {dir}));
        	}
        }
    }
    
    /**
     * Validate a wsdl entered by a user.
     * 
     * @param user user input
     * @param password password input
     */
    private void validateWSDL(String user, String password) {
        // No WSDL ends in usage; failure reasons map to the same messages that copyInput uses.
        if (wsdl == null) {
            Messages.println(Messages.getString("ClientInstantiateModelTask.no.wsdl"));
            displayUsage();
        }
        else {
            try {
                if (user != null && password != null) {
                    ConsoleUtil.uriCheck(wsdl, user, password);
                }
                else {
                    ConsoleUtil.uriCheck(wsdl);
                }
            }
            catch (MalformedURLException e) {
                throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.invalid_url", new Object[] {wsdl}));
            }
            catch (SSLHandshakeException e) {
                throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.unknown_cert", new Object[] {wsdl}));
            }
            catch (IOException e) {
            	throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.wsdl_not_found", new Object[] {wsdl}));
            }
            catch (GeneralSecurityException e) {
                throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.security_error", new Object[] {wsdl}));
            }
        }
    }
    
    /**
     * Validate a file name entered by a user.
     * 
     * @param pathName file name + path as entered by user
     */
    private String validateFile(String pathName) {
    	System.out.println(pathName);
        File f = new File(pathName);
        if (!f.exists()) {
            throw new WSDKException(Messages.getFormattedString("ClientInstantiateModelTask.file_not_found", new Object[] {pathName}));
        }
        else {
        	try {
        		// Returns the file URL form of an existing path, or the path as typed if
        		// conversion fails.
        		return f.toURL().toString();
        	}
        	catch (Exception e) {
        		return pathName;
        	}
        }
    }
    
    /**
     * Ensure that main is valid.
     */
    private String validateMain(String main) {
        if (main == null || main.equals("")) {
            throw new WSDKException(Messages.getString("ClientInstantiateModelTask.invalid_main"));
        }
        else {
            // Strips a ".java" suffix and any leading path up to the last "/", e.g.
            // "src/pkg/Foo.java" gives "Foo".
            if (main.toLowerCase().endsWith(".java")) {
                main = main.substring(0, main.toLowerCase().lastIndexOf(".java"));
            }
            if (main.toLowerCase().lastIndexOf("/") != -1 || main.toLowerCase().lastIndexOf("\\") != -1) {
                main = main.substring(main.toLowerCase().lastIndexOf("/") + 1, main.length());
            }
            // Builds ./Foo.java and resolves its canonical path; an IOException means the name is
            // not usable and throws invalid_main.
            File file = new File("." + File.separatorChar + main + ".java");
            
            try {
                file.getCanonicalPath();
                // The result is the file name minus ".java", so "Foo" comes back as "Foo".
                main = file.getName().substring(0, file.getName().toLowerCase().lastIndexOf(".java"));
            }
            catch (IOException e) {
                throw new WSDKException(Messages.getString("ClientInstantiateModelTask.invalid_main"));
            }
        }
        return main;
    }
}
