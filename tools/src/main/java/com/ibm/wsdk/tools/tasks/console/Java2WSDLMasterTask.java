package com.ibm.wsdk.tools.tasks.console;

import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.Status;
import com.ibm.ws.webservices.tools.wsad.Java2WSDL;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;

import java.io.File;
import java.util.StringTokenizer;

import org.eclipse.jem.java.util.JavaContext;

/**
 * Runs Java->WSDL.
 */
public class Java2WSDLMasterTask extends BeanEmitterTask {

  private String implWsdlFileLoc;
  private String seiName;
  private String implClass;
  private Environment env;
  
  /**
   * Creates a new Java2WSDLMasterTask.
   * @param dm - the KeyToolsDataModel containing all of the input necessary
   * @param env - the environment context
   */
  public Java2WSDLMasterTask(KeyToolsDataModel dm, Environment env) {
    super(dm);
    this.env = env;
  }
  
  /**
   * @return the path to the Java2WSDL class
   */
  String getCommand() {
    return "com.ibm.ws.webservices.tools.Java2WSDL";
  }
  
  /**
   * Executes the Java2WSDL conversion
   */
  public void run() {
    // fully qualified name of the service endpoint interface
    String seiPkgName = model.getJavaEntity().getSEInterface().getPackageName();
    // An empty package yields the bare interface name. For example, package "p.q" with "Svc" gives
    // "p.q.Svc".
    if (!seiPkgName.equals("")) {
      seiName = seiPkgName + "." + model.getJavaEntity().getSEInterface().getName();
    } else {
      seiName = model.getJavaEntity().getSEInterface().getName();
    }
    // fully qualified name of the implementation class
    String implPkgName = model.getJavaEntity().getPackageName();
    // Beans use the implementation name for the implementation class. EJBs use the EJB class
    // instead.
    if (isBean) {
      if (!implPkgName.equals("")) {
        implClass = implPkgName + "." + model.getJavaEntity().getImplName();
      } else {
        implClass = model.getJavaEntity().getImplName();
      }
    } else {
      implClass = model.getJavaEntity().getEJBClass();
    }
	
	String svrHome    = System.getProperty("wsdk.app.server.home");
	String extDirs    = ConsoleUtil.getWasExtDirs(svrHome,
							svrHome + File.separator + "java",
							svrHome + File.separator + "deploytool"
							+ File.separator + "itp");
    // This sets a process-wide system property. It stays in effect after this task ends.
    System.setProperty("ws.ext.dirs", extDirs);
    // Only a split value of "true", in any case, produces separate interface and implementation
    // WSDLs.
    if (model.getJavaEntity().getWSDL().getSplit().toLowerCase().equals("true")) {
      generateTwoWsdls();
    } else {
      generateSingleWsdl();
    }
    // The output path must be recorded before the check below, which tests the implementation file
    // ending in ".wsdl". Converter errors do not throw here; only a missing file does.
    updateModel();

	boolean wsdlExists = false;
	String wsdlFileName = model.getJavaEntity().getWSDL().getOutput();
	if (wsdlFileName != null) {
		wsdlExists = new File(wsdlFileName).exists();
	}

	if (!wsdlExists) {
		throw new WSDKException(Messages.getString("WSDL2JavaMasterTask.wsdl_generation_failure"));
	}

  }
  
    
  /**
   * Generates a single WSDL file out of an emitted bean
   */
  void generateSingleWsdl() {
    if (model.getJavaEntity().getVerboseFlag().toLowerCase().equals("true")) {
      Messages.println(Messages.getString("Java2WSDLMasterTask.generating"));
    }
    Java2WSDL converter = buildArgs(".wsdl");
    implWsdlFileLoc = getWSDLFileName(".wsdl");
    converter.setImplClass(implClass);
    converter.setClassName(seiName);
    converter.setTransport("http");
          
    // use the converter's classloader as the context classloader
    // while the conversion runs, then restore the previous one
    ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(converter.getClass().getClassLoader());

    Status status = converter.execute(env);

    Thread.currentThread().setContextClassLoader(oldLoader);

          

    // Converter errors are kept in wsdkException and printed to stdout. This method does not throw
    // them.
    if (status.getThrowable() != null) {
      wsdkException = new WSDKException(status.getThrowable().getMessage());
      status.getThrowable().printStackTrace(System.out);
    }
  }
  
