/*
 * Stand-in for the application server's archive factory (outside code): the served archive
 * factory, returning this package's archives.
 */
package com.ibm.etools.commonarchive;

import org.eclipse.jst.j2ee.commonarchivecore.internal.exception.OpenFailureException;

public interface CommonarchiveFactory extends org.eclipse.jst.j2ee.commonarchivecore.internal.CommonarchiveFactory {

	EARFile openEARFile(String uri) throws OpenFailureException;

	EARFile createEARFileInitialized(String uri);

	WARFile openWARFile(String uri) throws OpenFailureException;

	WARFile createWARFileInitialized(String uri);

	ApplicationClientFile openApplicationClientFile(String uri) throws OpenFailureException;

	EJBComponent createEJBComponent();
}
