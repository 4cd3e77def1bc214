package com.sap.conn.jco.util;

import java.util.Collection;

/**
 * A named key/value storage that several users share.
 */
public interface SharedStorage<K, V> {

	String getName();

	/**
	 * Returns the value for reading only.
	 */
	V get(K key);

	/**
	 * Returns the value to be changed; a changed value is written back with {@link #store}.
	 */
	V getMutableValue(K key);

	/**
	 * Returns the value stored before under the key, or null.
	 */
	V store(K key, V value);

	V remove(K key);

	void clear();

	int size();

	/**
	 * Returns a copy of the keys, which stays valid while the storage changes.
	 */
	Collection<K> getAllKeys();
}
