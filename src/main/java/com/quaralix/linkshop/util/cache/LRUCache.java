package com.quaralix.linkshop.util.cache;

import java.lang.ref.SoftReference;

/**
 * <p>Simple LRU cache. The <code>LRU</code>
 * cache is thread synchronized. The cache holds <code>SoftReference</code>s to avoid hard references
 * preventing object gc.</p>
 */
public class LRUCache<K, V> {
 
  private LRUCacheImpl<K, SoftReference<V>> holder;
  
  public LRUCache() {
    holder = new LRUCacheImpl<K, SoftReference<V>>();
  }
   
  /**
   * put an entry into cache
   * @param key
   * @param value
   */
  public synchronized void put(K key, V value) {
    holder.put(key, new SoftReference<V>(value));
  }
  
  /**
   * fetch an entry from cache
   * @param key
   * @return
   */
  public synchronized V get(K key) {
    SoftReference<V> v = holder.get(key);
    // Returns null both for an absent key and for a value the garbage collector has already
    // cleared; this method leaves such a cleared entry in the holder.
    return ((v == null) ? null : v.get());
  }
  
  /**
   * removal an entry from cache
   * @param key
   */
  public synchronized void remove(K key) {
    holder.remove(key);
  }

}
