/*
 * Stand-in for the application server's application client file (outside code): the served
 * client file with its binding and extension, which are not written into the archive.
 */
package com.ibm.etools.commonarchive;

import com.ibm.ejs.models.base.bindings.clientbnd.ApplicationClientBinding;
import com.ibm.ejs.models.base.extensions.applicationclientext.ApplicationClientExtension;

public interface ApplicationClientFile extends org.eclipse.jst.j2ee.commonarchivecore.internal.ApplicationClientFile {

	void setBindings(ApplicationClientBinding bindings);

	void setExtensions(ApplicationClientExtension extensions);
}
