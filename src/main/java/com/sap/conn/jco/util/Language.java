package com.sap.conn.jco.util;

import java.util.HashMap;

/**
 * Converts between the one-character language keys of the remote system and the two-letter ISO
 * 639 codes.
 */
public final class Language {

	/** pairs of language key and ISO code */
	private static final String[][] LANGUAGES = {
		{ "0", "SR" }, { "1", "ZH" }, { "2", "TH" }, { "3", "KO" }, { "4", "RO" },
		{ "5", "SL" }, { "6", "HR" }, { "7", "MS" }, { "8", "UK" }, { "9", "ET" },
		{ "A", "AR" }, { "B", "HE" }, { "C", "CS" }, { "D", "DE" }, { "E", "EN" },
		{ "F", "FR" }, { "G", "EL" }, { "H", "HU" }, { "I", "IT" }, { "J", "JA" },
		{ "K", "DA" }, { "L", "PL" }, { "M", "ZF" }, { "N", "NL" }, { "O", "NO" },
		{ "P", "PT" }, { "Q", "SK" }, { "R", "RU" }, { "S", "ES" }, { "T", "TR" },
		{ "U", "FI" }, { "V", "SV" }, { "W", "BG" }, { "X", "LT" }, { "Y", "LV" },
		{ "a", "AF" }, { "b", "IS" }, { "c", "CA" }, { "d", "SH" }, { "i", "ID" },
	};

	/**
	 * Both maps come from the same pairs; a key or code listed twice keeps only its last pair.
	 */
	private static final HashMap<String, String> SAP_TO_ISO = new HashMap<String, String>();
	private static final HashMap<String, String> ISO_TO_SAP = new HashMap<String, String>();

	static {
		for (String[] pair : LANGUAGES) {
			SAP_TO_ISO.put(pair[0], pair[1]);
			ISO_TO_SAP.put(pair[1], pair[0]);
		}
	}

	private Language() {
	}

	/**
	 * Returns the one-character key for a key or an ISO code, or null for an unknown language. A
	 * lower case letter that is no key of its own stands for its upper case key ("e" is "E").
	 */
	public static String getSAPLanguage(String language) {
		if (language == null)
			return null;
		if (language.length() == 1) {
			// Lower case keys such as "a" and "i" are languages of their own, so they are looked
			// up before upper-casing.
			if (SAP_TO_ISO.containsKey(language))
				return language;
			// "e" becomes "E"; a character without a key, such as "z", gives null.
			String upper = language.toUpperCase();
			return SAP_TO_ISO.containsKey(upper) ? upper : null;
		}
		// ISO codes are matched without case: "de" gives "D".
		if (language.length() == 2)
			return ISO_TO_SAP.get(language.toUpperCase());
		// Empty strings and longer codes such as "DEU" give null.
		return null;
	}

	/**
	 * Returns the ISO code for a one-character key or an ISO code, or null for an unknown
	 * language.
	 */
	public static String getISOLanguage(String language) {
		String key = getSAPLanguage(language);
		// Example: "e" and "en" both give "EN".
		return key == null ? null : SAP_TO_ISO.get(key);
	}
}
