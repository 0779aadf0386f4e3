package norvora.util.cache.internal.impl;

import norvora.util.cache.Cache;

/**
 * <p>
 * This implementation of the {@link AbstractThreadLocalCacheGroup} is responsible for
 * creating thread local caches.  Cache instances are accessible only on the thread for which
 * the cache instance was created.  
 * <p>
 * Implementations wishing to be aware of when cache operations occur can subclass this
 * class and override the {@link AbstractThreadLocalCacheGroup} methods.
 */
public class ThreadLocalCacheGroup extends AbstractThreadLocalCacheGroup {
  
  /** The name of this cache group */
  public static final String CACHE_GROUP_NAME = "thread-group";
  
  /**
   * Creates a thread-local cache group named <code>thread-group</code>.
   */
  public ThreadLocalCacheGroup() {
    // Every instance registers under the same group name, so the name cannot tell two instances
    // apart.
    super(CACHE_GROUP_NAME);
  }

  @Override
  protected <K, V> Cache<K, V> createCache(String cacheName) {
    // The current thread's name is captured at creation, which binds the cache to the thread that
    // first asked for it.
    return new ThreadLocalCache<K,V>(this, cacheName, Thread.currentThread().getName());
  }

}
