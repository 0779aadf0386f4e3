package norvora.util.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A base implementation of {@link CacheLoader} which provides the {@link
 * CacheLoader#dispose()} and {@link CacheLoader#init()} methods (as a no-op).
 *
 * @param <K> The type of the cache keys.
 * @param <V> The type of the values stored in the cache.
 */
public abstract class CacheLoaderAdapter<K, V>
  implements CacheLoader<K, V> {

  /**
   * Constructor.
   */
  protected CacheLoaderAdapter() {

  }

  /**
   * {@inheritDoc}
   */
  public void dispose() {

  }

  /**
   * {@inheritDoc}
   */
  public void init() {

  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("boxing")
  public Map<K, V> loadAll(Set<K> keys)
    throws Exception {

    if (keys == null) {
      return null;
    }

    Map<K, V> ret = new HashMap<K, V>();
    for (K key : keys) {
      V val = load(key);

      if (val != null) {
        ret.put(key, val);
      }
    }

    return ret.size() == 0 ? null : ret;
  }
}
