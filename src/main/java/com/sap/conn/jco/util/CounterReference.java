package com.sap.conn.jco.util;

/**
 * Holds an object together with the number of references handed out by {@link #get()} and not yet
 * given back by {@link #release()}.
 */
public class CounterReference<T> {

	private final T object;
	private int counter;

	public CounterReference(T object) {
		this.object = object;
	}

	/**
	 * Each call counts one more reference, whether or not a matching release follows.
	 */
	public synchronized T get() {
		counter++;
		return object;
	}

	/**
	 * Gives back one reference; the counter never drops below zero.
	 */
	public synchronized void release() {
		if (counter > 0)
			counter--;
	}
}
