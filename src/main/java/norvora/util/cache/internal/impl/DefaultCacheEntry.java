package norvora.util.cache.internal.impl;

import norvora.util.cache.CacheEntry;

import java.util.Date;

/**
 * Default implementation of a cache entry.
 *
 * Subclasses can override the timestamp accessor methods if they wish do so.
 *
 * @param <V> Value type.
 *
 */
public class DefaultCacheEntry<V> implements CacheEntry<V> {

  /** The object. */
  protected V object;

  /** The time created. */
  protected long timeCreated;

  /** The time last accessed. */
  protected long timeLastAccessed;

  /**
   * Instantiates a new default cache entry.
   *
   * @param obj the obj
   */
  public DefaultCacheEntry(V obj) {

    object = obj;
    // A new entry starts with its created and last-accessed times equal.
    resetTimestamps();
  }

  /**
   * Instantiates a new default cache entry.
   *
   * @param object the object
   * @param timeCreated the time created
   * @param timeLastAccessed the time last accessed
   */
  public DefaultCacheEntry(V object, long timeCreated, long timeLastAccessed) {

    this.object = object;
    // The timestamps are used as given, with no check that last access is not earlier than
    // creation.
    this.timeCreated = timeCreated;
    this.timeLastAccessed = timeLastAccessed;
  }

  /**
   * Set the object of this entry.
   *
   * @param object The cached object.
   */
  public void setObject(V object) {

    this.object = object;
    // Replacing the value counts as a fresh entry, so the creation time moves forward too.
    resetTimestamps();
  }

  /**
   * {@inheritDoc}
   */
  public V accessObject() {

    // Only this accessor records an access. getObject leaves the timestamp unchanged.
    timeLastAccessed = System.currentTimeMillis();
    return object;
  }

  /**
   * Check whether this cached entry contains the specified object.
   *
   * @param val Object to check for.
   * @return True, if <code>val</code> is equals to the cached object stored
   *         with this entry, else <code>false</code>.
   */
  public boolean contains(V val) {

    if (object == null) {
      if (val == null) {
        // both fields are null
        return true;
      }

      // cached object  is null, other is not.
      return false;
    }

    // Equality is decided by the cached object's equals method, not by val's.
    return object.equals(val);
  }

  /**
   * {@inheritDoc}
   */
  public V getObject() {

    return object;
  }

  /**
   * {@inheritDoc}
   */
  public long getTimeCreated() {

    return timeCreated;
  }

  /**
   * {@inheritDoc}
   */
  public long getTimeLastAccessed() {

    return timeLastAccessed;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {

    return "Object: " + object + ". Time created: " + new Date(timeCreated)
        + ". Last accessed: " + new Date(timeLastAccessed);
  }

  /**
   * {@inheritDoc}
   */
  public void resetTimestamps() {

    timeCreated = System.currentTimeMillis();
    // Reusing one clock reading keeps both times exactly equal. Two separate reads could differ by
    // a millisecond.
    timeLastAccessed = timeCreated;
  }
}
