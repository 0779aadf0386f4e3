package norvora.util.cache.internal.impl.ehcache;

import norvora.util.cache.Cache;
import norvora.util.cache.CacheGroup;
import norvora.util.cache.internal.admin.CacheConfigurationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;

/**
 * <p>
 * 
 * This is an implementation of {@link CacheGroup} that wraps an Ehcache
 * {@link CacheManager}.
 *
 */
public final class EhcacheCacheGroup implements CacheGroup {
  /**
   * The Ehcache cache manager that this class adapts to {@link CacheGroup}
   */
  private CacheManager adaptedCacheGroup;
  
  /**
   * The cached {@link EhcacheCache} items in this group.
   */
  private Map<String,EhcacheCache> caches;
  
  /**
   * Constructor for an Ehcache cache group.
   * 
   * @param cm
   *          The Ehcache cache manager
   */
  EhcacheCacheGroup(CacheManager cm) {
    adaptedCacheGroup = cm;
    // A concurrent map lets getCacheNames and getCaches read without taking the group lock.
    caches = new ConcurrentHashMap<String, EhcacheCache>();
    
  }
  
  @SuppressWarnings("unchecked")
  public synchronized <K, V> Cache<K, V> getCache(String cacheName) {
    EhcacheCache<K,V> cache = caches.get(cacheName);
    if (cache == null) {
      // only need to create if it doesn't exist already...
      
      Ehcache ehCache = adaptedCacheGroup.getEhcache(cacheName);
      if (ehCache == null) {
        // It might be that one wasn't created, so try to add one.
        adaptedCacheGroup.addCache(cacheName);
        // next check to see if we now have a cache
        ehCache = adaptedCacheGroup.getEhcache(cacheName);
      }
      
      if (ehCache == null) {
        // Null is returned when the manager still has no cache of that name.
        return null;
      } else {
        cache = new EhcacheCache<K,V>(ehCache);
        // Configure the cache
        CacheConfigurationHelper.applyCacheConfiguration(getName(), cache);
        // add to local cache of caches
        caches.put(cacheName, cache);
      }        
    }
    return cache;
  }

  public Set<String> getCacheNames() {
    // This is a live read-only view, and it lists only the caches obtained through getCache.
    return Collections.unmodifiableSet(caches.keySet());
  }

  public Collection<Cache> getCaches() {
    // A snapshot copy is returned, so later additions to the group don't change it.
    return new ArrayList<Cache>(caches.values());
  }

  public String getName() {
    return adaptedCacheGroup.getName();
  }
  
  public void shutdown() {
    adaptedCacheGroup.shutdown();
  }
}
