package norvora.util.cache.internal.impl;

/**
 * A multi-instance cache group intended for caches held per thread.
 *
 */
public abstract class AbstractThreadLocalCacheGroup extends
    AbstractMultiInstanceCacheGroup {

  /**
   * Instantiates a new abstract thread local cache group.
   *
   * @param name the name
   */
  protected AbstractThreadLocalCacheGroup(String name) {

    // Goes through the base constructor, so this group is registered for configuration changes.
    super(name);
  }
}