  /**
   * Generates both an inteface WSDL and an implementation WSDL out of an emitted bean
   */
  void generateTwoWsdls() {
    if (model.getJavaEntity().getVerboseFlag().toLowerCase().equals("true")) {
      Messages.println(Messages.getString("Java2WSDLMasterTask.generating"));
    }
    Java2WSDL converter = buildArgs("_interface.wsdl");
    implWsdlFileLoc = getWSDLFileName(".wsdl");
    // The implementation WSDL imports the interface WSDL by bare file name, for example
    // "Foo_interface.wsdl". Both files are written to the same directory.
    converter.setOutputImpl("file://" + getWSDLFileName(".wsdl"));
    if (isBean) {
      converter.setLocationImport(model.getJavaEntity().getImplName() + "_interface.wsdl");
    } else {
      String remoteName = model.getJavaEntity().getRemoteName();
      // This strips the package from the name. "a.b.Remote" becomes "Remote", and a name without a
      // dot is kept whole because lastIndexOf returns -1.
      remoteName = remoteName.substring(remoteName.lastIndexOf('.') + 1);
      converter.setLocationImport(remoteName + "_interface.wsdl");
    }
    converter.setImplClass(implClass);
    converter.setClassName(seiName);
    converter.setNamespaceImpl(makeImplNamespaceFromPackageName(model.getJavaEntity().getPackageName()));
    converter.setTransport("http");
          
    // use the converter's classloader as the context classloader
    // while the conversion runs, then restore the previous one
    ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(converter.getClass().getClassLoader());

    Status status = converter.execute(env);

    Thread.currentThread().setContextClassLoader(oldLoader);

          

    if (status.getThrowable() != null) {
      wsdkException = new WSDKException(status.getThrowable().getMessage());
      status.getThrowable().printStackTrace(System.out);
    }
  }
  

  /**
   * Builds the arguments for the Java2WSDL plugin
   * @param suffix - the type of WSDL file this is (".wsdl" or "_interface.wsdl")
   * @return the Java2WSDL tool
   */
  Java2WSDL buildArgs(String suffix) {
    Java2WSDL converter = new Java2WSDL();
    converter.setOutput("file://" + getWSDLFileName(suffix));
    converter.setLocation(
      "http://" 
      + model.getJavaEntity().getWSDL().getHost()
      + "/"
      + model.getJavaEntity().getWSDL().getContextRoot()
      + "/services/"
      + model.getJavaEntity().getWSDL().getServicePortName()
    );
    converter.setServicePortName(model.getJavaEntity().getWSDL().getServicePortName());
    converter.setJavaContext(JavaContext.createJavaContext());
    String style = model.getJavaEntity().getWSDL().getStyle();
    // "wrapped", in any case, maps to Document style with the wrapped flag set. Any other style is
    // passed through unchanged with wrapped off.
    if (style.equalsIgnoreCase("wrapped")) {
      converter.setStyle("Document");
      converter.setWrapped(true);
    } else {
      converter.setStyle(style);
      converter.setWrapped(false);
    }
    converter.setUse(model.getJavaEntity().getWSDL().getUse());
    
    if (model.getJavaEntity().getVerboseFlag().toLowerCase().equals("true")) {
      converter.setVerbose(true);
    }
    // Set pkg to NS mapping
    if (model.getJavaEntity().getPkgToNSMappings() != null) {
      String[] pkgToNSMappings = model.getJavaEntity().getPkgToNSMappings();
      for(int i = 0; i < pkgToNSMappings.length; i++){
        // Each entry has the form "package=namespace" and is split at the first '='. For example,
        // "a.b=urn:x" maps namespace "urn:x" to package "a.b". Entries without '=' are ignored.
        int index = pkgToNSMappings[i].indexOf("=");
        if( index != -1){
          String pkg = pkgToNSMappings[i].substring(0, index); 
          // setMapping takes the namespace first and the package second.
          converter.setMapping(pkgToNSMappings[i].substring(index + 1), pkg);
        }
      }
    }
    if (model.getJavaEntity().getVoidReturn() != null) {
      converter.setVoidReturn(model.getJavaEntity().getVoidReturn());
    }
    if (isBean) {
      converter.setPortTypeName(model.getJavaEntity().getImplName());
    } else {
      String remoteName = model.getJavaEntity().getRemoteName();
      converter.setPortTypeName(remoteName.substring(remoteName.lastIndexOf('.') + 1));
    }
    // allowJavaIntrospection is called reflectively since not every
    // Java2WSDL implementation provides it
  
    try {
      // This makes a reflective no-argument call. Any Throwable, including a missing method, is
      // ignored.
      converter.getClass().getMethod("allowJavaIntrospection").invoke(converter);
    } catch (Throwable t) {
    	// do nothing - method not available
    }

    
    return converter;

  }
  
