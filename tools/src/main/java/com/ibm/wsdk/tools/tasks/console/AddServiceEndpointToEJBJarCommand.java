package com.ibm.wsdk.tools.tasks.console;

import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.internal.AddServiceEndpointToEJBJarAbstractCommand;

import java.util.List;

import org.eclipse.jst.j2ee.ejb.Session;

/**
 * Adds the remote interface as the serviceEndpointName to an EJBJar.
 */
public class AddServiceEndpointToEJBJarCommand extends AddServiceEndpointToEJBJarAbstractCommand{

  private KeyToolsDataModel dm = null;
  
  public AddServiceEndpointToEJBJarCommand(KeyToolsDataModel dm){
    this.dm = dm;
  }
  
  /**
   * Executes the Command.  For the first Session EJB that contains the given Remote interface set the ServiceEndpointName as that Remote interface name.
   * @param env - the environment context
   * @return a non-null Status - always returns SimpleStatus("id?", null, 0)
   */
  public Status execute(Environment env) {
    // Only session beans are searched; other bean kinds in the descriptor are never updated.
    List sessions = dm.getJavaEntity().getEjbJarFile().getDeploymentDescriptor().getSessionBeans();
    String remoteName = dm.getJavaEntity().getRemoteName();
    Session ejb = null;
    for(int i = 0; i < sessions.size(); i++){
      ejb = (Session) sessions.get(i);
      // Only the first session bean whose remote interface name matches is updated. If none
      // matches, the descriptor is left unchanged and the same status is still returned.
      if(remoteName.equals(ejb.getRemoteInterfaceName())){
        ejb.setServiceEndpointName(remoteName);
        break;
      }
    }
    return new SimpleStatus("id?", null, 0);
  }
}
