package com.sap.conn.jco.util;

/**
 * A list that holds at most a limit of elements. Elements are pushed to and popped from the end,
 * so index 0 holds the element that has been in the list longest.
 */
public class LimitedList<T> implements Cloneable {

	private Object[] elements;
	private int count;
	private int limit;

	public LimitedList(int limit) {
		this.limit = limit;
		// At most 16 slots up front, so a large limit costs nothing until used. A limit below 1
		// still gets one slot, but push then refuses every element.
		elements = new Object[limit < 1 ? 1 : Math.min(limit, 16)];
	}

	public int size() {
		return count;
	}

	public boolean isEmpty() {
		return count == 0;
	}

	@SuppressWarnings("unchecked")
	public T get(int index) {
		if (index < 0 || index >= count)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
		return (T)elements[index];
	}

	/**
	 * Removes and returns the last element, or returns null for an empty list.
	 */
	@SuppressWarnings("unchecked")
	public T pop() {
		if (count == 0)
			return null;
		// The slot is cleared so the list holds no reference to a popped element.
		T element = (T)elements[--count];
		elements[count] = null;
		return element;
	}

	/**
	 * Adds the element at the end and returns null. When the list already holds its limit of
	 * elements, nothing is added and the given element is returned.
	 */
	public T push(T element) {
		// The refused element is returned so the caller can tell it was not added.
		if (count >= limit)
			return element;
		if (count == elements.length) {
			// Growth doubles but never passes the limit: with limit 20, 16 slots grow to 20.
			Object[] newElements = new Object[Math.min(limit, elements.length * 2)];
			System.arraycopy(elements, 0, newElements, 0, count);
			elements = newElements;
		}
		elements[count++] = element;
		return null;
	}

	/**
	 * Removes and returns the element at the index; later elements move up one place.
	 */
	public T remove(int index) {
		T element = get(index);
		System.arraycopy(elements, index + 1, elements, index, count - index - 1);
		// The freed last slot is cleared after the later elements moved up.
		elements[--count] = null;
		return element;
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * A smaller limit than the current size keeps the elements; push refuses until the size is
	 * below the limit again.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Returns a copy of the list; the elements themselves are shared.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public LimitedList<T> clone() {
		try {
			LimitedList<T> copy = (LimitedList<T>)super.clone();
			// The array is copied, so push and pop on the copy leave the original alone; count and
			// limit come from super.clone.
			copy.elements = elements.clone();
			return copy;
		}
		catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}
}
