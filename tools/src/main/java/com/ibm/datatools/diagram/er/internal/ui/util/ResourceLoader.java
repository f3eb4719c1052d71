/*
 * Holds localized UI strings as public static fields, which NLS fills once, when the class loads,
 * from the named properties bundle.
 */
package com.ibm.datatools.diagram.er.internal.ui.util;

import org.eclipse.osgi.util.NLS;

/**
 * String messages for ResourceLoader
 */

public final class ResourceLoader extends NLS {
  
  /**
   * Base name of the properties bundle, resolved as a resource path.
   */
  private static final String BUNDLE_NAME = "com.ibm.datatools.diagram.er.ui.l10n.DatatoolsProjectERUI";//$NON-NLS-1$

  /**
   * NLS matches fields to bundle keys by exact name, so renaming a field breaks its lookup.
   */
  public static String DATATOOLS_ER_UI_COLUMN_DATATYPE;

  public static String DATATOOLS_ER_UI_SHOW_ATTRIBUTE_LABEL;
  
  public static String DATATOOLS_ER_UI_SHOW_ATTRIBUTE_NULLABLE;
  
  public static String DATATOOLS_ER_UI_SHOW_ATTRIBUTE_FK;

  public static String DATATOOLS_ER_UI_ARRANGE_SELECTED_CONNECTORS;
  
  /**
   * Private, so the class only serves as a holder of static messages.
   */
  private ResourceLoader() {
  }
  
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, ResourceLoader.class);
  }
}
