/*
 * Tests Utf8ByteToCharConverter, whose calls take an inclusive end index. convertToInt returns a
 * code point and the number of bytes it used, convert fills a char array and returns the chars
 * written, and getRemainingByteCount tells how many input bytes were left over.
 */
package com.sap.conn.jco.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Utf8ByteToCharConverterTest {

	@Test
	public void multiByteAndIncompleteSequences() throws Exception {
		Utf8ByteToCharConverter conv = new Utf8ByteToCharConverter();
		byte[] buf = { 5, (byte)0xC3, (byte)0xA9, (byte)0xE2, (byte)0x82, (byte)0xAC, (byte)0xE2, (byte)0x82 };
		// From index 0, 5 takes one byte; from 1, C3 A9 gives 0xE9 in two; from 3, E2 82 AC gives
		// 0x20AC in three.
		assertArrayEquals(new int[] { 5, 1 }, conv.convertToInt(buf, 0, buf.length - 1));
		assertArrayEquals(new int[] { 0xE9, 2 }, conv.convertToInt(buf, 1, buf.length - 1));
		assertArrayEquals(new int[] { 0x20AC, 3 }, conv.convertToInt(buf, 3, buf.length - 1));
		// only 2 of 3 bytes are there: the caller keeps them for the next read
		assertArrayEquals(new int[] { -1, 0 }, conv.convertToInt(buf, 6, buf.length - 1));
		assertEquals(2, conv.getRemainingByteCount());
	}

	@Test
	public void textThatDoesNotFitLeavesTheBytesOfWholeCharacters() throws Exception {
		Utf8ByteToCharConverter conv = new Utf8ByteToCharConverter();
		byte[] src = "a\u00e9\uD83D\uDE00b".getBytes("UTF-8"); // 1 + 2 + 4 + 1 bytes
		char[] dst = new char[3];
		// the emoji needs two chars but only one is left
		assertEquals(2, conv.convert(src, 0, src.length - 1, dst, 0, dst.length - 1));
		assertEquals(5, conv.getRemainingByteCount());
		char[] all = new char[2 + conv.getRemainingByteCount()];
		System.arraycopy(dst, 0, all, 0, 2);
		// Restarting 5 bytes from the end converts the emoji and b into all[2] to all[4].
		int n = 2 + conv.convert(src, src.length - 5, src.length - 1, all, 2, all.length - 1);
		assertEquals("a\u00e9\uD83D\uDE00b", new String(all, 0, n));
		assertEquals(0, conv.getRemainingByteCount());

		// a stray continuation byte and a cut sequence become U+FFFD
		byte[] bad = { 'x', (byte)0x80, 'y', (byte)0xE2, (byte)0x82 };
		char[] out = new char[8];
		n = conv.convert(bad, 0, bad.length - 1, out, 0, out.length - 1);
		// The lone 0x80 and the cut E2 82 each give one U+FFFD.
		assertEquals("x\uFFFDy\uFFFD", new String(out, 0, n));
	}
}
