package com.sap.conn.jco.util;

/**
 * Decodes UTF-8 bytes into characters, and numbers that are written in the UTF-8 form of a code
 * point. Both methods tell through {@link #getRemainingByteCount()} how many bytes at the end of
 * the input they did not take.
 */
public class Utf8ByteToCharConverter {

	private int remainingBytes;

	/**
	 * Returns the number of bytes left over by the last call: for convertToInt the bytes of an
	 * incomplete number, for convert the bytes whose characters did not fit into the target.
	 */
	public int getRemainingByteCount() {
		return remainingBytes;
	}

	/**
	 * Length of the sequence that starts with the given byte, 0 for a byte that cannot start one.
	 */
	private static int sequenceLength(int b) {
		// Lead byte patterns: 0xxxxxxx gives 1, 110xxxxx 2, 1110xxxx 3, 11110xxx 4, plus the older
		// 5 and 6 byte forms; continuation bytes 10xxxxxx give 0.
		if (b < 0x80)
			return 1;
		if ((b & 0xE0) == 0xC0)
			return 2;
		if ((b & 0xF0) == 0xE0)
			return 3;
		if ((b & 0xF8) == 0xF0)
			return 4;
		if ((b & 0xFC) == 0xF8)
			return 5;
		if ((b & 0xFE) == 0xFC)
			return 6;
		return 0;
	}

	/**
	 * Reads one number from buffer[offset..lastIndex] (lastIndex included).
	 * @return the number and the count of bytes it takes; {-1, 0} when the bytes up to lastIndex
	 *         do not hold the whole number, and the remaining byte count is then the count of
	 *         bytes from offset to lastIndex
	 * @throws IllegalArgumentException for bytes that are no UTF-8 sequence
	 */
	public int[] convertToInt(byte[] buffer, int offset, int lastIndex) {
		remainingBytes = 0;
		// An empty range is treated like an incomplete number, with no remaining bytes.
		if (offset > lastIndex)
			return new int[] { -1, 0 };
		int b = buffer[offset] & 0xFF;
		int n = sequenceLength(b);
		if (n == 0)
			throw new IllegalArgumentException("Invalid UTF-8 start byte 0x" + Codecs.Hex.encode((byte)b) + " at " + offset);
		// Example: offset 10, lastIndex 11 and lead byte 0xE2 needing 3 bytes leave 2 remaining
		// bytes.
		if (offset + n - 1 > lastIndex) {
			remainingBytes = lastIndex - offset + 1;
			return new int[] { -1, 0 };
		}
		// 0x7F >> n keeps the payload bits of the lead byte: n = 2 gives 0x1F, so C3 A9 becomes
		// (0x03 << 6) | 0x29 = 0xE9.
		int value = n == 1 ? b : b & (0x7F >> n);
		for (int i = 1; i < n; i++) {
			int c = buffer[offset + i] & 0xFF;
			if ((c & 0xC0) != 0x80)
				throw new IllegalArgumentException("Invalid UTF-8 continuation byte 0x" + Codecs.Hex.encode((byte)c) + " at " + (offset + i));
			value = (value << 6) | (c & 0x3F);
		}
		return new int[] { value, n };
	}

	/**
	 * Decodes src[srcStart..srcEnd] into dst[dstStart..dstEnd] (both ends included). A byte
	 * sequence that is not valid UTF-8 becomes U+FFFD. Decoding stops before a character that does
	 * not fit into dst, and the bytes not decoded are the remaining byte count.
	 * @return the number of characters written
	 */
	public int convert(byte[] src, int srcStart, int srcEnd, char[] dst, int dstStart, int dstEnd) {
		int i = srcStart;
		int o = dstStart;
		while (i <= srcEnd) {
			int b = src[i] & 0xFF;
			int n = sequenceLength(b);
			int used = 1;
			int cp;
			if (n == 1) {
				cp = b;
			}
			else if (n == 0 || n > 4) {
				// Five and six byte forms are not decoded here. Only the lead byte is replaced,
				// and each following continuation byte then becomes a U+FFFD of its own.
				cp = 0xFFFD;
			}
			else {
				cp = b & (0x7F >> n);
				// Stops at the first byte that is no continuation byte, which is then decoded on
				// its own. The loop also stops at srcEnd, so a sequence cut off there becomes
				// U+FFFD instead of remaining bytes.
				while (used < n && i + used <= srcEnd && (src[i + used] & 0xC0) == 0x80) {
					cp = (cp << 6) | (src[i + used] & 0x3F);
					used++;
				}
				// incomplete, overlong or out of range sequences and surrogates are not characters
				if (used < n || cp < (n == 2 ? 0x80 : n == 3 ? 0x800 : 0x10000) || cp > 0x10FFFF
						|| (cp >= 0xD800 && cp <= 0xDFFF))
					cp = 0xFFFD;
			}
			// Code points from U+10000 need a surrogate pair, so they need two free places in dst.
			int needed = cp >= 0x10000 ? 2 : 1;
			if (o + needed - 1 > dstEnd) {
				// Counted from the character that did not fit, so the caller can resume there.
				remainingBytes = srcEnd - i + 1;
				return o - dstStart;
			}
			if (needed == 2) {
				dst[o++] = Character.highSurrogate(cp);
				dst[o++] = Character.lowSurrogate(cp);
			}
			else {
				dst[o++] = (char)cp;
			}
			i += used;
		}
		remainingBytes = 0;
		return o - dstStart;
	}
}
