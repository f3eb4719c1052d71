package com.ibm.wsdk.tools.datamodel;

/**
 * The WSDL part of an entity: the WSDL file (output), where the service is published, and the
 * style of the generated WSDL.
 */
public class WSDL {

	private String output;
	private String contextRoot;
	private String host = KeyToolsDataModel.getHost();
	private String servicePortName = "";
	private String split = "false";
	private String style = "document";
	private String use = "literal";

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public String getContextRoot() {
		return contextRoot;
	}

	public void setContextRoot(String contextRoot) {
		this.contextRoot = contextRoot;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getServicePortName() {
		return servicePortName;
	}

	public void setServicePortName(String servicePortName) {
		this.servicePortName = servicePortName;
	}

	/**
	 * "true" for separate interface and implementation WSDL files.
	 */
	public String getSplit() {
		return split;
	}

	public void setSplit(String split) {
		this.split = split;
	}

	/**
	 * "document", "rpc" or "wrapped".
	 */
	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * "literal" or "encoded".
	 */
	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}
}
