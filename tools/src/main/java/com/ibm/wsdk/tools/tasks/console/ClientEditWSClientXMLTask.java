package com.ibm.wsdk.tools.tasks.console;

import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;

/**
 * EditWSClientXMLTask for the EAR stage, where the entity's working directory is the client-side
 * folder itself.
 */
public class ClientEditWSClientXMLTask extends EditWSClientXMLTask {

	public ClientEditWSClientXMLTask(KeyToolsDataModel model, String ejbName) {
		super(model, ejbName);
	}

	String getClientDirectory() {
		return model.getJavaEntity().getWorkingDirectory();
	}
}
