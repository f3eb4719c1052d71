/*
 * Requests display of the key compartment by returning its fixed name from the hook the abstract
 * superclass calls.
 */
package com.ibm.datatools.diagram.er.internal.ui.requests;

import org.eclipse.gmf.runtime.notation.Diagram;

public class DisplayKeyCompartmentRequest extends AbstractDisplayCompartmentRequest
{

  public DisplayKeyCompartmentRequest(Diagram view)
  {
    super(view);
  }
  
  protected String getCompartmentName()
  {
    return "Key.Compartment";
  }
  
}
