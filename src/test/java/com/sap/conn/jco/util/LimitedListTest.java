package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LimitedListTest {

	@Test
	public void refusesAboveTheLimitAndPopsTheLast() {
		LimitedList<String> list = new LimitedList<String>(3);
		assertNull(list.push("a"));
		assertNull(list.push("b"));
		assertNull(list.push("c"));
		String extra = "d";
		// a full list gives the element back and keeps its content
		assertSame(extra, list.push(extra));
		assertEquals(3, list.size());

		LimitedList<String> copy = list.clone();
		assertEquals("c", list.pop());
		assertEquals("a", list.remove(0));
		assertEquals("b", list.get(0));
		assertEquals(3, copy.size());

		// a lower limit keeps the elements but refuses new ones until below it
		copy.setLimit(2);
		assertEquals("x", copy.push("x"));
		copy.pop();
		copy.pop();
		assertNull(copy.push("y"));
		assertEquals("y", copy.get(1));

		list.pop();
		assertNull(list.pop());
	}
}
