/*
 * Provides a key-to-value cache that does not keep its values alive: entries hold weak references
 * and are dropped only when get finds that the value is gone.
 */
package com.bellenor.liban.base;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CustomCollections {

	/**
	 * Map whose values are weakly referenced. Not synchronized.
	 */
	public static class CacheWeakRef<K, V> {
		private final HashMap<K, WeakReference<V>> map = new HashMap<>();

		/**
		 * Null when absent or already collected (the entry is then dropped).
		 */
		public V get(K key) {
			final WeakReference<V> ref = map.get(key);
			if (ref == null) return null;
			final V value = ref.get();
			// Pruning happens only here, so entries with collected values that are never looked up
			// stay in the map.
			if (value == null) map.remove(key);
			return value;
		}

		/**
		 * Returns the previous value, if still alive.
		 */
		public V put(K key, V value) {
			final WeakReference<V> old = map.put(key, new WeakReference<V>(value));
			// null both when there was no entry and when the old value was already collected.
			return old != null ? old.get() : null;
		}
	}
}
