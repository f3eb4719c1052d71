/*
 * Same pattern as the column request, but the overridden hook returns the fixed index compartment
 * name to the superclass.
 */
package com.ibm.datatools.diagram.er.internal.ui.requests;

import org.eclipse.gmf.runtime.notation.Diagram;

public class DisplayIndexCompartmentRequest extends AbstractDisplayCompartmentRequest
{

  public DisplayIndexCompartmentRequest(Diagram view)
  {
    super(view);
  }
  
  protected String getCompartmentName()
  {
    return "Index.Compartment";
  }

}
