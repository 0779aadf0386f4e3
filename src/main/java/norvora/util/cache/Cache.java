package norvora.util.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A cache of values by key, obtained from a {@link CacheGroup}.
 *
 * @param <K> The type of the cache keys.
 * @param <V> The type of the values stored in the cache.
 */
public interface Cache<K, V> {

  /**
   * Adds a listener that hears of puts, updates, removals, evictions and
   * clears.
   *
   * @param listener The listener.
   */
  void addListener(CacheListener<K> listener);

  /**
   * Removes a listener added before.
   *
   * @param listener The listener.
   */
  void removeListener(CacheListener<K> listener);

  /**
   * Removes all entries.
   */
  void clear();

  /**
   * @param key The key.
   * @return Whether the cache holds an entry for the key.
   */
  boolean containsKey(K key);

  /**
   * @param value The value.
   * @return Whether the cache holds the value.
   */
  boolean containsValue(V value);

  /**
   * Returns the value for the key, loading it through the registered loaders
   * on a miss.
   *
   * @param key The key.
   * @return The value, or null.
   */
  V get(K key);

  /**
   * Returns the values for the keys, loading the misses through the loaders.
   *
   * @param keys The keys.
   * @return The values found, by key.
   */
  Map<K, V> getAll(Set<K> keys);

  /**
   * Loads the value for the key through the loaders, if it is not cached.
   *
   * @param key The key.
   */
  void load(K key);

  /**
   * Loads the values for the keys through the loaders; null loads all that
   * the loaders have.
   *
   * @param keys The keys, or null.
   */
  void loadAll(Set<K> keys);

  /**
   * Returns the cached value without loading it or counting statistics.
   *
   * @param key The key.
   * @return The value, or null.
   */
  V peek(K key);

  /**
   * Puts a value into the cache.
   *
   * @param key The key.
   * @param value The value.
   */
  void put(K key, V value);

  /**
   * Removes the entry for the key.
   *
   * @param key The key.
   * @return The removed value, or null.
   */
  V remove(K key);

  /**
   * Registers a loader that fills misses.
   *
   * @param loader The loader.
   */
  void registerCacheLoader(CacheLoader<K, V> loader);

  /**
   * Unregisters a loader.
   *
   * @param loader The loader.
   */
  void unregisterCacheLoader(CacheLoader<K, V> loader);

  /**
   * @param accuracy The requested accuracy.
   * @return The statistics of this cache.
   */
  CacheStatistics getStatistics(CacheStatistics.Accuracy accuracy);

  /**
   * Resets the statistics of this cache.
   */
  void resetStatistics();

  /**
   * @return The name of this cache.
   */
  String getName();

  /**
   * @return An iterator over the keys of this cache.
   */
  Iterator<K> getKeyIterator();

  /**
   * Returns the entry for the key without loading it.
   *
   * @param key The key.
   * @return The entry, or null.
   */
  CacheEntry<V> getEntry(K key);

  /**
   * Registers an approver that may veto evictions.
   *
   * @param cea The approver.
   */
  void registerEvictionApprover(CacheEvictionApprover<K, V> cea);

  /**
   * Unregisters an eviction approver.
   *
   * @param cea The approver.
   */
  void unregisterEvictionApprover(CacheEvictionApprover<K, V> cea);
}
