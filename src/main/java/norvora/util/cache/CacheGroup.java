package norvora.util.cache;

import java.util.Collection;
import java.util.Set;

/**
 * A named group of caches.
 */
public interface CacheGroup {

  /**
   * Returns the cache with the given name, creating it if needed.
   *
   * @param <K> The type of the cache keys.
   * @param <V> The type of the values stored in the cache.
   * @param cacheName The name of the cache.
   * @return The cache, or null if the group cannot provide it.
   */
  <K, V> Cache<K, V> getCache(String cacheName);

  /**
   * @return The names of the caches in this group.
   */
  Set<String> getCacheNames();

  /**
   * @return The caches in this group.
   */
  Collection<Cache> getCaches();

  /**
   * @return The name of this group.
   */
  String getName();

  /**
   * Shuts the caches of this group down.
   */
  void shutdown();
}
