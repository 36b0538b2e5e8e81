/*
 * Relies on LinkedHashMap in access order, so a get moves its entry to the tail. The
 * removeEldestEntry hook, checked after each insertion, drops the head once there are more than 64
 * entries.
 */
package com.quaralix.linkshop.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map behind LRUCache: kept in access order, it drops the least recently used entry once it
 * holds more than MAX_ENTRIES. It is not synchronized itself; LRUCache synchronizes every call.
 */
public class LRUCacheImpl<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 3407419716543095212L;

	private static final int MAX_ENTRIES = 64;

	public LRUCacheImpl() {
		super(16, 0.75f, true);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > MAX_ENTRIES;
	}
}
