package norvora.util.cache;

/**
 * Hears of changes to a cache.
 *
 * @param <K> The type of the cache keys.
 */
public interface CacheListener<K> {

  /**
   * @param key The key of a new entry.
   */
  void onPut(K key);

  /**
   * @param key The key of an updated entry.
   */
  void onUpdate(K key);

  /**
   * @param key The key of a removed entry.
   */
  void onRemove(K key);

  /**
   * @param key The key of an evicted entry.
   */
  void onEvict(K key);

  /**
   * The cache was cleared.
   */
  void onClear();
}
