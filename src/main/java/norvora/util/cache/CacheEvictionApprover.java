package norvora.util.cache;

/**
 * Approves or vetoes the eviction of a cache entry.
 *
 * @param <K> The type of the cache keys.
 * @param <V> The type of the values stored in the cache.
 */
public interface CacheEvictionApprover<K, V> {

  /**
   * @param key The key of the entry to evict.
   * @param entry The entry to evict.
   * @return true to let the entry be evicted, false to keep it.
   */
  boolean approveEviction(K key, CacheEntry<V> entry);
}
