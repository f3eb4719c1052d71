/*
 * Stand-in for the application server's application extension factory (outside code): the
 * commands only fetch it.
 */
package com.ibm.ejs.models.base.extensions.applicationext;

public interface ApplicationextFactory {
}
