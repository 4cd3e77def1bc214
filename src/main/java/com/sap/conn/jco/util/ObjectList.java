package com.sap.conn.jco.util;

/**
 * An unsynchronized growing list of objects, also used as a stack (push, pop, last).
 */
public class ObjectList<T> implements Cloneable {

	private Object[] elements;
	private int count;
	/** number of slots added when the list is full, 0 doubles the size */
	private int increment;

	public ObjectList() {
		this(10, 0);
	}

	public ObjectList(int initialCapacity) {
		this(initialCapacity, 0);
	}

	public ObjectList(int initialCapacity, int increment) {
		// At least one slot, so doubling a full list always adds room.
		elements = new Object[initialCapacity < 1 ? 1 : initialCapacity];
		// A negative increment means doubling, like 0.
		this.increment = increment < 0 ? 0 : increment;
	}

	public int size() {
		return count;
	}

	public void add(T element) {
		if (count == elements.length) {
			// Example with 10 slots: increment 0 grows to 20, increment 5 to 15.
			Object[] newElements = new Object[elements.length + (increment > 0 ? increment : elements.length)];
			System.arraycopy(elements, 0, newElements, 0, count);
			elements = newElements;
		}
		elements[count++] = element;
	}

	/**
	 * Removes the given object (the same instance, not an equal one) at its first place; later
	 * elements move up one place.
	 */
	public void remove(T element) {
		for (int i = 0; i < count; i++) {
			// Identity, not equals; only the first occurrence goes, and a missing element leaves
			// the list unchanged.
			if (elements[i] == element) {
				System.arraycopy(elements, i + 1, elements, i, count - i - 1);
				elements[--count] = null;
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	public T get(int index) {
		if (index < 0 || index >= count)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
		return (T)elements[index];
	}

	/**
	 * Returns the last element, or null for an empty list.
	 */
	@SuppressWarnings("unchecked")
	public T last() {
		// Looks at the top without removing it, unlike pop.
		return count == 0 ? null : (T)elements[count - 1];
	}

	/**
	 * Removes and returns the last element, or returns null for an empty list.
	 */
	@SuppressWarnings("unchecked")
	public T pop() {
		if (count == 0)
			return null;
		T element = (T)elements[--count];
		// Cleared so the list keeps no reference to the popped element.
		elements[count] = null;
		return element;
	}

	public void push(T element) {
		add(element);
	}

	/**
	 * Returns a copy of the list; the elements themselves are shared.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ObjectList<T> clone() {
		try {
			ObjectList<T> copy = (ObjectList<T>)super.clone();
			// Own array for the copy, so adds and removes on one list do not show in the other.
			copy.elements = elements.clone();
			return copy;
		}
		catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}
}
