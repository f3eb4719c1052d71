/*
 * Every failure that this code catches ends as a printed message, and the code never sets an exit
 * status itself; a MalformedURLException from building the working-directory URL is the only
 * checked exception declared to leave main.
 */
package com.ibm.wsdk.tools.tasks.console;

import com.ibm.etools.environment.common.ConsoleEnvironment;
import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.Status;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.ClientBuildArchiveCommand;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The client tool: reads the arguments into a model, then generates the client from the WSDL, or
 * with -createEar packs the compiled client into an EAR.
 */
public class ClientTool {

	public static void main(String[] args) throws MalformedURLException {
		Environment env = new ConsoleEnvironment();
		try {
			KeyToolsDataModel model = new ClientInstantiateModelTask(null, args).execute(env);
			boolean createEar = false;
			// The flag is matched without regard to case at any position in args, after the model
			// has already read the same args; it only chooses which path runs.
			for (int i = 0; i < args.length; i++) {
				if (args[i].toLowerCase().equals("-createear"))
					createEar = true;
			}
			if (createEar) {
				URL clientSide = new File(model.getJavaEntity().getWorkingDirectory()).toURI().toURL();
				Status status = new ClientBuildArchiveCommand(model, clientSide).execute(env);
				// Only severity 4 is printed; a status of any other severity ends the run
				// silently.
				if (status.getSeverity() == 4)
					Messages.printerr(status.getMessage());
				// An EAR run stops here, so no client generation follows it.
				return;
			}
			WSDL2JavaMasterTask task = new WSDL2JavaMasterTask(model, env, true);
			task.run();
			// The task reports a failure through getException instead of throwing, so the check
			// has to come after run returns.
			if (task.getException() != null)
				Messages.printerr(task.getException().getMessage());
		} catch (WSDKException e) {
			Messages.printerr(e.getMessage());
		}
	}
}
