/*
 * Sets the service endpoint name of a session bean in the EJB jar's deployment descriptor. execute
 * reads the jar and remote interface name from the data model's Java entity, scans the session
 * beans in order, and gives the first whose remote interface matches that name as its endpoint.
 */
package com.ibm.wsdk.tools.tasks.console;

import com.ibm.etools.ejb.Session;
import com.ibm.etools.environment.common.Environment;
import com.ibm.etools.environment.common.SimpleStatus;
import com.ibm.etools.environment.common.Status;
import com.ibm.etools.j2ee.commonarchivecore.EJBJarFile;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;
import com.ibm.wsdk.tools.tasks.internal.AddServiceEndpointToEJBJarAbstractCommand;

import java.util.List;

public class AddServiceEndpointToEJBJarCommand extends
        AddServiceEndpointToEJBJarAbstractCommand {

    private KeyToolsDataModel dm;

    public AddServiceEndpointToEJBJarCommand(KeyToolsDataModel dm) {
        this.dm = dm;
    }

    public Status execute(Environment environment) {
        List sessionBeans = null;

        sessionBeans = ((EJBJarFile)dm.getJavaEntity().getEjbJarFile())
        .getDeploymentDescriptor().getSessionBeans();
        String remoteName = dm.getJavaEntity().getRemoteName();

        // Use the remote interface of the first matching session bean as its service endpoint
        for(int i = 0; i < sessionBeans.size(); i++) {

            Session session = (Session)sessionBeans.get(i);

            // Calling equals on remoteName means a bean without a remote interface name simply
            // does not match.
            if(remoteName.equals(session.getRemoteInterfaceName())) {

                session.setServiceEndpointName(remoteName);

                // Later beans sharing this remote interface keep their endpoint unchanged.
                break;

            }

        }

        // The same status comes back whether or not any bean matched.
        return new SimpleStatus("id?", null, 0);
    }

}
