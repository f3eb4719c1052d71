/*
 * Gives the trigger compartment name to the shared display-request base class, which receives the
 * given diagram at construction.
 */
package com.ibm.datatools.diagram.er.internal.ui.requests;

import org.eclipse.gmf.runtime.notation.Diagram;

public class DisplayTriggerCompartmentRequest extends AbstractDisplayCompartmentRequest
{

  public DisplayTriggerCompartmentRequest(Diagram view)
  {
    super(view);
  }
  
  protected String getCompartmentName()
  {
    return "Trigger.Compartment";
  }
  
}
