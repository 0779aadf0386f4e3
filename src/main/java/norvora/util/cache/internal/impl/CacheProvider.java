package norvora.util.cache.internal.impl;

import norvora.util.cache.CacheGroupFactory;

/**
 * Cache provider interface.
 *
 */
public interface CacheProvider extends CacheGroupFactory {

  /**
   * Shuts down this provider.
   */
  public void shutdown();

}
