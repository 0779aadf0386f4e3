package norvora.util.cache.internal.impl;

import norvora.util.cache.CacheGroup;
import norvora.util.cache.exception.CacheGroupNameAlreadyExists;
import norvora.util.cache.exception.InvalidCacheGroupName;

import java.io.InputStream;

/**
 * Cache provider implementation serving as a base for concrete implementations.
 * Ensures that the cache group name is valid before delegating its creation to
 * the underlying cache implementation.
 *
 */
public abstract class CacheProviderAbstract implements CacheProvider {

  /**
   * {@inheritDoc}
   */
  public CacheGroup createCacheGroup(String name, InputStream configuration)
      throws InvalidCacheGroupName {

    // Validation runs first, so doCreateCacheGroup never receives a name containing a dot.
    validateCacheGroupName(name);

    return doCreateCacheGroup(name, configuration);
  }

  /**
   * Method delegating cache group creation to underlying cache implementation.
   * It is called by {@link CacheProviderAbstract#createCacheGroup(String, InputStream)}
   * after the cache group name has been validated.
   *
   * @param name Cache group name
   * @param configuration Cache group configuration
   */
  protected abstract CacheGroup doCreateCacheGroup(String name,
      InputStream configuration);

  /**
   * Checks that the name specified is valid i.e.:
   * <ol>
   *   <li>Does not contain a <code>.</code></li>
   *   <li>Meets naming requirements in any subclass</li>
   * </ol>
   *
   * @param name Cache group name
   *
   */
  protected void validateCacheGroupName(String name)
      throws InvalidCacheGroupName, CacheGroupNameAlreadyExists {

    // A null name throws NullPointerException here. Subclasses that override this method should
    // call it to keep the dot check.
    if (name.contains(".")) {
      throw new InvalidCacheGroupName(name);
    }
  }

  /**
   * Simple constructor.
   */
  protected CacheProviderAbstract() {

    // does nothing
  }

}
