/*
 * Runs the WSDL2Java generator over the WSDL held by the model's Java entity and writes either
 * server-side or client-side code, depending on the constructor flag. run() configures one
 * generator for the server role; generateClientRole() configures a separate one for the client
 * role. Both copy the entity's mapping, resolver, serialization, credential and wrapping settings
 * onto the generator, execute it in the stored environment and keep any failure for
 * getException(). A successful client run can also edit the client XML of a named EJB.
 */
package com.ibm.wsdk.tools.tasks.console;

import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.Status;
import com.ibm.ws.webservices.tools.wsad.WSDL2Java;
import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.BeanEntity;
import com.ibm.wsdk.tools.datamodel.EJBEntity;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;

import java.io.File;

import org.eclipse.jem.java.util.JavaContext;

/**
 * This class generates either client side or server side stubs. If the
 * boolean createClientSide in this class is set to true then,
 * JAX-RPC client code is generated.
 *
 * If the above boolean is set to false, 
 * server side code (for an EJB or web container) implementing the SEI interface
 * is generated.
 *
 */
public class WSDL2JavaMasterTask extends BeanEmitterTask {
	/**
	 * Set on each run() call: "ejb" for an EJB entity, otherwise "web"; only the server branch
	 * passes it to the generator.
	 */
	private String serverSideType;
	/**
	 * Fixed at construction; it chooses which of the two generation paths run() takes.
	 */
	private boolean createClientSide;
	private Environment env;

	/**
	 * Generate JAX-RPC client/server code
	 * @param model The key tools data model associated with the wizards.
	 * @param env The environment the WSDL2Java command is executed in.
	 * @param createClientSide If true, client side is generated. Else server side is generated
	 */
	public WSDL2JavaMasterTask(KeyToolsDataModel model, Environment env, boolean createClientSide) {
		super(model);
		this.createClientSide = createClientSide;
		// Starts cleared so that getException() returns null until a run reports a failure.
		this.wsdkException = null;
		this.env = env;
	}

	String getCommand() {
		return "com.ibm.ws.webservices.tools.WSDL2Java";
	}

	/**
	 * The container type is worked out before the role check, so it is computed even for client
	 * runs that never use it.
	 */
	public void run() {
		JavaEntity javaEntity = model.getJavaEntity();

		if (javaEntity instanceof EJBEntity)
			serverSideType = "ejb";
		else
			serverSideType = "web";

		String workingDirectory = javaEntity.getWorkingDirectory();

		WSDL2Java task = new WSDL2Java();
		// A timeout of -1 is passed unchanged for the generator to interpret; the client path sets
		// the same value.
		task.setTimeout(-1);

		if (!createClientSide) {
			//server-side
			task.setRole("server");
			// With "ifNotExists" the generator is asked to leave existing Java sources in place
			// rather than regenerate them.
			task.setGenJava("ifNotExists");
			File file = new File(workingDirectory);

			/* For a bean entity the code is generated directly into the project;
			 * otherwise it goes into a wsdl2java_output folder below the project.
			 */
			if (this.model.getJavaEntity() instanceof BeanEntity) {
				task.setOutput("file://" + file.getAbsolutePath() + File.separator + javaEntity.getProjectName());
			}
			else {
				task.setOutput("file://" + file.getAbsolutePath() + File.separator + javaEntity.getProjectName()
						+ File.separator + "wsdl2java_output");
			}
			task.setContainer(serverSideType);

			// Each entry is split at its first "=", so "urn:a=com.x" gives namespace "urn:a" and
			// package "com.x"; entries without "=" are skipped.
			if (model.getJavaEntity().getNSToPkgMappings() != null) {
				String[] maps = model.getJavaEntity().getNSToPkgMappings();
				for (int i = 0; i < maps.length; i++) {
					int index = maps[i].indexOf("=");
					if (index != -1){
						String namespace = maps[i].substring(0, index);
						String pkg = maps[i].substring(index + 1);
						task.setMapping(namespace, pkg);
					}

				}
			}

			// Entries are split at the first "=" in the same way, but the two halves reach
			// setMapping in the opposite order from the loop above.
			if (model.getJavaEntity().getPkgToNSMappings() != null) {
				String[] maps = model.getJavaEntity().getPkgToNSMappings();
				for (int i = 0; i < maps.length; i++) {
					int index = maps[i].indexOf("=");
					if (index != -1){
						String ns = maps[i].substring(0, index);
						String pkg = maps[i].substring(index + 1);
						task.setMapping(pkg, ns);
					}
				}
			}

			if (model.getJavaEntity().getNSToPkgFile() != null) {
				task.setFileNStoPkg(model.getJavaEntity().getNSToPkgFile());
			}

			if (javaEntity.getAllFlag())
				task.setAll(true);

			// These two options are switched on only by the exact lowercase string "true"; any
			// other value leaves the generator default.
			if (javaEntity.getGenResolver() != null && javaEntity.getGenResolver().equals("true"))
				task.setGenerateResolver(true);
			if (javaEntity.getGenSerializableBeans() != null && javaEntity.getGenSerializableBeans().equals("true"))
				task.setGenImplSer(true);
			if (javaEntity.getUser() != null)
				task.setUser(javaEntity.getUser());
			if (javaEntity.getPassword() != null)
				task.setPassword(javaEntity.getPassword());

			if (javaEntity.getNoWrappedOperations() != null)
				task.setNoWrappedOperations(javaEntity.getNoWrappedOperations());

			if (javaEntity.getNoWrappedArray() != null)
				task.setNoWrappedArrays(javaEntity.getNoWrappedArray());

			task.setUrl(this.model.getJavaEntity().getWSDL().getOutput());

			// If the context cannot be created, the throwable is discarded and the generator runs
			// with neither a context nor introspection.
			try {
				JavaContext context = JavaContext.createJavaContext();
				task.setJavaContext(context);
				task.setIntrospect(true);
			} catch (Throwable t) {
			}
			if (model.getJavaEntity().getVerboseFlag().toLowerCase().equals("true")) {
				Messages.println(Messages.getString("WSDL2JavaMasterTask.generating_server"));
				task.setVerbose(true);
			}
			// Execution is synchronous; a throwable in the returned status becomes the stored
			// exception, and its stack trace goes to standard output.
			Status status = task.execute(env);
			if (status.getThrowable() != null) {
				this.wsdkException = new WSDKException(status.getThrowable().getMessage());
				status.getThrowable().printStackTrace(System.out);
			}
		}
		else {
			//client-side
			generateClientRole();
		}
	}

