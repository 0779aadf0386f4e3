/*
 * Adds no behaviour to MultiInstanceCache; its package-private constructor leaves the statistics
 * differentiator null.
 */
package norvora.util.cache.internal.impl;

import norvora.util.cache.CacheGroup;

public class ThreadLocalCache<K, V> extends MultiInstanceCache<K, V> {

  ThreadLocalCache(CacheGroup cacheGroup, String name, String instanceName) {
    super(cacheGroup, name, instanceName);
  }

}
