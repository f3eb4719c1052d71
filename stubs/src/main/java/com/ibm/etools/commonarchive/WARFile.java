/*
 * Stand-in for the application server's WAR file (outside code): the served WAR file with its
 * binding and extension, which are not written into the archive.
 */
package com.ibm.etools.commonarchive;

import com.ibm.ejs.models.base.bindings.webappbnd.WebAppBinding;
import com.ibm.ejs.models.base.extensions.webappext.WebAppExtension;

public interface WARFile extends org.eclipse.jst.j2ee.commonarchivecore.internal.WARFile {

	void setBindings(WebAppBinding bindings);

	void setExtensions(WebAppExtension extensions);
}
