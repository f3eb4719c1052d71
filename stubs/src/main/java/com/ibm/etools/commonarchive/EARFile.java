/*
 * Stand-in for the application server's EAR file (outside code): the served EAR file with its
 * binding and extension, which are not written into the archive.
 */
package com.ibm.etools.commonarchive;

import com.ibm.ejs.models.base.bindings.applicationbnd.ApplicationBinding;
import com.ibm.ejs.models.base.extensions.applicationext.ApplicationExtension;

public interface EARFile extends org.eclipse.jst.j2ee.commonarchivecore.internal.EARFile {

	ApplicationBinding getBindings();

	void setBindings(ApplicationBinding bindings);

	void setExtensions(ApplicationExtension extensions);
}
