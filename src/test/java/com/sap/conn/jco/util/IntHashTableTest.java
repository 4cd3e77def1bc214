/*
 * Tests IntHashTable with keys that share a bucket, a negative key and Integer.MIN_VALUE, then 40
 * more entries so the table must grow, followed by removal from within a shared chain.
 */
package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntHashTableTest {

	@Test
	public void collidingKeysAreStoredAndRemovedSeparately() {
		IntHashTable table = new IntHashTable(7, 1);
		// 3, 10, 17 and -4 fall into the same bucket of 7; 40 entries make the table grow
		int[] keys = { 3, 10, 17, -4, Integer.MIN_VALUE };
		for (int k : keys)
			table.put(k, "v" + k);
		for (int i = 100; i < 140; i++)
			table.put(i, Integer.valueOf(i));
		// Storing an existing key replaces its value, so get(10) gives "new".
		table.put(10, "new");

		assertEquals("v3", table.get(3));
		assertEquals("new", table.get(10));
		assertEquals("v-4", table.get(-4));
		assertEquals("v" + Integer.MIN_VALUE, table.get(Integer.MIN_VALUE));
		assertEquals(Integer.valueOf(139), table.get(139));

		table.remove(10);
		table.remove(3);
		// 99 was never stored; removing it must leave the other entries in place.
		table.remove(99);
		assertNull(table.get(10));
		assertNull(table.get(3));
		// 17 and -4 shared a chain with the removed 10 and 3 and must still be found.
		assertEquals("v17", table.get(17));
		assertEquals("v-4", table.get(-4));
	}
}
