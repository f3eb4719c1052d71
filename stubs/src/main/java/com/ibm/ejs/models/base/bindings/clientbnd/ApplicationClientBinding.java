/*
 * Stand-in for the application server's application client binding (outside code): nothing is
 * set on it.
 */
package com.ibm.ejs.models.base.bindings.clientbnd;

public class ApplicationClientBinding {
}
