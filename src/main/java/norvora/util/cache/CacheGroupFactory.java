package norvora.util.cache;

import norvora.util.cache.exception.CacheGroupNameAlreadyExists;
import norvora.util.cache.exception.InvalidCacheGroupName;

import java.io.InputStream;

/**
 * Creates cache groups.
 */
public interface CacheGroupFactory {

  /**
   * Creates a cache group.
   *
   * @param name The name of the group.
   * @param configuration A stream with the configuration of the group.
   * @return The created cache group.
   * @throws CacheGroupNameAlreadyExists The name is taken.
   * @throws InvalidCacheGroupName The name is invalid.
   */
  CacheGroup createCacheGroup(String name, InputStream configuration)
    throws CacheGroupNameAlreadyExists, InvalidCacheGroupName;
}