  /**
   * Returns the WSDL file name for the given type.
   * @param suffix - the type of WSDL file this is (".wsdl" or "_interface.wsdl")
   * @return the WSDL file name for the given type.
   */
  String getWSDLFileName(String suffix) {
    // Beans write WSDLs under WEB-INF/wsdl and EJBs under META-INF/wsdl. For example,
    // "/w/Proj/WEB-INF/wsdl/Foo" plus "_interface.wsdl" gives the interface file path.
    String import_WSDL_name = "";
    if (isBean) {
      import_WSDL_name =
        model.getJavaEntity().getWorkingDirectory()
        + File.separator
        + model.getJavaEntity().getProjectName()
        + File.separatorChar
        + "WEB-INF"
        + File.separatorChar +"wsdl";
      // mkdir creates only the last directory level, and its result is ignored.
      new File(import_WSDL_name).mkdir();
      import_WSDL_name += File.separatorChar + model.getJavaEntity().getImplName();
    } else {
      String remoteName = model.getJavaEntity().getRemoteName();
      remoteName = remoteName.substring(remoteName.lastIndexOf('.') + 1);
      import_WSDL_name =
        model.getJavaEntity().getWorkingDirectory()
        + File.separator
        + model.getJavaEntity().getProjectName()
        + File.separatorChar
        + "META-INF"
        + File.separatorChar +"wsdl";
      new File(import_WSDL_name).mkdir();
      import_WSDL_name += File.separatorChar + remoteName;
    }
    import_WSDL_name += suffix;
    return import_WSDL_name;
  }
  
  /**
   * remove unwanted files
   */
  void removeUnwanted() {
  }

  /**
   * Updates the data model after conversion
   */
  void updateModel() {
    model.getJavaEntity().getWSDL().setOutput(implWsdlFileLoc);	
  }

  /**
   * Constructs a default Namespace out of a package name.
   * Steps:
   *   - split pkgName on '.'
   *   - iterate pkrgNameParts in reverse, storing each part in
   *     a StringBuffer with a preceding '.', if not first part of
   *     iteration
   */
    
  private static String makeImplNamespaceFromPackageName(String pkgName) {
    // A null or empty package gets the fixed default namespace.
    if ((pkgName == null) || pkgName.equals("")) {
      return "http://impl.DefaultNamespace";
    }
    String pkgNameParts[];
        
    // StringTokenizer skips empty tokens, so "a..b" yields the parts "a" and "b".
    StringTokenizer tokenizer = new StringTokenizer(pkgName, ".");
    pkgNameParts = new String[tokenizer.countTokens()];

    // separate pkgName string into tokens
    for (int i = 0; i < pkgNameParts.length; i++) {
      pkgNameParts[i] = tokenizer.nextToken();
    }    
        
    StringBuffer code = new StringBuffer(80);
    String part = null;
    for (int i = pkgNameParts.length - 1; i >= 0; i--) {
      part = pkgNameParts[i];
      if (i != pkgNameParts.length - 1) {
        code.append('.');
      }
      code.append(part);
    }

    return "http://impl." + code.toString();
  }
  
  
}
