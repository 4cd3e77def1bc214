package com.sap.conn.rfc.engine;

/**
 * Byte helpers of the RFC protocol.
 */
public final class RfcUtilities {

	private RfcUtilities() {
	}

	/**
	 * The four bytes of an integer as it goes over the wire: most significant byte first.
	 */
	static byte[] intToBytes(int value) {
		// For example, 0x01020304 gives {1, 2, 3, 4}.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * Compares <code>length</code> bytes as unsigned values.
	 *
	 * @return 0 if equal, else the difference of the first pair of bytes that differ
	 */
	public static int memcmp(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		for (int i = 0; i < length; i++) {
			// The mask makes byte 0x80 count as 128, not -128, so it sorts after 0x7f.
			int diff = (a[aOffset + i] & 0xff) - (b[bOffset + i] & 0xff);
			if (diff != 0) return diff;
		}
		return 0;
	}
}
