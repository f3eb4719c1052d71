/*
 * Turns one colon-separated line of a classpath list into a jar location and flags that say what
 * kind of entry it named. The first field picks the kind: a jar under the runtime directory, a
 * plugin folder or plugin jar under the plugin directory, or a jar or plugin jar under the home
 * directory. For the plugin kinds, the base directory is listed through
 * EclipsePluginFileNameFilter, and the matches go to getLatestPlugin, which keeps the greatest
 * version by comparing versionKey strings. All the work happens in the constructor, and the
 * getters only report its result.
 */
package com.ibm.wsdk.delegate;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;
import java.util.Vector;

public class ClassPathJarProperties {
	
	private final String RUNTIMEJAR = "runtimejar";
	private final String SEPARATOR = ":";

	private final String ECLIPSEPLUGINJAR = "eclipsepluginjar";
	private final String ECLIPSEPLUGIN = "eclipseplugin";
	private final String WSDKHOMEDIR = "wsdkhome";
	
	/**
	 * Positions in the split line, e.g. "eclipseplugin:plugins:org.foo:lib/a.jar" gives the type,
	 * the relative directory, the plugin name and the jar path inside the plugin folder. For
	 * "wsdkhome", position 2 holds "jar" or another word, and position 3 holds the jar path or the
	 * plugin name.
	 */
	private final int INDEX_CLASSPATH_TYPE = 0;
	private final int INDEX_RELATIVE_PATH = 1;
	private final int INDEX_PLUGIN_NAME = 2;
	private final int INDEX_PLUGIN_JAR_PATH = 3;

	private boolean runtimeJar = false;
	private boolean eclipsePlugin = false;
	private boolean pluginVersionJar = false;
	private boolean jarredPlugin = false;

	private String path;
	
	/**
	 * Stays null for an empty or unknown line and when no plugin matches, although the plugin
	 * flags are still set in that case.
	 */
	private File jarFile;

	public ClassPathJarProperties(String line, String pluginDir, String runtimeDir, String wsdkHomeDir){
		
		if(line == null)
			return;
		
		if(line.trim().equals(""))
			return;

		// StringTokenizer drops empty fields, so "a::b" yields two tokens and the later positions
		// shift. Each kind needs enough fields for the indexes it reads.
		StringTokenizer tokenizer = new StringTokenizer(line,SEPARATOR);
		String tokens[] = new String[tokenizer.countTokens()];

		int tokenIndex = 0;
		while(tokenizer.hasMoreTokens()){
			tokens[tokenIndex++] = tokenizer.nextToken();
		}

		String classpathType = tokens[INDEX_CLASSPATH_TYPE];
		
		if(classpathType.equals(ECLIPSEPLUGIN)){
			
			String relativePath = tokens[INDEX_RELATIVE_PATH];
			String pluginName = tokens[INDEX_PLUGIN_NAME];
			
			File f = new File(pluginDir+File.separatorChar+relativePath);
			// A missing directory leaves jarFile null.
			if(f.exists() && f.isDirectory()){
				
				File files[] = f.listFiles(new EclipsePluginFileNameFilter(pluginName));
				
				// Only folders are wanted here. The jar path from the fourth field is then
				// resolved inside the newest matching folder.
				File pluginFileReq = getLatestPlugin(files, pluginName, false);
				
				if(pluginFileReq != null){
					jarFile = new File(pluginFileReq.getAbsolutePath()+File.separatorChar+tokens[INDEX_PLUGIN_JAR_PATH]);
				}
			}
			
			runtimeJar = false;
			eclipsePlugin = true;
			jarredPlugin = false;
			
		} else if(classpathType.equals(ECLIPSEPLUGINJAR)){
			
			String relativePath = tokens[INDEX_RELATIVE_PATH];
			String pluginName = tokens[INDEX_PLUGIN_NAME];
			
			File f = new File(pluginDir+File.separatorChar+relativePath);
			if(f.exists() && f.isDirectory()){
				
				File files[] = f.listFiles(new EclipsePluginFileNameFilter(pluginName));
				
				// Here the plugin is itself a jar file, so the newest matching file becomes the
				// entry.
				File pluginFileReq = getLatestPlugin(files, pluginName, true);
				
				jarFile = pluginFileReq;
			}
			runtimeJar = false;
			eclipsePlugin = true;
			jarredPlugin = true;

		} else if(classpathType.equals(RUNTIMEJAR)){
			
			jarFile = new File(runtimeDir+File.separatorChar+tokens[INDEX_RELATIVE_PATH]);
			runtimeJar = true;
			eclipsePlugin = false;
			jarredPlugin = false;
			
		} else if(classpathType.equals(WSDKHOMEDIR)){
			
			String relativePath = tokens[INDEX_RELATIVE_PATH];
			String jarOrPlugin = tokens[2]; //jar or plugin
			
			// For "jar", the fourth field is a jar path under home/relative and counts as a
			// runtime jar. Any other value makes that field a plugin name, resolved like
			// "eclipsepluginjar" but under the home directory.
			if(jarOrPlugin.equals("jar")){
				jarFile = new File(wsdkHomeDir+File.separatorChar+relativePath+File.separatorChar+tokens[INDEX_PLUGIN_JAR_PATH]);
				runtimeJar = true;
				eclipsePlugin = false;
				jarredPlugin = false;
			} else {
				String pluginName = tokens[INDEX_PLUGIN_JAR_PATH];
				File f = new File(wsdkHomeDir+File.separatorChar+relativePath);
				if(f.exists() && f.isDirectory()){
					
					File files[] = f.listFiles(new EclipsePluginFileNameFilter(pluginName));
					
					File pluginFileReq = getLatestPlugin(files, pluginName, true);
					
					jarFile = pluginFileReq;
				}
				
				runtimeJar = false;
				eclipsePlugin = true;
				jarredPlugin = true;
			}
		
		} 
	}

