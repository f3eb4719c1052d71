package com.ibm.wsdk.tools.tasks.console;

import com.ibm.wsdk.resources.Messages;
import com.ibm.wsdk.tools.datamodel.JavaEntity;
import com.ibm.wsdk.tools.datamodel.KeyToolsDataModel;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * Examines the EJB class of the extracted EJB module and records its business methods on the
 * model's entity.
 */
public class ExamineBeanMasterTask {

  private KeyToolsDataModel model;

  public ExamineBeanMasterTask(KeyToolsDataModel model) {
    this.model = model;
  }

  /**
   * Records the public methods of the class, less those of java.* and javax.* classes and the
   * session bean life cycle (ejb*, setSessionContext). The class loads from the project folder and
   * the wsdk_temp_jars folder that ExtractEJBModuleCommand fills.
   */
  public void setExposedMethods(String ejbClass) {
    JavaEntity je = model.getJavaEntity();
    File project = new File(je.getWorkingDirectory(), je.getProjectName());
    Method[] methods;
    try {
      URLClassLoader loader = new URLClassLoader(new URL[] {
        project.toURI().toURL(), new File(project, "wsdk_temp_jars").toURI().toURL()
      }, Thread.currentThread().getContextClassLoader());
      methods = loader.loadClass(ejbClass).getMethods();
    } catch (Exception | LinkageError e) {
      throw new WSDKException(Messages.getFormattedString("ExamineBeanMasterTask.class_not_found",
        new Object[] { ejbClass }) + e);
    }
    Vector names = new Vector();
    for (int i = 0; i < methods.length; i++) {
      String name = methods[i].getName();
      String owner = methods[i].getDeclaringClass().getName();
      if (!Modifier.isStatic(methods[i].getModifiers()) && !owner.startsWith("java.")
        && !owner.startsWith("javax.") && !name.startsWith("ejb")
        && !name.equals("setSessionContext") && !names.contains(name))
        names.addElement(name);
    }
    String[] exposed = new String[names.size()];
    names.copyInto(exposed);
    je.setExposedMethods(exposed);
  }
}
