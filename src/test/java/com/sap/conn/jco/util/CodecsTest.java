package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CodecsTest {

	@Test
	public void hexRoundTripWithHighBytes() {
		assertEquals("007F80FF", Codecs.Hex.encode(new byte[] { 0, 0x7F, (byte)0x80, (byte)0xFF }));
		assertEquals("E9", Codecs.Hex.encode((byte)'\u00e9'));
		// a byte above 0x7F comes back as its unsigned value, so the char survives the round trip
		assertEquals('\u00e9', (char)Codecs.Hex.decode('e', '9'));
		try {
			Codecs.Hex.decode('G', '0');
			fail();
		}
		catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void md5OfAText() {
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Codecs.MD5.getMD5HashAsString("abc"));
	}
}
