package norvora.util.cache;

import java.util.Map;
import java.util.Set;

/**
 * Loads the values that a cache misses.
 *
 * @param <K> The type of the cache keys.
 * @param <V> The type of the values stored in the cache.
 */
public interface CacheLoader<K, V> {

  /**
   * @param key The key.
   * @return The value for the key, or null.
   * @throws Exception The load failed.
   */
  V load(K key) throws Exception;

  /**
   * @param keys The keys, or null for all values the loader has.
   * @return The values found, by key, or null.
   * @throws Exception The load failed.
   */
  Map<K, V> loadAll(Set<K> keys) throws Exception;

  /**
   * Called when the loader is taken into use.
   */
  void init();

  /**
   * Called when the loader is released.
   */
  void dispose();
}
