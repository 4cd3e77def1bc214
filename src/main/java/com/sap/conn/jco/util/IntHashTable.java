package com.sap.conn.jco.util;

/**
 * A hash table with int keys, chaining the entries of one bucket. The table grows when it holds
 * more than loadFactor entries per bucket on average.
 */
public class IntHashTable {

	private static final class Entry {
		final int key;
		Object value;
		Entry next;

		Entry(int key, Object value, Entry next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}
	}

	/**
	 * Not synchronized; concurrent use needs outside locking.
	 */
	private Entry[] table;
	private int count;
	private final int loadFactor;

	public IntHashTable(int initialCapacity, int loadFactor) {
		table = new Entry[initialCapacity < 1 ? 1 : initialCapacity];
		this.loadFactor = loadFactor < 1 ? 1 : loadFactor;
	}

	private static int index(int key, int length) {
		// Clearing the sign bit keeps the index non-negative: key -1 with length 11 gives
		// 2147483647 % 11 = 1.
		return (key & 0x7FFFFFFF) % length;
	}

	/**
	 * Returns the value for the key, or null.
	 */
	public Object get(int key) {
		for (Entry e = table[index(key, table.length)]; e != null; e = e.next) {
			if (e.key == key)
				return e.value;
		}
		return null;
	}

	/**
	 * Stores the value under the key, replacing a value stored before.
	 */
	public void put(int key, Object value) {
		int i = index(key, table.length);
		// An existing key is replaced in place, so it neither counts nor triggers growth.
		for (Entry e = table[i]; e != null; e = e.next) {
			if (e.key == key) {
				e.value = value;
				return;
			}
		}
		// Example: length 11 and loadFactor 2 grow once 22 entries are held, to length 23; the
		// index is then recomputed for the new table.
		if (count >= table.length * loadFactor) {
			rehash();
			i = index(key, table.length);
		}
		table[i] = new Entry(key, value, table[i]);
		count++;
	}

	public void remove(int key) {
		int i = index(key, table.length);
		Entry prev = null;
		for (Entry e = table[i]; e != null; prev = e, e = e.next) {
			if (e.key == key) {
				if (prev == null)
					table[i] = e.next;
				else
					prev.next = e.next;
				count--;
				return;
			}
		}
	}

	private void rehash() {
		Entry[] oldTable = table;
		Entry[] newTable = new Entry[oldTable.length * 2 + 1];
		for (int i = 0; i < oldTable.length; i++) {
			Entry e = oldTable[i];
			// Entries are moved, not copied; chain order may change, which lookups do not depend
			// on.
			while (e != null) {
				Entry next = e.next;
				int j = index(e.key, newTable.length);
				e.next = newTable[j];
				newTable[j] = e;
				e = next;
			}
		}
		table = newTable;
	}
}
