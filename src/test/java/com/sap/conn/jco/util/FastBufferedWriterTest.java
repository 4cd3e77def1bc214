/*
 * Checks that a FastBufferedWriter with a 4-char buffer passes strings, a single char and an
 * array, some longer than the buffer, to the stream in order once closed.
 */
package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

import org.junit.Test;

public class FastBufferedWriterTest {

	@Test
	public void textLongerThanTheBufferArrivesWholeOnClose() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FastBufferedWriter w = new FastBufferedWriter(new OutputStreamWriter(bytes, "UTF-8"), 4);
		w.write("<a>");
		w.write('\u00e9');
		w.write("0123456789".toCharArray());
		w.write("</a>");
		w.close();
		assertEquals("<a>\u00e90123456789</a>", bytes.toString("UTF-8"));
		// A second close must not throw.
		w.close();
	}
}
