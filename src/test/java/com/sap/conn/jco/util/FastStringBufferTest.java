/*
 * Checks that a FastStringBuffer of capacity 2 grows to the 16 chars of "handle 42 -7null", writes
 * numbers in decimal and null as "null", and starts empty again after reset.
 */
package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FastStringBufferTest {

	@Test
	public void growsBeyondItsCapacityAndIsReusedAfterReset() {
		FastStringBuffer buf = new FastStringBuffer(2);
		buf.append("handle ").append(42).append(' ').append(-7L).append((String)null);
		assertEquals("handle 42 -7null", buf.toString());
		buf.reset();
		buf.append('x');
		assertEquals("x", buf.toString());
	}
}
