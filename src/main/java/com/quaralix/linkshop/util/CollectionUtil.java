/*
 * Static helpers that create generic collections without restating type arguments, and that test
 * emptiness without a separate null check.
 */
package com.quaralix.linkshop.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Factories for mutable collections, and an emptiness test that treats null as empty.
 */
public class CollectionUtil {

	public static <T> List<T> newArrayList() {
		return new ArrayList<T>();
	}

	public static <K, V> Map<K, V> newHashMap() {
		return new HashMap<K, V>();
	}

	/**
	 * True for null as well as for an empty collection.
	 */
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
