package norvora.util.cache.internal.admin;

/**
 * This class represents the configuration data for a {@link ConfigurableCache}.
 * A configuration can be set at runtime after a cache has been instantiated.<br/>
 * For configuration attributes that are not to be configured, <code>null</code>
 * must be used.
 * 
 * 
 */
public class CacheConfiguration {

  /**
   * Enum type representing the possible policies for eviction of cache entries.
   */
  public static enum EvictionPolicy {
    /**
     * Least-recently-used eviction strategy.
     */
    LRU,

    /**
     * Least-frequently-used eviction strategy.
     */
    LFU,

    /**
     * First-in-first-out eviction strategy.
     */
    FIFO;

  }

  /**
   * Constructor for the configuration.
   * 
   * @param size
   *          The maximum number of entries in the cache. If the value is null,
   *          no change to the maximum number of cache entries will be made.
   * @param evPolicy
   *          The eviction policy for cache entries. If the value is null, no
   *          change to the eviction policy will be made.
   */
  public CacheConfiguration(Integer size, EvictionPolicy evPolicy) {

    // Time to live, time to idle and soft-reference use are left null, so applying this
    // configuration leaves them unchanged.
    this(size, evPolicy, null, null);
  }

  /**
   * Constructor for the configuration which can be used to turn ON/OFF the use
   * of soft references in the cache.
   * 
   * @param useSoftReferences
   *          If true, a soft reference will be used for the value.
   */
  public CacheConfiguration(boolean useSoftReferences) {

    // Only soft-reference use is set; the primitive is boxed, so unlike the other attributes it is
    // never null here.
    this(null, null, null, null, useSoftReferences);
  }

  /**
   * Default constructor that initializes all class members to null.
   */
  private CacheConfiguration() {

    // NOP
  }

  /**
   * Constructor for the configuration.
   * 
   * @param size
   *          The maximum number of entries in the cache. If the value is null,
   *          no change to the maximum number of cache entries will be made.
   * @param evPolicy
   *          The eviction policy for cache entries. If the value is null, no
   *          change to the eviction policy will be made.
   * @param timeToLive
   *          The number of milliseconds that an entry is allowed to reside in
   *          the cache from the time it was added so that it will be evicted
   *          from the cache on the next access attempt. If the value is null,
   *          no change to this attribute will be made.
   * @param timeToIdle
   *          The number of milliseconds an entry is allowed to go unused in the
   *          cache before being evicted on the next access attempt. If the
   *          value is null, no change to this attribute will be made.
   */
  public CacheConfiguration(Integer size, EvictionPolicy evPolicy, Long timeToLive, Long timeToIdle) {

    this(size, evPolicy, timeToLive, timeToIdle, null);
  }

  /**
   * Constructor for the configuration.
   * 
   * @param size
   *          The maximum number of entries in the cache. If the value is null,
   *          no change to the maximum number of cache entries will be made.
   * @param evPolicy
   *          The eviction policy for cache entries. If the value is null, no
   *          change to the eviction policy will be made.
   * @param timeToLive
   *          The number of milliseconds that an entry is allowed to reside in
   *          the cache from the time it was added so that it will be evicted
   *          from the cache on the next access attempt. If the value is null,
   *          no change to this attribute will be made.
   * @param timeToIdle
   *          The number of milliseconds an entry is allowed to go unused in the
   *          cache before being evicted on the next access attempt. If the
   *          value is null, no change to this attribute will be made.
   * @param useSoftReferences
   *          If true, a soft reference will be used for the value. If the value
   *          is null no change will be done.
   */
  public CacheConfiguration(Integer size, EvictionPolicy evPolicy, Long timeToLive, Long timeToIdle,
      Boolean useSoftReferences) {

    // Every attribute may be null, meaning "leave as is" for the receiving cache; no range checks
    // are made on size or the times.
    this.size = size;
    this.evictionPolicy = evPolicy;
    this.timeToIdle = timeToIdle;
    this.timeToLive = timeToLive;
    this.useSoftReferences = useSoftReferences;
  }

