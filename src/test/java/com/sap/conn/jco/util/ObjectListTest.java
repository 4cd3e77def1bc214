/*
 * Tests ObjectList growing from capacity 1 in steps of 1, removing an element from the middle, use
 * as a stack, a clone that keeps its own elements, and index checks against the size rather than
 * the capacity.
 */
package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ObjectListTest {

	@Test
	public void growsRemovesFromTheMiddleAndWorksAsAStack() {
		ObjectList<String> list = new ObjectList<String>(1, 1);
		for (int i = 0; i < 5; i++)
			list.add("e" + i);
		// Removing e1 shifts the later elements down, so index 1 then holds e2.
		list.remove(list.get(1));
		assertEquals(4, list.size());
		assertEquals("e2", list.get(1));
		assertEquals("e4", list.last());

		ObjectList<String> copy = list.clone();
		assertEquals("e4", list.pop());
		list.push("p");
		assertEquals("p", list.last());
		// the copy keeps its own elements
		assertEquals(4, copy.size());
		assertEquals("e4", copy.last());

		while (list.size() > 0)
			list.pop();
		// pop and last on an empty list give null rather than throwing.
		assertNull(list.pop());
		assertNull(list.last());
	}

	@Test(expected = IndexOutOfBoundsException.class)
	public void anIndexBeyondTheSizeFailsEvenWithRoomLeft() {
		ObjectList<String> list = new ObjectList<String>(16);
		list.add("a");
		// Index 1 lies within the capacity of 16 but beyond the size of 1.
		list.get(1);
	}
}
