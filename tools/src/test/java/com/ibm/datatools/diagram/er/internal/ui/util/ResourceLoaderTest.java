/*
 * Checks that five ResourceLoader texts came from their message bundle, since a text starting with
 * "NLS missing message" marks a missing key.
 */
package com.ibm.datatools.diagram.er.internal.ui.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ResourceLoaderTest {

	@Test
	public void fieldsLoadFromTheBundle() {
		String[] texts = { ResourceLoader.DATATOOLS_ER_UI_COLUMN_DATATYPE, ResourceLoader.DATATOOLS_ER_UI_SHOW_ATTRIBUTE_LABEL,
				ResourceLoader.DATATOOLS_ER_UI_SHOW_ATTRIBUTE_NULLABLE, ResourceLoader.DATATOOLS_ER_UI_SHOW_ATTRIBUTE_FK,
				ResourceLoader.DATATOOLS_ER_UI_ARRANGE_SELECTED_CONNECTORS };
		// The failure message shows the text itself.
		for (String text : texts)
			assertFalse(text, text.startsWith("NLS missing message"));
	}
}
