/*
 * Names the column compartment for the shared compartment-display request, passing the diagram
 * unchanged to the superclass constructor.
 */
package com.ibm.datatools.diagram.er.internal.ui.requests;

import org.eclipse.gmf.runtime.notation.Diagram;

public class DisplayColumnCompartmentRequest extends AbstractDisplayCompartmentRequest
{

  public DisplayColumnCompartmentRequest(Diagram view)
  {
    super(view);
  }
  
  protected String getCompartmentName()
  {
    // The superclass reads this fixed name through the overridden hook.
    return "Column.Compartment";
  }

}
