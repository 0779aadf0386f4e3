package norvora.util.cache.internal.impl;

import norvora.util.cache.CacheEntry;
import norvora.util.cache.CacheEvictionApprover;
import norvora.util.cache.CacheGroup;
import norvora.util.cache.CacheListener;
import norvora.util.cache.CacheLoader;
import norvora.util.cache.CacheStatistics;
import norvora.util.cache.exception.CacheOperationException;
import norvora.util.cache.internal.admin.CacheConfiguration;
import norvora.util.cache.internal.admin.ConfigurableCache;
import norvora.util.cache.internal.mbean.NorvoraCacheStats;
import norvora.util.jmx.NumericCounterStatistics;
import norvora.util.jmx.NumericCounterStatisticsAggregator;
import norvora.util.jmx.internal.NorvoraJMX;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.map.ReferenceMap;

/**
 * Default cache implementation. Does not allow concurrent access, therefore it
 * should be confined to a single thread always. Supports time based eviction on
 * fetch and on put.<br>
 * <br>
 * The cache is made aware of the full group of loaders and listeners, so that
 * the operations that need to walk through the full set can be executed only
 * once.<br>
 * <br>
 * Optionally enables JMX statistics monitoring.
 * <p>
 * Note: some methods in this class return Maps, even if those containers are
 * not thread safe, they are always populated and returned within the confines
 * of an operation and thus are thread safe.
 */
