/*
 * Stand-in for the application server's JSSE provider. The UDDI commands add it as a security
 * provider; it registers no services, so the JDK's own JSSE does the work.
 */
package com.ibm.jsse;

import java.security.Provider;

public class IBMJSSEProvider extends Provider {

	public IBMJSSEProvider() {
		super("IBMJSSE", "1.0", "Stand-in JSSE provider; the JDK's JSSE serves");
	}
}
