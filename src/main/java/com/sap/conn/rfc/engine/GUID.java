package com.sap.conn.rfc.engine;

/**
 * Text form of the 16-byte unique ids of the RFC protocol (connection UUIDs).
 */
public final class GUID {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private GUID() {
	}

	/**
	 * @return the bytes as upper-case hex digits, two per byte, or null for null
	 */
	public static String toString(byte[] guid) {
		if (guid == null) return null;
		char[] text = new char[guid.length * 2];
		for (int i = 0; i < guid.length; i++) {
			// The mask after the shift drops the sign extension of negative bytes: byte -1 shifted
			// gives -1, and masked gives 15, so the byte prints as "FF".
			text[2 * i] = HEX[(guid[i] >> 4) & 0x0f];
			text[2 * i + 1] = HEX[guid[i] & 0x0f];
		}
		return new String(text);
	}
}