public class MultiInstanceCache<K, V>
  implements ConfigurableCache<K, V> {

  /** The logger. */
  private static final Logger log = Logger.getLogger(MultiInstanceCache.class
    .getName());

  /**
   * The separator to be used when separating the instance name from the group
   * name, in MultiInstance cache.
   */
  public final static String kInstanceNamePartSeparator = "-"; //$NON-NLS-1$

  /**
   * The get count threshold before attempting purging of old entries.
   */
  private static final int kPurgeGetInvocationThreshold = 10;

  /**
   * The cache.
   */
  protected Map<K, DefaultCacheEntry<V>> cache;

  /**
   * The listeners for this cache.
   */
  protected List<CacheListener<K>> listeners;

  /**
   * The loaders for this cache.
   */
  protected List<CacheLoader<K, V>> loaders;

  /**
   * The eviction approvers for this cache.
   */
  protected List<CacheEvictionApprover<K, V>> evictionApprovers;

  /**
   * Internal statistics.
   */
  protected Stats statistics;

  /**
   * Name of the cache.
   */
  protected String cacheName;

  /**
   * Name of the cache instance within the cache group.
   */
  protected String cacheInstanceName;

  /**
   * User-defined statistics differentiator string.
   */
  protected String statisticsDifferentiator;

  /**
   * Configuration.
   */
  protected CacheConfiguration configuration;

  /**
   * Is the cache an eternal cache.
   */
  protected boolean eternal;

  /**
   * The group that the cache belongs to.
   */
  protected CacheGroup cacheGroup;

  /**
   * The counter of get calls.
   */
  protected int invocationCounterForGet;

  /**
   * Are JMX statistics monitored?
   */
  private boolean usesJMX;

  /**
   * Reference queue for cache references.
   */
  private static ReferenceQueue<MultiInstanceCache<?, ?>> referenceQueue = new ReferenceQueue<MultiInstanceCache<?, ?>>();

  /**
   * Map to hold references to caches.
   */
  private static Map<CacheReference, Object> references = new ConcurrentHashMap<CacheReference, Object>();

  /**
   * {@link PhantomReference} implementation used to enable access to the cache
   * statistics when the cache gets garbage collected.
   */
  protected static class CacheReference
    extends PhantomReference<MultiInstanceCache<?, ?>> {

    /**
     * The statistics record.
     */
    private Stats statistics;

    /**
     * The name of the cache.
     */
    private String cacheName;

    /**
     * The cache group the cache belonged to.
     */
    private String cacheGroupName;

    /**
     * The statistics differentiator if any.
     */
    private String statisticsDifferentiator;

    /**
     * The constructor for the reference.
     * 
     * @param referent the reference
     * @param q the queue to register in
     * @param stats the statistics
     * @param name the name of the cache
     * @param group the cache group
     * @param statsDiff the statistics differentiator
     */
    public CacheReference(MultiInstanceCache<?, ?> referent,
      ReferenceQueue<? super MultiInstanceCache<?, ?>> q, Stats stats,
      String name, String group, String statsDiff) {
      // The referent is never reachable through this reference, so the statistics are held
      // directly.
      super(referent, q);
      this.statistics = stats;
      this.cacheName = name;
      this.cacheGroupName = group;
      this.statisticsDifferentiator = statsDiff;
    }

    /**
     * Returns the statistics.
     * 
     * @return the statistics
     */
    public Stats getStatistics() {
      return this.statistics;
    }

    /**
     * Returns the cache name.
     * 
     * @return the cache name
     */
    public String getCacheName() {
      return this.cacheName;
    }

    /**
     * Returns the cache group name.
     * 
     * @return the cache group name
     */
    public String getCacheGroupName() {
      return this.cacheGroupName;
    }

    /**
     * Returns the statistics differentiator.
     * 
     * @return the statistics differentiator
     */
    public String getStatisticsDifferentiator() {
      return this.statisticsDifferentiator;
    }
  }

  /**
   * Holds statistics information.
   */
  public static class Stats {

    /**
     * Hits.
     */
    protected long hits;

    /**
     * Misses.
     */
    protected long misses;

    /**
     * Evictions.
     */
    protected long evictions;

    /**
     * Time to fetch values from cache (including load()/loadAll() calls and
     * {@link CacheLoader} invocations).
     */
    protected NumericCounterStatisticsAggregator getTime;

    /**
     * Size (number of entries in the cache).
     */
    protected long size;

    /**
     * Last access time.
     */
    protected long lastAccessTime;

    /**
     * Creates a new <code>Stats</code> object.
     */
    protected Stats() {

      this.getTime = new NumericCounterStatisticsAggregator();
    }

    /**
     * Returns the hits.
     * 
     * @return The hits.
     */
    public synchronized long getHits() {

      return hits;
    }

    /**
     * Returns the misses.
     * 
     * @return The misses.
     */
    public synchronized long getMisses() {

      return misses;
    }

    /**
     * Returns the evictions.
     * 
     * @return The evictions.
     */
    public synchronized long getEvictions() {

      return evictions;
    }

    /**
     * Returns the size.
     * 
     * @return The size.
     */
    public synchronized long getSize() {

      return size;
    }

    /**
     * Returns the "get" time stats.
     * 
     * @return The "get" time stats.
     */
    public NumericCounterStatistics getGetTimeStats() {

      // Not synchronized; the aggregator returns its own snapshot.
      return this.getTime.getAll();
    }

    /**
     * Returns the last access time.
     * 
     * @return The last access time.
     */
    public synchronized long getLastAccessTime() {

      return lastAccessTime;
    }

    /**
     * Increases hits and resets when necessary.
     */
    protected synchronized void increaseHits() {

      // On overflow past the largest long the counter turns negative, and all counters restart
      // from zero.
      hits++;

      if (hits < 0) {
        reset();
      }
    }

    /**
     * Increases misses and resets when necessary.
     */
    protected synchronized void increaseMisses() {

      misses++;

      if (misses < 0) {
        reset();
      }
    }

    /**
     * Increases evictions and resets when necessary.
     */
    protected synchronized void increaseEvictions() {

      evictions++;

      if (evictions < 0) {
        reset();
      }
    }

    /**
     * Sets the size.
     * 
     * @param size The size to set.
     */
    protected synchronized void setSize(long size) {

      this.size = size;
    }

    /**
     * Resets the statistics.
     */
    protected synchronized void reset() {

      hits = 0;
      misses = 0;
      evictions = 0;

      // Resetting also clears the get-time aggregate and last access time. Size is left alone
      // because it mirrors the real entry count.
      this.getTime.reset();

      lastAccessTime = 0;
    }

    /**
     * Adds the get time.
     * 
     * @param time The time to add.
     */
    protected void addGetTime(long time) {

      this.getTime.add(time);
    }

    /**
     * Updates the last access date.
     */
    protected synchronized void updateLastAccessTime() {

      lastAccessTime = System.currentTimeMillis();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public synchronized String toString() {

      return "Hits: " + getHits() + ", Misses: " + getMisses()
        + ", Evictions: " + getEvictions() + ", GetTimeStats: "
        + this.getTime.getAll() + ", Size: " + getSize()
        + ", LastAccessTime: " + lastAccessTime;

    }

  }

  /**
   * Creates a cache without a statistics differentiator.
   * 
   * @param cacheGroup The group that the cache belongs to.
   * @param cacheName The name of the cache.
   * @param cacheInstanceName The cache instance name within the cache group
   *          (internal use).
   */

  public MultiInstanceCache(CacheGroup cacheGroup, String cacheName,
    String cacheInstanceName) {

    this(cacheGroup, cacheName, cacheInstanceName, null);
  }

  /**
   * Creates a cache.
   * 
   * @param cacheGroup The group that the cache belongs to.
   * @param cacheName The name of the cache.
   * @param cacheInstanceName The cache instance name within the cache group
   *          (user-defined).
   * @param statisticsDifferentiator User-defined statistics differentiator
   */

  public MultiInstanceCache(CacheGroup cacheGroup, String cacheName,
    String cacheInstanceName, String statisticsDifferentiator) {

    this.cacheGroup = cacheGroup;

    this.cacheName = cacheName;
    this.statisticsDifferentiator = statisticsDifferentiator;
    // The instance name gets this object's hash code as a suffix, e.g. "orders" with hash code
    // 4711 becomes "orders-4711".
    this.cacheInstanceName = cacheInstanceName + kInstanceNamePartSeparator
      + hashCode();

    eternal = true;

    // Keys are held strongly and values softly, so entries can disappear under memory pressure. A
    // later get then misses and asks the loaders again. configure() may replace this map with a
    // plain HashMap.
    cache = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.SOFT);
    listeners = new LinkedList<CacheListener<K>>();
    evictionApprovers = new LinkedList<CacheEvictionApprover<K, V>>();

    loaders = new LinkedList<CacheLoader<K, V>>();

    statistics = new Stats();

    // JMX monitoring is checked once, at construction. A cache created while monitoring is off
    // never registers a reference and never drains the queue in purge().
    if (NorvoraJMX.isJmxMonitoringEnabled()) {

      this.usesJMX = true;
      NorvoraCacheStats.registerCache(this);
      // The phantom reference never yields the cache itself. It keeps its own handle on the
      // statistics and names, so they can still be reported once the cache has been collected.
      CacheReference ref = new CacheReference(this, referenceQueue, statistics,
        this.cacheName, this.cacheGroup.getName(), this.statisticsDifferentiator);
      // The static map keeps each CacheReference strongly reachable until it is enqueued.
      // Otherwise the reference object could be collected first and never reach the queue.
      references.put(ref, ref);
    }
  }

  /**
   * Adds the listener to the list, if it is not in that list already.
   * 
   * @param listener The listener.
   */
  public void addListener(CacheListener<K> listener) {

    // Duplicates are detected with equals() and ignored, so each listener is notified once per
    // event.
    if (!listeners.contains(listener)) {
      listeners.add(listener);

      if (log.isLoggable(Level.FINEST)) {
        log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
          + ": Listener " + listener + " was added.");
      }
    }
  }

  /**
   * Clears the cache.
   */
  public void clear() {

    // Listeners get a single onClear, with no per-key onRemove or onEvict. The eviction count is
    // not increased.
    cache.clear();

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": Cache was cleared.");
    }

    for (CacheListener<K> listener : listeners) {
      if (log.isLoggable(Level.FINEST)) {
        log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
          + ": Invoking onClear() on listener: " + listener);
      }
      // Listener exceptions are not caught and stop the remaining listeners.
      listener.onClear();
    }
  }

  /**
   * Checks if the given key is in cache.
   * 
   * @param key The key.
   * @return true if the cache contains the given key, false otherwise.
   */
  public boolean containsKey(K key) {

    return cache.containsKey(key);
  }

  /**
   * Checks whether the given value is in cache already.
   * 
   * @param value The object to check for.
   * @return true if the cache contains the given object, false otherwise.
   */
  public boolean containsValue(V value) {

    // Linear in the number of entries.
    for (Iterator<DefaultCacheEntry<V>> it = cache.values().iterator(); it.hasNext();) {
      DefaultCacheEntry<V> ce = it.next();

      if (ce.contains(value)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the object associated with the key. If not present, it shall try to
   * load the object using the loaders, if any. Every
   * {@link #kPurgeGetInvocationThreshold} calls, the cache is purged. If the
   * associated object is returned, it shall be counted as cache hit, miss
   * otherwise.
   * 
   * @param key The key to fetch.
   * @return The object associated with the given key.
   */
  public V get(K key) {

    long start = System.nanoTime();

    try {
      V ret = get(key, true);

      // Only the public get counts toward purging. If the fetch or a loader throws, the counter is
      // not advanced.
      this.invocationCounterForGet++;

      // Purges on every 10th call, after the value has been fetched. Resetting to zero keeps the
      // counter from overflowing.
      if ((this.invocationCounterForGet % kPurgeGetInvocationThreshold) == 0) {
        this.invocationCounterForGet = 0;
        purge();
      }

      return ret;

    } finally {
      // Recorded in nanoseconds. It includes loader time and, every 10th call, the purge time,
      // even when the call throws.
      statistics.addGetTime(System.nanoTime() - start);
    }
  }

  /**
   * Re-assesses the cache status and purges entries if needed. Entries are
   * invalidated based on time-to-live and time-to-idle. When JMX statistics
   * are monitored, the references of garbage collected caches are processed as
   * well.
   */
  protected void purge() {

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": Purge started.");
    }

    purgeForTimeBasedEviction();

    if (this.usesJMX) {
      // The reference queue is static, so this drains the collected references of every cache, not
      // just this one.
      long count = cleanUpReferenceQueue();

      if (log.isLoggable(Level.FINEST)) {
        log.finest("Cache " + this.cacheName + " in group "
          + cacheGroup.getName() + ": Number of references from the queue "
          + "processed: " + count);
      }
    }
  }

  /**
   * Walks the reference queue and clears the cache references. The statistics
   * of the garbage collected caches are added to the MBean when JMX monitoring
   * is enabled.
   * 
   * @return the number of references removed, for debugging purposes
   */
  private static long cleanUpReferenceQueue() {

    // The flag is read now, not at registration. When it is off, references are still removed and
    // cleared, but their statistics are dropped.
    boolean jmxEnabled = NorvoraJMX.isJmxMonitoringEnabled();

    long counter = 0;
    Reference<? extends MultiInstanceCache<?, ?>> ref;
    // remove references of caches that were garbage collected
    while ((ref = referenceQueue.poll()) != null) {
      CacheReference cref = (CacheReference) ref;
      // Dropping the map entry lets the CacheReference itself be collected.
      references.remove(cref);

      // Cache was garbage collected. Add statistics to the MBean, if ensured by
      // JMX configuration.
      if (jmxEnabled) {
        // fetch the snapshot of the statistic record of the cache from the
        // reference, as the cache is now dead, so no thread should be accessing
        // the record.
        NorvoraCacheStats.addMultiInstanceCacheStats(cref.getCacheGroupName(),
          cref.getCacheName(), cref.getStatisticsDifferentiator(),
          getCacheStatistics(cref.getStatistics()));

        if (log.isLoggable(Level.FINEST)) {
          log.finest("Cache " + cref.getCacheName() + " in group "
            + cref.getCacheGroupName()
            + ": Added statistics to the MBean on finalize." + " Statistics: "
            + cref.getStatistics());
        }
      }

      // clear the reference
      cref.clear();

      counter++;
    }

    return counter;
  }

  /**
   * Purges entries that shall be invalidated in time-based manner.
   */
  protected void purgeForTimeBasedEviction() {

    // Update the size in statistics.
    updateSizeInStats();

    // The size statistic is refreshed before this early return, so eternal caches still report a
    // current size.
    if (eternal) {

      return;
    }

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": Items in cache: " + cache.size());
    }

    long timeToLive = 0;
    // configuration is non-null here, because only configure() can clear the eternal flag.
    Long ttl = configuration.getTimeToLive();

    if (ttl != null) {
      // The configured values are treated as seconds. A null or zero value disables that check.
      timeToLive = ttl.intValue();
    }

    long timeToIdle = 0;
    Long tti = configuration.getTimeToIdle();

    if (tti != null) {
      timeToIdle = tti.intValue();
    }

    long time = System.currentTimeMillis();

    for (Iterator<Map.Entry<K, DefaultCacheEntry<V>>> it = cache.entrySet()
      .iterator(); it.hasNext();) {
      Map.Entry<K, DefaultCacheEntry<V>> me = it.next();
      DefaultCacheEntry<V> ce = me.getValue();

      boolean remove = false;

      // Idle expiry is strict: with timeToIdle 30, an entry last accessed 30001 ms ago is removed,
      // one accessed 30000 ms ago is kept.
      if (timeToIdle > 0
        && (time - ce.getTimeLastAccessed() > (timeToIdle * 1000))) {
        remove = true;
      }

      // Time-to-live is measured from creation and is only checked when the idle check did not
      // already mark the entry.
      if (!remove && timeToLive > 0
        && (time - ce.getTimeCreated() > (timeToLive * 1000))) {
        remove = true;
      }
      if (remove) {

        K key = me.getKey();

        if (preEvictionProcessing(key, ce)) {
          // Removing through the entry-set iterator keeps the iteration valid. A vetoed entry
          // stays in the map with reset timestamps.
          it.remove();
          postEvictionProcessing(key, ce);
        }
      }
    }

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": Purging ended. Items in cache: " + cache.size());
    }
  }

  /**
   * Invokes the registered eviction approvers and determines whether the
   * eviction is approved by all of them.
   * 
   * @param key the key to evict
   * @param ce the entry to be removed
   * @return true if eviction is approved, false otherwise
   */
  protected boolean preEvictionProcessing(K key, DefaultCacheEntry<V> ce) {

    // With no approvers registered, eviction is always approved.
    boolean approve = true;
    for (CacheEvictionApprover<K, V> approver : evictionApprovers) {
      if (!approver.approveEviction(key, ce)) {
        // The first veto stops the loop, so later approvers are not consulted.
        approve = false;
        break;
      }
    }

    if (approve) {
      return approve;
    }

    // reset the time stamps of the entry, the vetoed eviction is to take effect
    // again after the above TTL
    ce.resetTimestamps();

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": Eviction approver vetoed eviction of item: " + ce.getObject()
        + " with key: " + key + ". Timestamps have been reset.");
    }

    return approve;
  }

  /**
   * Fires listeners of the eviction event and increases the evictions count.
   * 
   * @param key the key evicted
   * @param ce the entry evicted
   */
  protected void postEvictionProcessing(K key, DefaultCacheEntry<V> ce) {

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": Removed entry: " + ce + ". Key: " + key);
    }

    // The eviction is counted before listeners run. Listener exceptions are logged and swallowed,
    // so one failing listener neither stops the others nor aborts the purge.
    statistics.increaseEvictions();

    for (CacheListener<K> listener : listeners) {
      try {
        if (log.isLoggable(Level.FINEST)) {
          log.finest("Cache " + getName() + " in group "
            + cacheGroup.getName() + ": Invoking onEvict() on listener: "
            + listener + " for key: " + key);
        }

        listener.onEvict(key);
      } catch (Exception e) {
        log.log(Level.SEVERE, "Cache " + getName() + " in group "
          + cacheGroup.getName() + ": Listener " + listener + " failed", e);
      }
    }
  }

  /**
   * Returns the object associated with the key. If not present, this operation
   * shall try to load the object using the loaders, if any. If the associated
   * object is returned, it shall be counted as cache hit, miss otherwise.<br>
   * 
   * Note that this method does not invoke {@link #purge()}.
   * 
   * @param key The key to fetch.
   * @param updateStats Whether to update the stats.
   * @return The object associated with the given key.
   */
  protected V get(K key, boolean updateStats) {

    DefaultCacheEntry<V> val = cache.get(key);

    // A miss is counted even when a loader then supplies the value.
    if (val == null) {
      if (updateStats) {
        statistics.increaseMisses();
      }

      // Loaders are asked in registration order, and the first non-null result wins. If every
      // loader returns null, nothing is cached and null is returned.
      for (CacheLoader<K, V> loader : loaders) {
        V obj = null;
        try {
          obj = loader.load(key);
        } catch (Exception e) {
          // A loader exception aborts the whole get, wrapped with the key; later loaders are not
          // tried.
          throw new CacheOperationException(key, e);
        }

        if (obj != null) {
          // addEntry stores the value and fires onPut on every listener.
          val = addEntry(key, obj);

          break;
        }
      }

    } else if (updateStats) {
      // Hits are counted only for entries already present, never for loaded ones.
      statistics.increaseHits();
    }

    // The last access time is updated on hits and misses alike, whether or not a loader found
    // anything.
    if (updateStats) {
      statistics.updateLastAccessTime();
    }

    return getObjectFromEntry(val);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Note that this method does not invoke {@link #purge()}.
   */
  public Map<K, V> getAll(Set<K> keys) {
    // Statistics are counted here, unlike loadAll, which shares this code path.
    return getAll(keys, true);
  }

  /**
   * If <code>keys</code> is null, all loaders shall be queried for all entries
   * they have access to. The all entries fetched shall be added to the cache.
   * <br>
   * If <code>keys</code> is not null, the keys are looked up in the cache and
   * the loaders are queried for the keys that are not found.
   * <p>
   * Note that this method does not invoke {@link #purge()}.
   * 
   * @param keys the keys for which the values are to be fetched; may be null
   *          which means all object associated with all keys shall be fetched
   * @param updateStats whether to update the statistics
   * @return associations of the keys to the given set and their respective
   *         objects; order not guaranteed:
   */
  protected Map<K, V> getAll(Set<K> keys, boolean updateStats) {

    Map<K, V> ret = new HashMap<K, V>();
    Set<K> unresolved = new HashSet<K>();

    // the the entries in the key set are in the cache, utilise that rather than
    // nag all available loaders
    if (keys != null) {
      // An empty key set yields an empty map without calling any loader.
      for (K key : keys) {
        DefaultCacheEntry<V> val = cache.get(key);

        if (val != null) {
          if (updateStats) {
            statistics.increaseHits();
          }

          ret.put(key, val.accessObject());
        } else {
          if (updateStats) {
            statistics.increaseMisses();
          }

          unresolved.add(key);
        }
      }
    }

    // if there is something unresolved, walk through all the loaders and let
    // them deliver what they have
    if (unresolved.size() > 0 || keys == null) {
      for (CacheLoader<K, V> loader : loaders) {

        Map<K, V> vals;

        try {
          // when no keys specified, all values are fetched, therefore pass null
          vals = loader.loadAll(keys == null ? null : unresolved);

        } catch (Exception e) {
          // Unlike the single-key get, the exception carries no key, and entries already added by
          // earlier loaders stay cached.
          throw new CacheOperationException(e);
        }

        if (vals != null) {

          for (Map.Entry<K, V> me : vals.entrySet()) {
            // Every key a loader returns is cached and returned, including keys that were not
            // requested.
            addEntry(me.getKey(), me.getValue());
          }

          ret.putAll(vals);
        }
      }
    }

    if (updateStats) {
      statistics.updateLastAccessTime();
    }

    return ret;
  }

  /**
   * Returns the internally incremented statistics of this cache.
   * 
   * @param accuracy the requested accuracy; ignored, the returned statistics
   *          are always guaranteed
   * @return newly created stats object
   */
  public CacheStatistics getStatistics(CacheStatistics.Accuracy accuracy) {

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": getStatistics() invoked when stats are: " + statistics);
    }

    // The size is read live from the map here, whereas the stored size statistic changes only on
    // purge.
    return new CacheStatistics(new CacheStatistics.Statistics(
      statistics.getHits(), statistics.getMisses(), cache.size(),
      statistics.getEvictions(), statistics.getGetTimeStats(),
      statistics.getLastAccessTime()), null, CacheStatistics.Accuracy.guaranteed);
  }

  /**
   * Converts an internal statistics record into {@link CacheStatistics}.
   * 
   * @param statistics the internal record
   * 
   * @return the statistics
   */
  public static CacheStatistics getCacheStatistics(Stats statistics) {

    // The size is the last value stored by updateSizeInStats, which for a collected cache is the
    // size at its last purge.
    return new CacheStatistics(new CacheStatistics.Statistics(
      statistics.getHits(), statistics.getMisses(), statistics.getSize(),
      statistics.getEvictions(), statistics.getGetTimeStats(),
      statistics.getLastAccessTime()), null, CacheStatistics.Accuracy.guaranteed);
  }

  /**
   * Provides access to the internal statistics record.
   * 
   * @return the internal statistics
   */
  public Stats getInternalStatistics() {

    return statistics;
  }

  /**
   * Returns the group the cache belongs to.
   * 
   * @return the group
   */
  public CacheGroup getCacheGroup() {
    return cacheGroup;
  }

  /**
   * Loads an object into the cache by key if not already present, using the
   * loaders, if any. The statistics are not updated.
   * <p>
   * Note that this method does <b>not</b> invoke {@link #purge()}.
   * 
   * @param key The key to load.
   */
  public void load(K key) {

    get(key, false);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Note that this method does <b>not</b> invoke {@link #purge()}.
   */
  @Override
  public void loadAll(Set<K> keys) {
    // Passing null loads everything every loader can deliver, without touching statistics.
    getAll(keys, false);
  }

  /**
   * Returns the object associated with the key without invoking the loaders or
   * updating the statistics. This operation does not invoke {@link #purge()}.
   * 
   * @param key The key.
   * @return The object associated with the key.
   */
  public V peek(K key) {

    DefaultCacheEntry<V> val = cache.get(key);

    return getObjectFromEntry(val);
  }

  /**
   * Returns the object associated with a given entry, null if the entry is null.
   * If not null, the access time of the entry shall be updated.
   * 
   * @param val The entry to get the get the object from.
   * @return The object associated with the given entry, null if the entry is
   *         null.
   */
  protected V getObjectFromEntry(DefaultCacheEntry<V> val) {

    return (val == null) ? null : val.accessObject();
  }

  /**
   * This method shall first apply eviction logic and then put the given object
   * into the cache associated with the given key. If an object is already
   * associated, the existing entry is updated with the new value.
   * 
   * @param key The key to put the object to.
   * @param value The object.
   */
  public void put(K key, V value) {

    // Purging first means an expired entry for this key is evicted and then re-added as new,
    // firing onPut rather than onUpdate.
    purge();

    DefaultCacheEntry<V> val = cache.get(key);

    if (val == null) {
      addEntry(key, value);
    } else {
      // The existing entry object is kept and only its value replaced, so listeners get onUpdate
      // instead of onPut.
      updateEntry(key, value, val);
    }
  }

  /**
   * Updates the size in the statistics object with the actual size of the cache
   * (number of entries).
   */
  protected void updateSizeInStats() {
    statistics.setSize(cache.size());
  }

  /**
   * Updates an entry in the cache.
   * 
   * @param key The key of the object.
   * @param value The object to update.
   * @param val The entry to update.
   */
  protected void updateEntry(K key, V value, DefaultCacheEntry<V> val) {

    // updates the created and access timestamps
    val.setObject(value);

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": Entry with key: " + key + " was updated. New value: " + val);
    }

    for (CacheListener<K> listener : listeners) {
      try {
        if (log.isLoggable(Level.FINEST)) {
          log.finest("Cache " + getName() + " in group "
            + cacheGroup.getName() + ": Invoking onUpdate() on listener: "
            + listener + " for key: " + key);
        }

        listener.onUpdate(key);
      } catch (Exception e) {
        log.log(Level.SEVERE, "Cache " + getName() + " in group "
          + cacheGroup.getName() + ": Listener " + listener + " failed", e);
      }
    }
  }

  /**
   * Adds an entry to the cache.
   * 
   * @param key The key of the object to add.
   * @param value The object to add.
   * @return The cache entry that is added to the cache.
   */
  protected DefaultCacheEntry<V> addEntry(K key, V value) {

    DefaultCacheEntry<V> ret = new DefaultCacheEntry<V>(value);
    // Any previous mapping for the key is replaced. Listeners run only after the entry is in the
    // map.
    cache.put(key, ret);

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": New entry added: " + ret + " for key: " + key);
    }

    for (CacheListener<K> listener : listeners) {
      try {
        if (log.isLoggable(Level.FINEST)) {
          log.finest("Cache " + getName() + " in group "
            + cacheGroup.getName() + ": Invoking onPut() on listener: "
            + listener + " for key: " + key);
        }

        listener.onPut(key);
      } catch (Exception e) {
        log.log(Level.SEVERE, "Cache " + getName() + " in group "
          + cacheGroup.getName() + ": Listener " + listener + " failed", e);
      }
    }

    return ret;
  }

  /**
   * Registers a loader with the cache if not already registered.
   * 
   * @param loader The loader to register.
   */
  public void registerCacheLoader(CacheLoader<K, V> loader) {
    // Registration order decides loader precedence in get; a duplicate registration is ignored.
    if (!loaders.contains(loader)) {
      loaders.add(loader);

      if (log.isLoggable(Level.FINEST)) {
        log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
          + ": Loader " + loader + " was registered.");
      }
    }
  }

  /**
   * Removes the entry and returns the object associated with the key or null if
   * there was no entry with the given key. If an object was present, it shall be
   * returned and all the listeners notified.
   * 
   * @param key The key of an object to remove.
   * @return The object associated with the given key.
   */
  public V remove(K key) {

    // An explicit remove is not counted as an eviction and does not consult the eviction
    // approvers.
    DefaultCacheEntry<V> val = cache.remove(key);

    if (val != null) {
      if (log.isLoggable(Level.FINEST)) {
        log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
          + ": Entry removed: " + val + " for key: " + key);
      }

      fireOnRemove(key);
    }

    return getObjectFromEntry(val);
  }

  /**
   * Notify all listeners that the entry for the given key was removed.
   * 
   * @param key the key that was removed.
   */
  protected void fireOnRemove(K key) {
    for (CacheListener<K> listener : listeners) {
      if (log.isLoggable(Level.FINEST)) {
        log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
          + ": Invoking onRemove() on listener: " + listener + " for key: "
          + key);
      }

      // Listener exceptions are not caught here. They propagate after the entry is already gone,
      // and later listeners are skipped.
      listener.onRemove(key);
    }
  }

  /**
   * Removes the listener from the set if present.
   * 
   * @param listener The listener to remove.
   */
  public void removeListener(CacheListener<K> listener) {
    // The removal is logged even when the listener was never registered.
    listeners.remove(listener);

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": Listener " + listener + " was removed.");
    }
  }

  /**
   * This operation shall put the internal statistics to the zero state an enable
   * counting from that point the same way as when the cache was created.
   */
  public void resetStatistics() {
    // The size statistic and the purge counter are not affected.
    statistics.reset();

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": Statistics were reset.");
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return cacheName;
  }

  /**
   * Unregisters a loader: the corresponding loader will no longer be queried by
   * this cache.
   * 
   * @param loader the loader to be unregistered
   */
  public void unregisterCacheLoader(CacheLoader<K, V> loader) {
    loaders.remove(loader);
    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": Loader " + loader + " was unregistered.");
    }
  }

  /**
   * Configures this cache. Cache configuration does not need to adhere to
   * specific standards except when specified otherwise.
   * 
   * @param config The configuration to set.
   */
  public void configure(CacheConfiguration config) {

    configuration = config;
    // Reset on every call, so reconfiguring without a positive TTL or TTI makes the cache eternal
    // again.
    eternal = true;

    Long timeToLive = config.getTimeToLive();
    Long timeToIdle = config.getTimeToIdle();

    // Zero or negative values count as not set.
    if (timeToLive != null && timeToLive > 0) {
      eternal = false;
    }

    if (timeToIdle != null && timeToIdle > 0) {
      eternal = false;
    }

    Boolean useSoftReferences = configuration.getUseSoftReferences();

    // Only a false value switches maps, copying the entries still present. A null or true value
    // leaves the current map as it is, even a HashMap installed by an earlier call.
    if (useSoftReferences != null && !useSoftReferences.booleanValue()) {
      // change the cache to be hard-referenced
      cache = new HashMap<K, DefaultCacheEntry<V>>(cache);
    }

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": Configured with: " + configuration + ". Eternal flag: "
        + eternal);
    }
  }

  /**
   * Returns the configuration that this cache was configured with. Note that
   * {@link #configure(CacheConfiguration)} did not copy the configuration
   * object, the caller has only the reference.
   * 
   * @return the configuration that this cache was configured with
   */
  public CacheConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * Returns a not thread-safe iterator over the entries. Just returns the
   * iterator of the keyset (<b>no purging</b>) whose {@link Iterator#remove()}
   * method fires the {@link CacheListener#onRemove(Object)} calls.
   * 
   * @return the iterator
   */
  public Iterator<K> getKeyIterator() {

    return new Iterator<K>() {

      private Iterator<K> it;
      private K currentKey;

      {
        // just an iterator over the key set
        it = cache.keySet().iterator();
      }

      public boolean hasNext() {
        return it.hasNext();
      }

      public K next() {
        currentKey = it.next();
        return currentKey;
      }

      public void remove() {
        it.remove();
        // The key is removed before listeners are told, and it is the key returned by the latest
        // next().
        fireOnRemove(currentKey);
      }

    };
  }

  /**
   * Returns the instance name.
   * 
   * @return The instance name.
   */
  public String getInstanceName() {
    return cacheInstanceName;
  }

  /**
   * Returns the statistics differentiator.
   * 
   * @return The statistics differentiator.
   */
  public String getStatisticsDifferentiator() {
    return statisticsDifferentiator;
  }

  /**
   * Returns the entry associated with the given key in this cache. The last
   * access time of the statistics is updated.
   * <p>
   * Note that this method does not invoke {@link #purge()}.
   * 
   * @param key The key for which to return the entry.
   * @return The entry associated with the given key in this cache.
   */
  public CacheEntry<V> getEntry(K key) {

    long start = System.nanoTime();
    try {
      // The access time is updated even when the key is absent. No hit or miss is counted and no
      // loader is invoked.
      statistics.updateLastAccessTime();
      // Returns the internal entry itself, not a copy.
      return cache.get(key);
    } finally {
      statistics.addGetTime(System.nanoTime() - start);
    }
  }

  /**
   * Registers an eviction approver if not already registered. Once this approver
   * will not be interested in vetoing an eviction, it must be unregistered if
   * possible.
   * 
   * @param cea The approver to register.
   */
  public void registerEvictionApprover(CacheEvictionApprover<K, V> cea) {
    if (!evictionApprovers.contains(cea)) {
      // Duplicates are detected with equals() and ignored.
      evictionApprovers.add(cea);

      if (log.isLoggable(Level.FINEST)) {
        log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
          + ": Eviction approver " + cea + " was registered.");
      }
    }
  }

  /**
   * Unregisters an eviction approver.
   * 
   * @param cea The approver to unregister.
   */
  public void unregisterEvictionApprover(CacheEvictionApprover<K, V> cea) {
    evictionApprovers.remove(cea);

    if (log.isLoggable(Level.FINEST)) {
      log.finest("Cache " + getName() + " in group " + cacheGroup.getName()
        + ": Eviction approver " + cea + " was unregistered.");
    }
  }
}
