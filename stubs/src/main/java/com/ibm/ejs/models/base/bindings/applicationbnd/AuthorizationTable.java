/*
 * Stand-in for the application server's authorization table of an application binding (outside
 * code): an empty table.
 */
package com.ibm.ejs.models.base.bindings.applicationbnd;

public class AuthorizationTable {
}
