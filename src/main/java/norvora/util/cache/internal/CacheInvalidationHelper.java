package norvora.util.cache.internal;

import norvora.util.cache.Cache;
import norvora.util.cache.CacheGroup;
import norvora.util.cache.CacheInvalidationMessage;
import norvora.util.cache.CacheManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper utility class that can invalidate local caches for a specified cache
 * invalidation message.
 */
public class CacheInvalidationHelper {

  /**
   * Logger for this class.
   */
  private final static Logger log = Logger.getLogger(CacheManager.class
      .getName());

  /**
   * Invalidates the cache for the specified cache group and cache names as
   * contained within a cache invalidation message. If the entry key is
   * specified, only that entry is removed from cache. Otherwise, the entire
   * cache is invalidated.<br/>
   * The cache specified must be out-of-the-box available in the cache group, as
   * the cache group is not updated to include the cache, if not already
   * present.
   * 
   * @param ci
   *          An object representing the message as described above.
   */
  public static <K> void invalidate(CacheInvalidationMessage<K> ci) {

    // A null group name selects the default cache group rather than failing.
    String cgName = ci.getCacheGroupName();
    CacheGroup cg = null;

    if (cgName == null) {
      cg = CacheManager.<K, Object> getDefaultCacheGroup();
    } else {
      cg = CacheManager.<K, Object> getCacheGroup(cgName);
    }

    // A missing group or cache only logs a warning and neither is created here, so the message has
    // no effect in this process.
    if (cg != null) {
      Cache<K, ?> c = cg.getCache(ci.getCacheName());
      if (c != null) {
        K key = ci.getEntryKey();

        // A null entry key means the whole cache is cleared, not a single entry.
        if (key != null) {
          c.remove(key);
          // The level check avoids building the message, class loader included, when FINEST is
          // off; the loader shows which copy of these classes did the invalidation.
          if (log.isLoggable(Level.FINEST)) {
            log.finest("Invalidated entry for key: " + ci.getEntryKey()
                + " in cache " + c.getName() + " for classloader "
                + CacheInvalidationHelper.class.getClassLoader());
          }
        } else {
          c.clear();
          if (log.isLoggable(Level.FINEST)) {
            log.finest("Invalidated all entries in cache " + c.getName()
                + " for classloader "
                + CacheInvalidationHelper.class.getClassLoader());
          }
        }
      } else if (log.isLoggable(Level.WARNING)) {
        log.log(Level.WARNING, "Cache " + ci.getCacheName()
            + " could not be found in this process.");
      }

    } else if (log.isLoggable(Level.WARNING)) {

      log.log(Level.WARNING, "Cache group " + ci.getCacheGroupName()
          + " could not be found in this process.");
    }
  }

}
