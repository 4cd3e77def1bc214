package com.sap.conn.jco.util;

import java.util.HashMap;

/**
 * The code pages of the partner systems: a code page number, or the ISO code of a logon language,
 * to its Java encoding, MIME name and character width.
 */
public class Codepage {

	/**
	 * One code page: its number, the Java encoding, the MIME charset and whether its characters
	 * take two bytes.
	 */
	public static class CPMap {
		public String codepage;
		public String encoding;
		public String mimeCharset;
		public boolean is2byte;

		CPMap(String codepage, String encoding, String mimeCharset, boolean is2byte) {
			this.codepage = codepage;
			this.encoding = encoding;
			this.mimeCharset = mimeCharset;
			this.is2byte = is2byte;
		}
	}

	private static final HashMap<String, CPMap> MAPS = new HashMap<String, CPMap>();

	private static void add(String codepage, String encoding, String mimeCharset, boolean is2byte, String... languages) {
		CPMap map = new CPMap(codepage, encoding, mimeCharset, is2byte);
		// Code page numbers and language codes share one key space; a later add with the same key
		// replaces the earlier map.
		MAPS.put(codepage, map);
		for (String language : languages)
			MAPS.put(language, map);
	}

	static {
		add("1100", "ISO-8859-1", "iso-8859-1", false,
			"EN", "DE", "FR", "ES", "IT", "PT", "NL", "DA", "SV", "FI", "NO", "IS", "CA");
		add("1160", "windows-1252", "windows-1252", false);
		add("1401", "ISO-8859-2", "iso-8859-2", false, "PL", "CS", "SK", "HU", "SL", "HR", "RO");
		add("1500", "ISO-8859-5", "iso-8859-5", false, "RU", "UK", "BG", "SR");
		add("1610", "ISO-8859-9", "iso-8859-9", false, "TR");
		add("1700", "ISO-8859-7", "iso-8859-7", false, "EL");
		add("1800", "ISO-8859-8", "iso-8859-8", false, "HE");
		add("4102", "UTF-16BE", "utf-16be", true);
		add("4103", "UTF-16LE", "utf-16le", true);
		add("4110", "UTF-8", "utf-8", false);
		add("8000", "Shift_JIS", "shift_jis", true, "JA");
		add("8300", "Big5", "big5", true, "ZF");
		add("8400", "GB2312", "gb2312", true, "ZH");
		add("8500", "EUC-KR", "euc-kr", true, "KO");
		add("8600", "TIS-620", "tis-620", false, "TH");
	}

	/**
	 * The map of a code page number or a two-letter logon language; null when unknown.
	 */
	public static CPMap getCPMap(String codepageOrLanguage) {
		if (codepageOrLanguage == null)
			return null;
		// Keys are stored in upper case and without spaces, so " de" finds code page 1100 as well
		// as "DE".
		return MAPS.get(codepageOrLanguage.trim().toUpperCase());
	}
}
