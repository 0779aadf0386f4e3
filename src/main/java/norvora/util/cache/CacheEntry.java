package norvora.util.cache;

/**
 * A cached value with its timestamps.
 *
 * @param <V> The type of the value.
 */
public interface CacheEntry<V> {

  /**
   * Returns the value and records the access.
   *
   * @return The value.
   */
  V accessObject();

  /**
   * @return The value, without recording an access.
   */
  V getObject();

  /**
   * @return The creation time in milliseconds.
   */
  long getTimeCreated();

  /**
   * @return The time of the last access in milliseconds.
   */
  long getTimeLastAccessed();

  /**
   * Sets the creation and access times to now.
   */
  void resetTimestamps();
}
