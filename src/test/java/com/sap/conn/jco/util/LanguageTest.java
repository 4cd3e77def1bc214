/*
 * Tests Language's conversion between one-character language keys and two-letter ISO codes in both
 * directions, how case is treated, and that unknown input gives null.
 */
package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void convertsBetweenKeyAndIso() {
		assertEquals("S", Language.getSAPLanguage("es"));
		assertEquals("E", Language.getSAPLanguage("E"));
		// Upper and lower case E give the same key, unlike d just below.
		assertEquals("E", Language.getSAPLanguage("e"));
		// lower case "d" is a key of its own and not "D"
		assertEquals("d", Language.getSAPLanguage("d"));
		assertEquals("SH", Language.getISOLanguage("d"));
		assertEquals("DE", Language.getISOLanguage("D"));
		assertEquals("ZH", Language.getISOLanguage("1"));
		assertEquals("PT", Language.getISOLanguage("pt"));
		// Two letters with no match, a single blank and a three-letter code all give null.
		assertNull(Language.getSAPLanguage("XX"));
		assertNull(Language.getISOLanguage(" "));
		assertNull(Language.getSAPLanguage("ENG"));
	}
}
