package com.ibm.wsdk.tools.tasks.console;

import com.ibm.etools.environment.common.ConsoleEnvironment;
import com.ibm.etools.environment.common.Environment;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;

/**
 * The client tool: reads the arguments into a model, then generates the client from the WSDL.
 */
public class ClientTool {

	public static void main(String[] args) {
		Environment env = new ConsoleEnvironment();
		try {
			KeyToolsDataModel model = new ClientInstantiateModelTask(null, args).execute(env);
			WSDL2JavaMasterTask task = new WSDL2JavaMasterTask(model, env, true);
			task.run();
			if (task.getException() != null)
				Messages.printerr(task.getException().getMessage());
		} catch (WSDKException e) {
			Messages.printerr(e.getMessage());
		}
	}
}