	/**
	 * Builds a fresh generator for the client role without a Java context; unlike the server path,
	 * it applies no package-to-namespace mappings.
	 */
	private void generateClientRole() {
		JavaEntity javaEntity = model.getJavaEntity();
		String workingDirectory = javaEntity.getWorkingDirectory();

		WSDL2Java task = new WSDL2Java();
		File file = new File(workingDirectory);
		// Client code always goes to a "client-side" folder below the project, whatever the entity
		// type.
		task.setOutput("file://" + file.getAbsolutePath() + File.separator + javaEntity.getProjectName() + File.separator
				+ "client-side");
		task.setTimeout(-1);
		task.setRole("client");
		task.setGenJava("ifNotExists");

		if (model.getJavaEntity().getNSToPkgMappings() != null) {
			String[] maps = model.getJavaEntity().getNSToPkgMappings();
			for (int i = 0; i < maps.length; i++) {
				int index = maps[i].indexOf("=");
				if (index != -1){
					String namespace = maps[i].substring(0, index);
					String pkg = maps[i].substring(index + 1);
					task.setMapping(namespace, pkg);
				}
			}
		}

		if (model.getJavaEntity().getNSToPkgFile() != null) {
			task.setFileNStoPkg(model.getJavaEntity().getNSToPkgFile());
		}

		if (javaEntity.getAllFlag())
			task.setAll(true);

		if (javaEntity.getGenResolver() != null && javaEntity.getGenResolver().equals("true"))
			task.setGenerateResolver(true);
		if (javaEntity.getGenSerializableBeans() != null && javaEntity.getGenSerializableBeans().equals("true"))
			task.setGenImplSer(true);
		if (javaEntity.getUser() != null)
			task.setUser(javaEntity.getUser());
		if (javaEntity.getPassword() != null)
			task.setPassword(javaEntity.getPassword());

		if (javaEntity.getNoWrappedOperations() != null)
			task.setNoWrappedOperations(javaEntity.getNoWrappedOperations());

		if (javaEntity.getNoWrappedArray() != null)
			task.setNoWrappedArrays(javaEntity.getNoWrappedArray());

		// application, j2se and none clients use the plain client container
		String clientType = (javaEntity).getClientType();
		// "application", "j2se", "none" and a null type all map to the "client" container, while
		// any other value such as "ejb" is passed through unchanged.
		if (clientType != null)
			if (clientType.equals("application") || clientType.equals("j2se") || clientType.equals("none"))
				task.setContainer("client");
			else
				task.setContainer(clientType);
		else
			task.setContainer("client");

		task.setUrl(javaEntity.getWSDL().getOutput());

		if (model.getJavaEntity().getVerboseFlag().toLowerCase().equals("true")) {
			Messages.println(Messages.getString("WSDL2JavaMasterTask.generating_client"));
			task.setVerbose(true);
		}

		Status status = task.execute(env);
		if (status.getThrowable() != null) {
			wsdkException = new WSDKException(status.getThrowable().getMessage());
			status.getThrowable().printStackTrace(System.out);
		}
		else {
			// The client XML is edited only after a generation without a throwable, and only when
			// an EJB client name is set.
			if (javaEntity.getClientEJBName() != null) {
				String ejbClientName = javaEntity.getClientEJBName();
				new EditWSClientXMLTask(model, ejbClientName).execute();
			}
		}
	}

	/**
	 * Empty, because generation leaves nothing for this task to clean up.
	 */
	void removeUnwanted() {
		//Nothing to do
	}

	void updateModel() {
		//Nothing to do
	}

	/**
	 * Null after a successful run; otherwise it carries the message of the throwable from the last
	 * generation.
	 */
	public WSDKException getException() {
		return this.wsdkException;
	}
}
