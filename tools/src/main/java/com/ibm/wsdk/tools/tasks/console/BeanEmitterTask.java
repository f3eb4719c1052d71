package com.ibm.wsdk.tools.tasks.console;

import com.ibm.wsdk.tools.datamodel.BeanEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;

/**
 * Base of the tasks that run a code generator for the model's Java entity.
 */
public abstract class BeanEmitterTask {

	protected KeyToolsDataModel model;
	// the generator's failure, if any
	protected WSDKException wsdkException;
	// true for a bean entity, false for an EJB entity
	protected boolean isBean;

	public BeanEmitterTask(KeyToolsDataModel model) {
		this.model = model;
		isBean = model.getJavaEntity() instanceof BeanEntity;
	}

	abstract String getCommand();

	abstract void removeUnwanted();

	abstract void updateModel();

	public abstract void run();
}
