/*
 * Checks that store returns the value it replaced, that getAllKeys gives a collection which does
 * not change when keys are stored while walking it, and that remove returns the removed value.
 */
package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collection;

import org.junit.Test;

public class DefaultSharedStorageTest {

	@Test
	public void storeReturnsThePreviousValueAndTheKeysAreACopy() {
		SharedStorage<String, String> storage = new DefaultSharedStorage<String, String>("s");
		assertNull(storage.store("F1", "a"));
		assertEquals("a", storage.store("F1", "b"));
		storage.store("F2", "c");
		Collection<String> keys = storage.getAllKeys();
		// storing while walking the keys is allowed, as MetaDataStorage does it
		for (String key : keys)
			storage.store(key + "_new", "d");
		// The walked collection still holds only F1 and F2, while storage holds F1, F2, F1_new and
		// F2_new.
		assertEquals(2, keys.size());
		assertEquals(4, storage.size());
		assertEquals("b", storage.remove("F1"));
		assertNull(storage.get("F1"));
	}
}
