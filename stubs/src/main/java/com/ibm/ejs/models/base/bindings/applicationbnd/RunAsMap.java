/*
 * Stand-in for the application server's run-as map of an application binding (outside code): an
 * empty map.
 */
package com.ibm.ejs.models.base.bindings.applicationbnd;

public class RunAsMap {
}
