package com.ibm.wsdk.tools.tasks;

import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * File helpers of the archive commands; URLs are file: URLs.
 */
public class Util {

	/**
	 * The first file below root whose path ends with suffix, or null. The URL found starts with
	 * the text of root.
	 */
	public static URL findPathFragment(URL root, String suffix, Environment env) {
		return find(root, suffix, false);
	}

	/**
	 * The first file below root named exactly fileName, or null.
	 */
	public static URL findPathExactFragment(URL root, String fileName, Environment env) {
		return find(root, fileName, true);
	}

	private static URL find(URL root, String name, boolean exact) {
		if (root == null)
			return null;
		String base = root.toString();
		if (!base.endsWith("/"))
			base += "/";
		String relative = find(new File(root.getPath()), "", name, exact);
		if (relative == null)
			return null;
		try {
			return new URL(base + relative);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	// Depth first, in name order; returns the path below dir.
	private static String find(File dir, String prefix, String name, boolean exact) {
		String[] children = dir.list();
		if (children == null)
			return null;
		Arrays.sort(children);
		for (int i = 0; i < children.length; i++) {
			File child = new File(dir, children[i]);
			if (child.isDirectory()) {
				String found = find(child, prefix + children[i] + "/", name, exact);
				if (found != null)
					return found;
			} else if (exact ? children[i].equals(name) : (prefix + children[i]).endsWith(name)) {
				return prefix + children[i];
			}
		}
		return null;
	}

	/**
	 * Copies the files into destDir (replacing files there only when overwrite is set). A copy that
	 * fails gives a Status of severity 4 with the reason.
	 */
	public static Status copyFiles(URL[] files, URL destDir, boolean overwrite, Environment env) {
		for (int i = 0; i < files.length; i++) {
			File source = new File(files[i].getPath());
			File dest = new File(destDir.getPath(), source.getName());
			if (dest.exists() && !overwrite)
				continue;
			try {
				dest.getParentFile().mkdirs();
				Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				return new SimpleStatus("id?", e.getMessage(), 4);
			}
		}
		return new SimpleStatus("id?");
	}
}
