/*
 * Launches a named main class with a class path assembled from a classpath list file. main reads
 * the file line by line into ClassPathJarProperties, keeps the jars that exist, appends them to
 * java.class.path and opens each one as a JarFile for a JarClassLoader. That loader also serves
 * the message bundle, so the bundle lookup must follow its creation. The server home's directory
 * suffix is checked next, and only then is the target's public static main called through
 * reflection with every argument after the first two. Failures print a message to standard output
 * and end main without rethrowing.
 */
package com.ibm.wsdk.delegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.jar.JarFile;

public class DelegateClass {
    
	/**
	 * args[0] =  classpath file
	 * args[1] =  mainclass 
	 * 
	 * Other arguments are passed to the main class. 
	 */
	public static void main(String[] args) {
		int count = args.length;
		String relativeClasspathFile = args[0];
		String mainClass = args[1];
		String appServerHome;
		String wsdkHomeDir;

		// Backslashes become the platform separator, so paths written with Windows separators
		// still resolve elsewhere. An absent WSAD_DIR leaves pluginDir null.
		String pluginDir = System.getProperty("WSAD_DIR");
		if(pluginDir != null){
			pluginDir = System.getProperty("WSAD_DIR").replace('\\',File.separatorChar);
		}
		
		appServerHome = System.getProperty("wsdk.app.server.home").replace('\\',File.separatorChar);
		wsdkHomeDir = System.getProperty("WSDK_HOME").replace('\\',File.separatorChar);
		
		File file = new File(relativeClasspathFile);
		Vector jarfiles = new Vector();
		String was_type = "";
		
		//get the WebSphere type
		if(appServerHome != null && appServerHome.endsWith("base_v6_stub")){
			was_type = "v6";
		}
		else if(appServerHome != null && appServerHome.endsWith("base_v61_stub")){
			was_type = "v61";
		}
		else if(appServerHome != null && appServerHome.endsWith("base_v51_stub")){
			was_type = "v51";
		}
		//check if it is cmdline WAS
		boolean iscmdline = relativeClasspathFile.endsWith("com.ibm.etools.webservice.was.creation.core_6.1.0"+
							File.separatorChar+"classpath"+File.separatorChar+"ws_cmdlineCP.txt");
		
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			
			String eachclasspathLine = br.readLine();
			
			while(eachclasspathLine != null){
				
				ClassPathJarProperties jarEntry = new ClassPathJarProperties(eachclasspathLine, pluginDir, 
											appServerHome, wsdkHomeDir);
									
				// Lines of an unknown kind set neither flag and are dropped. A plugin entry whose
				// jar was not found is added as null and is filtered out below.
				if(jarEntry.isEclipsePlugin() || jarEntry.isRuntimeJar()){
					jarfiles.add(jarEntry.getJarFile());
				}
				
				eachclasspathLine = br.readLine();
			}
			

		} catch (IOException e) {
			// A read failure prints the trace and stops before any class is loaded. The finally
			// block still closes both readers.
			e.printStackTrace();
			return;
		} finally {
			try {
				if (br != null) br.close();
				if (fr != null) fr.close();
			} catch (IOException e) {}

			fr = null; br = null; file = null;
		}
        
		StringBuffer classPath = new StringBuffer(System.getProperty("java.class.path"));
		ArrayList urlArrayList = new ArrayList();
		Vector jarFileList = new Vector();
		String separator = System.getProperty("path.separator");				
		for(int i=0;i<jarfiles.size();i++){
			File eachJar = (File)jarfiles.elementAt(i);
			// Jars that do not exist are skipped. An exception in this block, such as a jar that
			// cannot be opened, is ignored and skips that jar's remaining steps.
			if(eachJar!=null && eachJar.exists()){
				try {
					urlArrayList.add(eachJar.toURL());
					JarFile jf = new JarFile(eachJar);
					jarFileList.add(jf);

					// A separator goes in only when the path is already non-empty, so an empty
					// inherited class path gets no leading separator.
					if(classPath.length() > 0){
						classPath.append(separator);
					}
					classPath.append(eachJar.getAbsolutePath());
				} catch (Exception e) {}
			}
		}  
        
