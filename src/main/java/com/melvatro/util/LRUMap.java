package com.melvatro.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * HashMap holding at most a maximum number of entries: putting a new key into a full map removes
 * the least recently used entry, the one whose key was longest ago put or got.
 * processRemovedLRU is told of every entry removed that way.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class LRUMap extends HashMap {
	private int maximumSize;
	// keys from the least to the most recently used
	private final LinkedHashSet<Object> usage = new LinkedHashSet<Object>();

	public LRUMap(int maximumSize) {
		this.maximumSize = maximumSize;
	}

	/**
	 * Removes least recently used entries until the map fits the new size.
	 */
	public void setMaximumSize(int maximumSize) {
		this.maximumSize = maximumSize;
		trim();
	}

	@Override
	public Object get(Object key) {
		if (containsKey(key)) {
			touch(key);
		}
		return super.get(key);
	}

	@Override
	public Object put(Object key, Object value) {
		Object previous = super.put(key, value);
		touch(key);
		trim();
		return previous;
	}

	@Override
	public void putAll(Map m) {
		for (Object o : m.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public Object remove(Object key) {
		usage.remove(key);
		return super.remove(key);
	}

	@Override
	public void clear() {
		usage.clear();
		super.clear();
	}

	/**
	 * Removes the least recently used entry and passes it to processRemovedLRU.
	 */
	public void removeLRU() {
		Iterator<Object> it = usage.iterator();
		while (it.hasNext()) {
			Object key = it.next();
			it.remove();
			if (containsKey(key)) {
				Object value = super.remove(key);
				processRemovedLRU(key, value);
				return;
			}
		}
	}

	/**
	 * Called with each entry removeLRU takes out of the map.
	 */
	protected void processRemovedLRU(Object key, Object value) {
	}

	// the most recently used entry always stays
	private void trim() {
		while (size() > Math.max(maximumSize, 1) && !usage.isEmpty()) {
			removeLRU();
		}
	}

	private void touch(Object key) {
		usage.remove(key);
		usage.add(key);
	}
}
