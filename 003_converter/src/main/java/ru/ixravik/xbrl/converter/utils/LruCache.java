/*
 * Fixed-size map that drops the least recently accessed entry once a put pushes size past
 * capacity.
 */
package ru.ixravik.xbrl.converter.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> extends LinkedHashMap<K, V> {
	
	private final int MAX_CAPACITY;

	public LruCache(int cacheSize) {
		super(cacheSize, 0.75f, true);
		MAX_CAPACITY = cacheSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > MAX_CAPACITY;
	}
	
}
