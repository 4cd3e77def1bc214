package com.sap.conn.jco.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Shared storage kept in the memory of this virtual machine. The stored objects themselves are
 * shared, so a mutable value is the stored object.
 */
public class DefaultSharedStorage<K, V> implements SharedStorage<K, V> {

	private final String name;
	private final HashMap<K, V> map = new HashMap<K, V>();

	public DefaultSharedStorage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	/**
	 * Same object as get here: values live in this process, so a change to it is seen by all users
	 * even before store.
	 */
	public synchronized V getMutableValue(K key) {
		return map.get(key);
	}

	public synchronized V store(K key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(K key) {
		return map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized Collection<K> getAllKeys() {
		// The copy is taken under the lock, so callers can iterate it while others change the
		// storage.
		return new ArrayList<K>(map.keySet());
	}
}
