package com.sap.conn.jco.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodings of binary data as text.
 */
public final class Codecs {

	private Codecs() {
	}

	/**
	 * Two upper case hexadecimal digits per byte.
	 */
	public static final class Hex {

		private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

		private Hex() {
		}

		public static String encode(byte[] data) {
			char[] chars = new char[data.length * 2];
			for (int i = 0; i < data.length; i++) {
				// The shift keeps the sign of the byte, so the mask is needed: (byte) 0xA5 >> 4 is
				// -6, masked 10, giving 'A'.
				chars[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
				chars[2 * i + 1] = DIGITS[data[i] & 0x0F];
			}
			return new String(chars);
		}

		public static String encode(byte b) {
			return new String(new char[] { DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F] });
		}

		/**
		 * Returns the byte value 0..255 of two hexadecimal digits (either case).
		 * @throws IllegalArgumentException for a character that is not a hexadecimal digit
		 */
		public static int decode(char high, char low) {
			// For 'f' and 'F' this is 15 << 4 | 15 = 255.
			return (digit(high) << 4) | digit(low);
		}

		private static int digit(char c) {
			int d = Character.digit(c, 16);
			if (d < 0)
				throw new IllegalArgumentException("Not a hexadecimal digit: '" + c + "'");
			return d;
		}
	}

	public static final class MD5 {

		private MD5() {
		}

		/**
		 * Returns the MD5 hash of the UTF-8 bytes of the text as 32 hexadecimal digits.
		 */
		public static String getMD5HashAsString(String text) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				return Hex.encode(md.digest(text.getBytes("UTF-8")));
			}
			catch (NoSuchAlgorithmException ex) {
				// Every Java platform must offer MD5 and UTF-8, so neither exception is expected.
				throw new IllegalStateException(ex.toString(), ex);
			}
			catch (UnsupportedEncodingException ex) {
				throw new IllegalStateException(ex.toString(), ex);
			}
		}
	}
}
