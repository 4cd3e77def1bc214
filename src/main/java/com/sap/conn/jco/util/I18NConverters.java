/*
 * Both factories turn the code page into an encoding name through one lookup in Codepage.getCPMap,
 * then build the converter from that name.
 */
package com.sap.conn.jco.util;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.i18n.cp.ConvertCToX;
import com.sap.i18n.cp.ConvertXToC;

/**
 * Creates the character converters of a code page number.
 */
public class I18NConverters {

	public static ConvertXToC getConvertXToC(String codepage) {
		return new ConvertXToC(encoding(codepage));
	}

	public static ConvertCToX getConvertCToX(String codepage) {
		return new ConvertCToX(encoding(codepage));
	}

	private static String encoding(String codepage) {
		Codepage.CPMap map = Codepage.getCPMap(codepage);
		// A code page without a map entry fails here with error 131, before map.encoding is read.
		if (map == null)
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Unsupported codepage " + codepage);
		return map.encoding;
	}
}
