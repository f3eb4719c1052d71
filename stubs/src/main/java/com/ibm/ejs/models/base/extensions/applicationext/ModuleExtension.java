/*
 * Stand-in for the application server's extension of one module of an application (outside code).
 */
package com.ibm.ejs.models.base.extensions.applicationext;

public class ModuleExtension {
}