	public boolean isJarredPlugin() {
		return jarredPlugin;
	}

	public String getPath() {
		return path;
	}

	public boolean isPluginVersionJar() {
		return pluginVersionJar;
	}

	public boolean isRuntimeJar() {
		return runtimeJar;
	}
	
	public boolean isEclipsePlugin(){
		return eclipsePlugin;
	}
	
	/**
	 * Picks the greatest version among the matches of the wanted kind, a jar file when jarred and
	 * a folder otherwise; numbers compare by value, so "x_10.0" ranks above "x_9.0". One match is
	 * returned directly and none gives null.
	 */
	private File getLatestPlugin(File files[], String pluginName, boolean jarred){
		
		File pluginFileReq = null;
		Vector ofKind = new Vector();
		// Keeps regular files when jarred and everything else otherwise, so a plugin folder and a
		// plugin jar of the same name never compete.
		for(int i=0;i<files.length;i++){
			if(files[i].isFile() == jarred) ofKind.add(files[i]);
		}
		files = (File[]) ofKind.toArray(new File[0]);
			
		if(files.length == 1){
			return files[0];
		}

		if(files.length == 0){
			return pluginFileReq;
		}
		
		File latestFile = files[0];
		// The strict comparison keeps the earlier entry on a tie, so equal keys resolve to listing
		// order.
		for(int i=1;i<files.length;i++){
			if(versionKey(files[i].getName()).compareTo(versionKey(latestFile.getName())) > 0){
				latestFile = files[i];
			}
		}
		return latestFile;
	}

	/** The name with each number padded to ten digits, so that names compare by version. */
	private String versionKey(String name){
		StringBuffer key = new StringBuffer();
		StringTokenizer tokenizer = new StringTokenizer(name, "._-", true);
		while(tokenizer.hasMoreTokens()){
			String token = tokenizer.nextToken();
			// "0000000000".substring(len) yields 10 - len zeros, so "9" becomes "0000000009" and
			// "x_9.0" becomes "x_0000000009.0000000000". Separators are returned as tokens and
			// kept. Runs of ten or more digits are left unpadded.
			if(token.matches("[0-9]{1,9}")) key.append("0000000000".substring(token.length()));
			key.append(token);
		}
		return key.toString();
	}

	class EclipsePluginFileNameFilter implements FilenameFilter {

		private String pluginName = null;
		
		EclipsePluginFileNameFilter(String pName){
			pluginName = pName;
		}
		public boolean accept(File directory, String fileName) {

			// A prefix match on the name plus an underscore, so "org.foo" accepts "org.foo_1.0.0"
			// and "org.foo_1.0.0.jar" but not "org.foobar_1.0".
			if(fileName.startsWith(pluginName+"_")){
					return true;
			}
			return false;
		}

	}

	public File getJarFile() {
		return jarFile;
	}
}