  /**
   * Returns the maximum number of entries in the cache.
   * 
   * @return The maximum number of cache entries.
   */
  public Integer getSize() {

    return size;
  }

  /**
   * Returns the eviction policy for cache entries.
   * 
   * @return Enum value representing the eviction policy.
   */
  public EvictionPolicy getEvictionPolicy() {

    return evictionPolicy;
  }

  /**
   * Returns The number of milliseconds that an entry is allowed to reside in
   * the cache from the time it was added so that it will be evicted from the
   * cache on the next access attempt.
   * 
   * @return The number of milliseconds.
   */
  public Long getTimeToLive() {

    return timeToLive;
  }

  /**
   * The number of milliseconds an entry is allowed to go unused in the cache
   * before being evicted on the next access attempt.
   * 
   * @return The number of milliseconds.
   */
  public Long getTimeToIdle() {

    return timeToIdle;
  }

  /**
   * Returns true if an implementation should use soft references for the value,
   * false if it should use strong references, null if nothing was specified.
   * 
   * @return A Boolean representing the usage for soft references.
   */
  public Boolean getUseSoftReferences() {

    return useSoftReferences;
  }

  /**
   * Creates a clone of this instance of {@link CacheConfiguration}, with the
   * attributes of the specified configuration object assigned if such attributes
   * are set (not null). Otherwise, this instance's configuration is
   * "inherited".
   * 
   * @param conf
   *          The configuration object to be used for updating the clone.
   * @return A clone of this configuration instance updated with attributes from
   *         the specified configuration object.
   */
  public CacheConfiguration cloneAndUpdate(CacheConfiguration conf) {

    // Starts from the private constructor with every attribute null. conf must not be null,
    // because its fields are read directly.
    CacheConfiguration ret = new CacheConfiguration();

    // Each attribute comes from conf when set, else from this instance. Example: this has size 100
    // and LRU, conf has size null and FIFO; the result has size 100 and FIFO. Neither input is
    // modified.
    if (conf.evictionPolicy != null) {
      ret.evictionPolicy = conf.evictionPolicy;
    } else {
      ret.evictionPolicy = this.evictionPolicy;
    }
    if (conf.size != null) {
      ret.size = conf.size;
    } else {
      ret.size = this.size;
    }
    if (conf.timeToIdle != null) {
      ret.timeToIdle = conf.timeToIdle;
    } else {
      ret.timeToIdle = this.timeToIdle;
    }
    if (conf.timeToLive != null) {
      ret.timeToLive = conf.timeToLive;
    } else {
      ret.timeToLive = this.timeToLive;
    }
    if (conf.useSoftReferences != null) {
      ret.useSoftReferences = conf.useSoftReferences;
    } else {
      ret.useSoftReferences = this.useSoftReferences;
    }

    // An attribute that is null on both sides stays null in the result.
    return ret;
  }

  /**
   * Eviction policy for cache entries.
   */
  private EvictionPolicy evictionPolicy;

  /**
   * The maximum number of entries in the cache.
   */
  private Integer size;

  /**
   * The TTL for cache entries in milliseconds.
   */
  private Long timeToLive;

  /**
   * The TTI for cache entries in milliseconds.
   */
  private Long timeToIdle;

  /**
   * Boolean flag that indicates the usage of soft references in the value
   * object.
   */
  private Boolean useSoftReferences;

  @Override
  public String toString() {

    StringBuilder buff = new StringBuilder();
    // Produces for example
    // "size:100,evictionPolicy:LRU,timeToLive:null,timeToIdle:null,useSoftReferences:null"; unset
    // attributes print as "null".
    buff.append("size:").append(size).append(",evictionPolicy:").append(evictionPolicy).append(",timeToLive:")
        .append(timeToLive).append(",timeToIdle:").append(timeToIdle).append(",useSoftReferences:")
        .append(useSoftReferences);
    return buff.toString();
  }
}
