/*
 * Stand-in for the command environment's resource manager (outside code): resources are files
 * named by file: URLs.
 */
package com.ibm.etools.environment.resource;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;

public class ResourceManager {

	public boolean exists(URL url) throws ResourceException {
		return toFile(url).exists();
	}

	public URL[] getChildren(URL url) throws ResourceException {
		return getChildren(url, null);
	}

	public URL[] getChildren(URL url, FileFilter filter) throws ResourceException {
		File[] files = toFile(url).listFiles(filter);
		if (files == null)
			throw new ResourceException(url + " is not a folder");
		URL[] children = new URL[files.length];
		for (int i = 0; i < files.length; i++)
			children[i] = toURL(files[i]);
		return children;
	}

	public char getSeparatorChar() {
		return '/';
	}

	public URL appends(URL url, String segment) throws ResourceException {
		String base = url.toString();
		if (!base.endsWith("/") && !segment.startsWith("/"))
			base += "/";
		try {
			return new URL(base + segment);
		} catch (MalformedURLException e) {
			throw new ResourceException(e.getMessage());
		}
	}

	public void rename(URL from, URL to) throws ResourceException {
		File target = toFile(to);
		target.delete();
		if (!toFile(from).renameTo(target))
			throw new ResourceException("cannot rename " + from + " to " + to);
	}

	/** A folder is deleted only when it is empty. */
	public void delete(URL url) throws ResourceException {
		if (!toFile(url).delete())
			throw new ResourceException("cannot delete " + url);
	}

	private static File toFile(URL url) {
		return new File(url.getPath());
	}

	private static URL toURL(File file) {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