		System.setProperty("java.class.path",classPath.toString());
		URL urlArray[] = new URL[urlArrayList.size()];
		urlArrayList.toArray(urlArray);        
     
		// The loader installs itself as the thread's context class loader, so code in the target
		// can find classes and resources through it.
		JarClassLoader cl = new JarClassLoader(urlArray, classPath.toString(),jarFileList);
		
		// Loaded through cl so that the bundle can come from the listed jars as well as from the
		// parent loader's path.
		ResourceBundle rb = ResourceBundle.getBundle("com.ibm.wsdk.resources.WSDKResources",
										Locale.getDefault(), cl);
		try{
			//	the v51 server cannot be used with the command line classpath file
			if ( ((was_type.equals("v51")) && (iscmdline == true)) ){
			
				throw new Exception(rb.getString("DelegateClass.assoc_error"));
				
				
			}
			//	validate the selected server type
			else if ( ((!was_type.equals("v51")) && (!was_type.equals("v6")) &&(!was_type.equals("v61"))   )  ){
			
				throw new Exception((MessageFormat.format(rb.getString("DelegateClass.invalid_server"), 
                                                               new Object[] {appServerHome}))
                                                               );
				
			}
			//Try to catch potential errors. Execution stops here if error is encountered.
			File runtimeBin = new File(appServerHome);
            
			// Reached only for a recognised type. A missing home directory ends main here, with
			// its absolute path in the message.
			if(!runtimeBin.exists()){
                                
                                throw new Exception(MessageFormat.format
                                    (rb.getString("DelegateClass.no_server"),
				    new Object[] {runtimeBin.getAbsolutePath()})
                                    );
				
                        }
                        
		} catch(Exception ex){
			System.out.println(ex.getMessage());
			return;
		}
		
		try{
			//Building an array of parameters
			Class[] param = new Class[] { ((new String[0]).getClass()) };

			//Getting class and method information, and call method.
			Class resultClass = Class.forName(mainClass,true,cl);			
			// getMethod finds a public main(String[]), including an inherited one. A missing
			// method lands in the NoSuchMethodException handler.
			Method mainMethod = resultClass.getMethod("main",param);

			//Verify that the method is public and static
			boolean modifiersResultMethod[] = {Modifier.isPublic(mainMethod.getModifiers()),Modifier.isStatic(mainMethod.getModifiers())};

			//main must be both public and static
			if((!modifiersResultMethod[0]) || (!modifiersResultMethod[1])) {				
				throw new Exception(MessageFormat.format(rb.getString("DelegateClass.main_error"), 
                                                               new Object[] {mainClass}));
			}


			String _args[] = stripArgs(args);
			// The null target works because main is static. Wrapping _args in an Object[] passes
			// the array as the single argument instead of spreading its elements.
			mainMethod.invoke(null, new Object[] {_args});
			
		} catch (ClassNotFoundException CNFEx){
			System.out.println(MessageFormat.format(rb.getString("DelegateClass.no_class"), 
                                                                new Object[] {mainClass}) );
			return;
		} catch (NoSuchMethodException NSMEx){
			System.out.println(MessageFormat.format(rb.getString("DelegateClass.no_method"), 
                                                                new Object[] {mainClass}) );
			return;
		} catch (Exception Ex) {
			// Covers the modifier check and anything the target's main throws, which reflection
			// wraps in InvocationTargetException.
			System.out.println(MessageFormat.format(rb.getString("DelegateClass.call_main"), 
                                                                new Object[] {mainClass}) );
			Ex.printStackTrace();
			return;
		}

		return;
	}
	
	/**
	 * Drops the classpath file and the class name, so ["cp.txt", "a.Main", "-v", "x"] gives ["-v",
	 * "x"], and exactly two arguments give an empty array.
	 */
	private static String[] stripArgs(String[] args){
		String[] _args = new String[args.length-2];
		for (int i = 2; i < args.length; i++){
			_args[i-2] = args[i];
		}
		return _args;
	}
	
}
