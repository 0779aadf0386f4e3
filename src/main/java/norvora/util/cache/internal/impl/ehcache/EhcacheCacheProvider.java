package norvora.util.cache.internal.impl.ehcache;

import norvora.util.cache.CacheGroup;
import norvora.util.cache.internal.impl.CacheProviderAbstract;

import java.io.InputStream;

/**
 * Ehcache cache provider implementation.
 */
public class EhcacheCacheProvider extends CacheProviderAbstract {

  @Override
  protected CacheGroup doCreateCacheGroup(final String aRegion, final InputStream aConfiguration) {

    // Each region gets its own Ehcache manager, built from the given configuration stream and
    // named after the region.
    final net.sf.ehcache.CacheManager ehCg = new net.sf.ehcache.CacheManager(aConfiguration);
    ehCg.setName(aRegion);

    return new EhcacheCacheGroup(ehCg);
  }

  @Override
  public void shutdown() {

    // one ehcache cache manager exists per cache group, so every cache
    // manager known to EhCache is shut down in turn
    while (!net.sf.ehcache.CacheManager.ALL_CACHE_MANAGERS.isEmpty()) {

      // Each shutdown removes the manager from ALL_CACHE_MANAGERS, so index 0 always holds the
      // next one. The loop ends once the list is empty.
      net.sf.ehcache.CacheManager.ALL_CACHE_MANAGERS.get(0).shutdown();
    }
  }
}
