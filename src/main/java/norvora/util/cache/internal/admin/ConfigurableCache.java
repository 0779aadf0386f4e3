package norvora.util.cache.internal.admin;

import norvora.util.cache.Cache;

/**
 * This interface should be implemented by {@link Cache} classes that allow for
 * programmatic and documented configuration of their behaviour.
 * 
 * 
 * @param K
 *          The type of the key.
 * @param V
 *          The type of the value.
 */
public interface ConfigurableCache<K, V> extends Cache<K, V> {

  /**
   * Sets the configuration for this cache. The configurable attributes are
   * specified in {@link CacheConfiguration}.
   * 
   * @param conf
   *          The configuration object.
   */
  public void configure(CacheConfiguration conf);

  /**
   * Retrieves the current configuration of the cache.
   * 
   * @return The configuration object representing the current state of cache
   *         configuration.
   */
  public CacheConfiguration getConfiguration();

}
