/*
 * Stand-in for the application server's application client extension (outside code): nothing is
 * set on it.
 */
package com.ibm.ejs.models.base.extensions.applicationclientext;

public class ApplicationClientExtension {
}
