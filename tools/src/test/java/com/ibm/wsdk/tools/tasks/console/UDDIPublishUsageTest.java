/*
 * Checks that UDDIPublish.main with only -help prints usage text mentioning -businessName,
 * capturing System.out in a buffer and restoring it afterwards.
 */
package com.ibm.wsdk.tools.tasks.console;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class UDDIPublishUsageTest {

	@Test
	public void helpPrintsTheUsage() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			UDDIPublish.main(new String[] { "-help" });
		} finally {
			System.setOut(out);
		}
		assertTrue(buffer.toString(), buffer.toString().contains("-businessName"));
	}
}
