package com.sap.conn.jco.util;

/**
 * An unsynchronized character buffer for building strings, which can be reset and reused.
 */
public final class FastStringBuffer {

	private char[] value;
	private int count;

	public FastStringBuffer() {
		this(16);
	}

	public FastStringBuffer(int capacity) {
		value = new char[capacity < 1 ? 1 : capacity];
	}

	/**
	 * The capacity at least doubles, so a long run of appends copies the content only a few times.
	 */
	private void ensureCapacity(int minCapacity) {
		if (minCapacity > value.length) {
			// Example: capacity 16, count 10, appending 20 chars needs 30, and 16 * 2 + 2 = 34 is
			// taken. A need above the doubled size is taken as is.
			int newCapacity = value.length * 2 + 2;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;
			char[] newValue = new char[newCapacity];
			System.arraycopy(value, 0, newValue, 0, count);
			value = newValue;
		}
	}

	public FastStringBuffer append(String str) {
		if (str == null)
			str = "null";
		int len = str.length();
		ensureCapacity(count + len);
		str.getChars(0, len, value, count);
		count += len;
		return this;
	}

	public FastStringBuffer append(char c) {
		ensureCapacity(count + 1);
		value[count++] = c;
		return this;
	}

	public FastStringBuffer append(int i) {
		return append(Integer.toString(i));
	}

	public FastStringBuffer append(long l) {
		return append(Long.toString(l));
	}

	/**
	 * Empties the buffer and keeps its capacity.
	 */
	public void reset() {
		count = 0;
	}

	public int length() {
		return count;
	}

	@Override
	public String toString() {
		// The string gets its own copy, so reset and later appends leave it unchanged.
		return new String(value, 0, count);
	}
}
