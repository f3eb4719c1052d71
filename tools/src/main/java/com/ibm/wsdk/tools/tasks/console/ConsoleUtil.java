package com.ibm.wsdk.tools.tasks.console;

import com.ibm.wsdk.buildtools.XMLEditor;
import com.ibm.wsdk.buildtools.XMLParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * Helpers shared by the console tools.
 */
public class ConsoleUtil {

	/**
	 * An option's value may not be one of the options themselves (compared without case), so an
	 * option never takes the next option as its value.
	 */
	public static boolean allowedParameter(String[] options, String value) {
		for (int i = 0; i < options.length; i++) {
			if (options[i].equalsIgnoreCase(value))
				return false;
		}
		return true;
	}

	/**
	 * Checks that the document at a path or a file:, http: or https: URL can be read.
	 */
	public static void uriCheck(String uri) throws IOException, GeneralSecurityException {
		uriCheck(uri, null, null);
	}

	/**
	 * As uriCheck(uri), with basic authentication when user and password are given.
	 */
	public static void uriCheck(String uri, String user, String password) throws IOException, GeneralSecurityException {
		open(uri, user, password).close();
	}

	public static void uriCopy(String uri, String destDir) throws IOException, GeneralSecurityException {
		uriCopy(uri, destDir, null, null);
	}

	/**
	 * Copies the document into destDir under its own file name. A document that is not XML raises
	 * XMLParserException and is not kept.
	 */
	public static void uriCopy(String uri, String destDir, String user, String password) throws IOException, GeneralSecurityException {
		File dir = new File(destDir);
		dir.mkdirs();
		File dest = new File(dir, new File(uri).getName());
		InputStream in = open(uri, user, password);
		try {
			copy(in, dest);
		} finally {
			in.close();
		}
		try {
			new XMLEditor(dest.getPath());
		} catch (XMLParserException e) {
			dest.delete();
			throw e;
		}
	}

	// A path, or a URL when the text starts with a scheme (longer than a drive letter).
	private static InputStream open(String uri, String user, String password) throws IOException {
		if (uri.indexOf(':') < 2)
			return new FileInputStream(uri);
		URLConnection connection = new URL(uri).openConnection();
		if (user != null && password != null)
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
		return connection.getInputStream();
	}

	private static void copy(InputStream in, File dest) throws IOException {
		Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies a folder (or a file) into destDir under its own name, merging into what is there.
	 */
	public static void copyDirectory(String src, String destDir) throws IOException {
		File source = new File(src);
		if (!source.exists())
			throw new FileNotFoundException(src);
		File dest = new File(destDir, source.getName());
		if (source.isDirectory()) {
			dest.mkdirs();
			String[] children = source.list();
			for (int i = 0; i < children.length; i++)
				copyDirectory(new File(source, children[i]).getPath(), dest.getPath());
		} else {
			InputStream in = new FileInputStream(source);
			try {
				copy(in, dest);
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Deletes the folder's contents and, when self is set, the folder itself. Returns whether all
	 * went.
	 */
	public static boolean deleteDirectory(File dir, boolean self) {
		boolean deleted = true;
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleted &= deleteDirectory(children[i], true);
		if (self)
			deleted &= dir.delete();
		return deleted;
	}

	/**
	 * The server's library folders that exist, separated by the path separator (the value of
	 * ws.ext.dirs).
	 */
	public static String getWasExtDirs(String serverHome, String javaHome, String itpDir) {
		String[] dirs = { javaHome + File.separator + "lib", serverHome + File.separator + "classes",
				serverHome + File.separator + "lib", serverHome + File.separator + "lib" + File.separator + "ext",
				itpDir + File.separator + "plugins" };
		StringBuffer extDirs = new StringBuffer();
		for (int i = 0; i < dirs.length; i++) {
			if (new File(dirs[i]).isDirectory()) {
				if (extDirs.length() > 0)
					extDirs.append(File.pathSeparatorChar);
				extDirs.append(dirs[i]);
			}
		}
		return extDirs.toString();
	}
}
