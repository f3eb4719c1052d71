/*
 * Stand-in for the application server's web application extension (outside code): a value holder
 * with one servlet extension per servlet.
 */
package com.ibm.ejs.models.base.extensions.webappext;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jst.j2ee.webapplication.Servlet;

/**
 * Setters only store values; with no getters, nothing reads them back.
 */
public class WebAppExtension {

	private long reloadInterval;
	private boolean reloadingEnabled;
	private boolean fileServingEnabled;
	private boolean directoryBrowsingEnabled;
	private boolean serveServletsByClassnameEnabled;
	private boolean preCompileJSPs;
	private boolean autoRequestEncoding;
	private boolean autoResponseEncoding;
	private String defaultErrorPage;
	private String additionalClassPath;
	private Map servletExtensions = new WeakHashMap();

	public void setReloadInterval(long reloadInterval) {
		this.reloadInterval = reloadInterval;
	}

	public void setReloadingEnabled(boolean reloadingEnabled) {
		this.reloadingEnabled = reloadingEnabled;
	}

	public void setFileServingEnabled(boolean fileServingEnabled) {
		this.fileServingEnabled = fileServingEnabled;
	}

	public void setDirectoryBrowsingEnabled(boolean directoryBrowsingEnabled) {
		this.directoryBrowsingEnabled = directoryBrowsingEnabled;
	}

	public void setServeServletsByClassnameEnabled(boolean serveServletsByClassnameEnabled) {
		this.serveServletsByClassnameEnabled = serveServletsByClassnameEnabled;
	}

	public void setPreCompileJSPs(boolean preCompileJSPs) {
		this.preCompileJSPs = preCompileJSPs;
	}

	public void setAutoRequestEncoding(boolean autoRequestEncoding) {
		this.autoRequestEncoding = autoRequestEncoding;
	}

	public void setAutoResponseEncoding(boolean autoResponseEncoding) {
		this.autoResponseEncoding = autoResponseEncoding;
	}

	public void setDefaultErrorPage(String defaultErrorPage) {
		this.defaultErrorPage = defaultErrorPage;
	}

	public void setAdditionalClassPath(String additionalClassPath) {
		this.additionalClassPath = additionalClassPath;
	}

	public ServletExtension getServletExtension(Servlet servlet) {
		ServletExtension extension = (ServletExtension) servletExtensions.get(servlet);
		if (extension == null) {
			extension = new ServletExtension();
			servletExtensions.put(servlet, extension);
		}
		return extension;
	}

	// records nothing more: the extension is kept already
	public void defaultDirtied(Object extension) {
	}
}
