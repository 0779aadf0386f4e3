/*
 * Publishes cache statistics over JMX as three kinds of open-data tables, built from static row
 * and table types. Per-cache and per-layer figures are read from every cache group of the cache
 * manager. Multi-instance figures are aggregated in a shared data holder, and live snapshots come
 * from multi-instance caches registered in a weakly keyed map. The static block builds the types
 * once per class load; each getter returns null when its types could not be built, and otherwise
 * an empty or filled table. Figures come in through the static methods, and aggregated figures are
 * only accepted after the constructor has published an instance.
 */
package norvora.util.cache.internal.mbean;

import norvora.util.cache.Cache;
import norvora.util.cache.CacheGroup;
import norvora.util.cache.CacheManager;
import norvora.util.cache.CacheStatistics;
import norvora.util.cache.CacheStatistics.Statistics;
import norvora.util.cache.internal.impl.MultiInstanceCache;
import norvora.util.cache.internal.mbean.MultiInstanceCacheStatsData.Stats;
import norvora.util.jmx.NorvoraMBeanAbstract;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Class export Norvora cache statistics over JMX.
 */
public class NorvoraCacheStats extends NorvoraMBeanAbstract implements
    NorvoraCacheStatsMBean {

  /** The logger. */
  private final static Logger log = Logger.getLogger(NorvoraCacheStats.class.getName());

  // description strings
  private final static String kAverageGetDescription = "The average elapsed time in nanoseconds for a get invocation. Note that some cache providers might not support this resolution. In this case the counter shows 0.";
  private final static String kStdDevGetDescription = "The standard deviation for the elapsed time in nanoseconds for a get invocation.";
  private final static String kMinGetDescription = "The minimum elapsed time in nanoseconds for a get invocation.";
  private final static String kMaxGetDescription = "The maximum elapsed time in nanoseconds for a get invocation.";
  private final static String kLastAccessTimeDescription = "The timestamp of the last access to the cache via any of the get methods";
  private final static String kEvictionsDescription = "The number of times items that have been evicted from the cache";
  private final static String kMissesDescription = "The number of requests to the cache that returned an item which had to be loaded in the cache";
  private final static String kHitsDescription = "The number of requests to the cache that returned an item already loaded in the cache";
  private final static String kSizeDescription = "The number if items in the cache";
  private final static String kNameOfTheCacheLayer = "The name of the cache layer";
  private final static String kNameOfTheCache = "The name of the cache";
  private final static String kNameOfTheCacheGroup = "The name of the cache group";
  // compute attributeTypes (Open Types) for multi-instance aggregated statistics
  private final static OpenType<?>[] kItemTypesMultiInstanceAggregated = { SimpleType.STRING, // group
      SimpleType.STRING, // cache
      SimpleType.STRING, // layer
      SimpleType.LONG, // size
      SimpleType.LONG, // hits
      SimpleType.LONG, // misses
      SimpleType.LONG, // evictions
      SimpleType.LONG, // average get time
      SimpleType.LONG // sample count
  };
  // names of the properties
  private final static String[] kItemNamesMultiInstanceAggregated = { "Cache group", "Cache", "Layer", "Size", "Hits", "Misses", "Evictions", "Average get time(ns)", "Sample count" };
  // descriptions of the properties
  private final static String[] kItemDescriptionsMultiInstanceAggregated = { kNameOfTheCacheGroup, kNameOfTheCache,
      kNameOfTheCacheLayer, kSizeDescription, kHitsDescription, kMissesDescription, kEvictionsDescription,
      kAverageGetDescription, "The number of samples that have been aggregated" };
  // compute attributetypes (Open Types)
  private final static OpenType<?>[] kItemTypes =
    { SimpleType.STRING, // group
      SimpleType.STRING, // cache
      SimpleType.STRING, // layer
      SimpleType.LONG, // size
      SimpleType.LONG, // hits
      SimpleType.LONG, // misses
      SimpleType.LONG, // evictions
      SimpleType.LONG, // lastaccesstime
      SimpleType.LONG, // average get time
      SimpleType.LONG, // standard deviation
      SimpleType.LONG, // minimum
      SimpleType.LONG // maximum
    };
  // names of the properties
  private final static String[] kItemNames = { "Cache group", "Cache", "Layer", "Size", "Hits", "Misses", "Evictions",
      "Last access time", "Average get time(ns)", "Std deviation get time(ns)", "Min get time(ns)", "Max get time(ns)" };
  // descriptions of the properties
  private final static String[] kItemDescriptions = { kNameOfTheCacheGroup, kNameOfTheCache, kNameOfTheCacheLayer, kSizeDescription,
      kHitsDescription, kMissesDescription, kEvictionsDescription, kLastAccessTimeDescription,
      kAverageGetDescription, kStdDevGetDescription, kMinGetDescription, kMaxGetDescription };
  // compute attributeTypes (Open Types) for multi-instance snapshot statistics
  private final static OpenType<?>[] kItemTypesMultiInstanceSnapshot = { SimpleType.STRING, // group
      SimpleType.STRING, // cache
      SimpleType.STRING, // cacheinstance
      SimpleType.STRING, // layer
      SimpleType.LONG, // size
      SimpleType.LONG, // hits
      SimpleType.LONG, // misses
      SimpleType.LONG, // evictions
      SimpleType.LONG, // lastaccesstime
      SimpleType.LONG, // average get time
      SimpleType.LONG, // standard deviation
      SimpleType.LONG, // minimum
      SimpleType.LONG // maximum
  };

  // names of the properties
  private final static String[] kItemNamesMultiInstanceSnapshot = { "Cache group", "Cache", "Cache instance", "Layer", "Size", "Hits", "Misses", "Evictions", "Last access time", "Average get time(ns)", "Std deviation get time(ns)", "Min get time(ns)", "Max get time(ns)" };
  // descriptions of the properties
  private final static String[] kItemDescriptionsMultiInstanceSnapshot = { kNameOfTheCacheGroup, kNameOfTheCache,
      "The instance of the cache", kNameOfTheCacheLayer, kSizeDescription, kHitsDescription, kMissesDescription,
      kEvictionsDescription, kLastAccessTimeDescription, kAverageGetDescription, kStdDevGetDescription, kMinGetDescription,
      kMaxGetDescription };

  /** The global statistics tabular type */
  private static TabularType stTabularType;
  /** The global statistics row type */
  private static CompositeType stRowType;

  /** The multi instance aggregated statistics tabular type */
  private static TabularType stTabularTypeAggregated;
  /** The multi instance aggregated statistics row type */
  private static CompositeType stRowTypeAggregated;

  /** The multi instance snapshot statistics tabular type */
  private static TabularType stTabularTypeSnapshot;
  /** The multi instance snapshot statistics row type */
  private static CompositeType stRowTypeSnapshot;

  /**
   * Each constructor call sets this, so the latest instance wins. It is volatile so that threads
   * calling addMultiInstanceCacheStats see it without locking; only whether it is null is ever
   * checked.
   */
  private static volatile NorvoraCacheStats stInstance;
  /**
   * Hands out its figures as maps keyed by group name and then by cache, optionally also by
   * differentiator. Both aggregated getters read it, and reset clears it.
   */
  private static MultiInstanceCacheStatsData stMultiInstanceCacheData;
  /**
   * Used as a weak set: every value stored is null, and an entry disappears once its cache is no
   * longer strongly reachable, so registering a cache never keeps it alive. Iteration must copy
   * the keys while holding the map's own lock.
   */
  private static Map<MultiInstanceCache<?, ?>, Object> stMonitoredCaches;

  static {

    // create the open data types
    try {
      // for global statistics
      stRowType = new CompositeType("GlobalCacheStatsCompositeType", "Global cache statistics", kItemNames, kItemDescriptions, kItemTypes);
      // Rows are indexed by group, cache and layer, so each such triple may appear only once in a
      // table; TabularDataSupport.put throws KeyAlreadyExistsException on a repeat.
      stTabularType = new TabularType("GlobalCacheStatsTabularType", "Global cache statistics", stRowType, new String[] { kItemNames[0], kItemNames[1], kItemNames[2] });
      // for aggregated multi instance cache statistics
      stRowTypeAggregated = new CompositeType("MultiInstanceCacheStatsAggregatedCompositeType", "Aggregated multi-instance cache statistics",
          kItemNamesMultiInstanceAggregated, kItemDescriptionsMultiInstanceAggregated, kItemTypesMultiInstanceAggregated);
      // This uses the same three-column index as the global table. The differentiator variant
      // folds the differentiator into the cache column so that its rows get distinct keys.
      stTabularTypeAggregated = new TabularType("MultiInstanceCacheStatsAggregatedTabularType", "Aggregated multi-instance cache statistics",
          stRowTypeAggregated, new String[] { kItemNamesMultiInstanceAggregated[0], kItemNamesMultiInstanceAggregated[1], kItemNamesMultiInstanceAggregated[2] });
      // for mulit instance cache snapshot statistics
      stRowTypeSnapshot = new CompositeType("MultiInstanceCacheStatsSnapshotCompositeType", "Multi-instance cache statistics snapshot",
          kItemNamesMultiInstanceSnapshot, kItemDescriptionsMultiInstanceSnapshot, kItemTypesMultiInstanceSnapshot);
      // The snapshot index adds the instance column, so several live instances can share a group
      // and cache name.
      stTabularTypeSnapshot = new TabularType("MultiInstanceCacheStatsSnapshotTabularType", "Multi-instance cache statistics snapshot",
          stRowTypeSnapshot, new String[] { kItemNamesMultiInstanceSnapshot[0], kItemNamesMultiInstanceSnapshot[1], kItemNamesMultiInstanceSnapshot[2], kItemNamesMultiInstanceSnapshot[3] });
    } catch (Exception e) {
      // The error is only logged, so class loading still succeeds. Any type left null makes the
      // matching getter return null instead of a table.
      log.log(Level.SEVERE, "Failed to create the open types.", e);
    }

    // initializes the multi instance aggregated statistics cache
    stMultiInstanceCacheData = new MultiInstanceCacheStatsData();
    // initializes the multi instance snapshot statistics caches set
    stMonitoredCaches = Collections.synchronizedMap(new WeakHashMap<MultiInstanceCache<?, ?>, Object>());
  }

  /**
   * Creates an instance of NorvoraCacheStats and makes it the current
   * instance. Multi instance cache statistics are only collected once an
   * instance exists.
   */
  public NorvoraCacheStats() {

    super();
    stInstance = this;
  }

  /**
   * Adds statistics information to current statistics.
   * 
   * @param aCacheGroup The group name.
   * @param aCache The cache name.
   * @param aDifferentiator The cache differentiator.
   * @param aStats The statistics
   */
  public static void addMultiInstanceCacheStats(final String aCacheGroup, final String aCache, final String aDifferentiator,
      final CacheStatistics aStats) {

    // Figures passed in before any instance exists are dropped, not buffered, so they never reach
    // the aggregated tables.
    if (stInstance != null) {
      stMultiInstanceCacheData.add(aCacheGroup, aCache, aDifferentiator, aStats);

      // The level check skips building the message, including the string form of aStats, when
      // finest logging is off.
      if (log.isLoggable(Level.FINEST)) {
        log.finest(new StringBuilder("Added multi instance cache statistics for cache ")
            .append(aCache).append(" in group ").append(aCacheGroup)
            .append(": ").append(aStats).toString());
      }
    }
  }

  /**
   * Registeres an {@link MultiInstanceCache} for monitoring.
   * 
   * @see NorvoraCacheStatsMBean#getMultiInstanceCacheStatsSnapshot()
   * @param aCache The cache to be monitored.
   */
  public static void registerCache(MultiInstanceCache<?, ?> aCache) {

    // Registering an equal cache again keeps a single entry. Registration happens whether or not
    // an instance exists.
    stMonitoredCaches.put(aCache, null);

    // The cache's group is looked up only when finest logging is enabled.
    if (log.isLoggable(Level.FINEST)) {
      log.finest(new StringBuilder("Registered multi instance cache ").append(aCache)
          .append(" in group ").append(aCache.getCacheGroup().getName()).toString());
    }
  }

  @Override
  public TabularData getGlobalCacheStats() throws OpenDataException {

    // Null types mean the static block failed, and the caller then gets null rather than an
    // exception.
    if (stRowType != null && stTabularType != null) {
      TabularDataSupport sup = new TabularDataSupport(stTabularType);

      // Groups are read fresh from the cache manager on each call, so the table reflects groups
      // created or removed since the last call.
      Collection<CacheGroup> cacheGroups = CacheManager.getCacheGroups();

      // With no groups the empty table is returned; both return paths hand back the same table.
      if (cacheGroups != null && cacheGroups.size() > 0) {
        for (CacheGroup cg : cacheGroups) {

          // for each cache create the statistics rows
          Collection<Cache> caches = cg.getCaches();
          // getCaches is iterated without a null check, so each group must return a collection.
          for (Cache cache : caches) {

            // A cache whose statistics come back null adds no rows at all, not even an overall
            // row.
            CacheStatistics stats = cache.getStatistics(CacheStatistics.Accuracy.bestEffort);
            if (stats != null) {
              // overall statistics first
              Object[] values = { cg.getName(), cache.getName(), "overall", stats.getOverallStatistics().getSize(),
                  stats.getOverallStatistics().getHits(), stats.getOverallStatistics().getMisses(),
                  stats.getOverallStatistics().getEvictions(), stats.getOverallStatistics().getLastAccessTime(),
                  (long) stats.getOverallStatistics().getGetTimeStats().getAverage(),
                  (long) stats.getOverallStatistics().getGetTimeStats().getStandardDeviation(),
                  stats.getOverallStatistics().getGetTimeStats().getMin(), stats.getOverallStatistics().getGetTimeStats().getMax() };
              // The array built above truncates the average and standard deviation doubles to
              // long, toward zero, so an average of 1234.9 ns shows as 1234. The values must match
              // kItemNames in order and type, or the constructor throws OpenDataException.
              CompositeDataSupport cd = new CompositeDataSupport(stRowType, kItemNames, values);
              sup.put(cd);

              // now process layer statistics
              Map<String, Statistics> layerStats = stats.getLayerStatistics();
              // Each layer adds one more row, with the layer name in the layer column. Layer names
              // must therefore differ from "overall", because put rejects a key that is already in
              // the table.
              if (layerStats != null && layerStats.size() > 0) {
                for (Entry<String, Statistics> me : layerStats.entrySet()) {
                  values = new Object[] { cg.getName(), cache.getName(), me.getKey(), me.getValue().getSize(), me.getValue().getHits(),
                      me.getValue().getMisses(), me.getValue().getEvictions(), me.getValue().getLastAccessTime(),
                      (long) me.getValue().getGetTimeStats().getAverage(),
                      (long) me.getValue().getGetTimeStats().getStandardDeviation(), me.getValue().getGetTimeStats().getMin(),
                      me.getValue().getGetTimeStats().getMax() };
                  cd = new CompositeDataSupport(stRowType, kItemNames, values);
                  sup.put(cd);
                }
              }
            }
          }
        }
        return sup;
      }
      return sup;
    }
    return null;
  }

  @Override
  public TabularData getMultiInstanceCacheStatsAggregated() throws OpenDataException {

    if (stRowTypeAggregated != null && stTabularTypeAggregated != null) {
      TabularDataSupport sup = new TabularDataSupport(stTabularTypeAggregated);

      // Outer keys are group names and inner keys are cache names. Every row gets the fixed layer
      // "overall", and the nested maps hold each cache once per group, so the index stays unique.
      Map<String, Map<String, Stats>> data = stMultiInstanceCacheData.getStatsWithoutDifferentiator();
      if (data != null && data.size() > 0) {
        Set<Entry<String, Map<String, Stats>>> mes = data.entrySet();
        for (Entry<String, Map<String, Stats>> me : mes) {
          String cacheGroupName = me.getKey();
          for (Entry<String, Stats> mec : me.getValue().entrySet()) {
            Stats stats = mec.getValue();

            // Unlike the global rows, these rows carry the holder's averaged get time and the
            // sample count in place of the last access time and the timing spread.
            Object[] values = new Object[] { cacheGroupName, mec.getKey(), "overall", stats.getSize(), stats.getHits(),
                stats.getMisses(), stats.getEvictions(), stats.getAverageGetTime(), stats.getSampleCount() };
            // CompositeDataSupport checks each value against the row type; a mismatch raises
            // OpenDataException, which propagates to the JMX caller.
            CompositeDataSupport cd = new CompositeDataSupport(stRowTypeAggregated, kItemNamesMultiInstanceAggregated, values);
            sup.put(cd);
          }
        }
        return sup;
      }
      return sup;
    }
    return null;
  }

  @Override
  public TabularData getMultiInstanceCacheStatsSnapshot() throws OpenDataException {

    if (stRowTypeSnapshot != null && stTabularTypeSnapshot != null) {
      TabularDataSupport sup = new TabularDataSupport(stTabularTypeSnapshot);

      Set<MultiInstanceCache<?, ?>> keys;
      // Collections.synchronizedMap requires manual locking while iterating its views. Copying the
      // keys inside the lock lets the loop below work without holding it while the collector may
      // clear entries.
      synchronized (stMonitoredCaches) {
        // iterrate over a copy to avoid concurrent modification exceptions
        // caused by the gc
        keys = new HashSet<MultiInstanceCache<?, ?>>(stMonitoredCaches.keySet());
      }

      for (MultiInstanceCache<?, ?> mic : keys) {
        // One slot per item, filled in the order of kItemNamesMultiInstanceSnapshot.
        Object[] values = new Object[kItemNamesMultiInstanceSnapshot.length];
        values[0] = mic.getCacheGroup().getName();
        values[1] = mic.getName();
        // The instance column is the instance name, plus "#" and the differentiator when one is
        // set. Instance "node1" with differentiator "eu" gives "node1#eu"; without a
        // differentiator it is just "node1".
        StringBuilder instanceName = new StringBuilder(mic.getInstanceName());
        String diff = mic.getStatisticsDifferentiator();
        if (diff != null) {
          instanceName.append("#").append(diff);
        }
        values[2] = instanceName.toString();
        // Each registered cache produces exactly one row, always with the layer "overall".
        values[3] = "overall";

        // Internal statistics are fetched once per cache, so every counter in a row comes from the
        // same statistics object.
        MultiInstanceCache.Stats stats = mic.getInternalStatistics();
        values[4] = stats.getSize();
        values[5] = stats.getHits();
        values[6] = stats.getMisses();
        values[7] = stats.getEvictions();
        values[8] = stats.getLastAccessTime();
        // The average and standard deviation are truncated to long in the same way as in the
        // global table.
        values[9] = (long) stats.getGetTimeStats().getAverage();
        values[10] = (long) stats.getGetTimeStats().getStandardDeviation();
        values[11] = stats.getGetTimeStats().getMin();
        values[12] = stats.getGetTimeStats().getMax();

        CompositeDataSupport cd = new CompositeDataSupport(stRowTypeSnapshot, kItemNamesMultiInstanceSnapshot, values);
        sup.put(cd);
      }

      // An empty registry yields an empty table, not null.
      return sup;
    }
    return null;
  }

  @Override
  public TabularData getMultiInstanceCacheStatsAggregatedWithDifferentiators() throws OpenDataException {

    // create table
    if (stRowTypeAggregated != null && stTabularTypeAggregated != null) {
      TabularDataSupport sup = new TabularDataSupport(stTabularTypeAggregated);

      // The data has three map levels: group name, then a middle key, then the differentiator.
      Map<String, Map<String, Map<String, Stats>>> data = stMultiInstanceCacheData.getStatsWithDifferentiator();
      if (data != null && data.size() > 0) {
        Set<Entry<String, Map<String, Map<String, Stats>>>> mes = data.entrySet();
        for (Entry<String, Map<String, Map<String, Stats>>> me : mes) {
          String cacheGroupName = me.getKey();
          for (Entry<String, Map<String, Stats>> mec : me.getValue().entrySet()) {
            String cacheInstance = mec.getKey();
            for (Entry<String, Stats> mecd : mec.getValue().entrySet()) {
              Stats stats = mecd.getValue();

              // The middle key and the differentiator are joined with "#" into the cache column,
              // so "users" and "eu" give "users#eu". This keeps each differentiator in its own row
              // while reusing the aggregated row type.
              Object[] values = new Object[] { cacheGroupName, cacheInstance + "#" + mecd.getKey(), "overall", stats.getSize(),
                  stats.getHits(), stats.getMisses(), stats.getEvictions(), stats.getAverageGetTime(), stats.getSampleCount() };
              CompositeDataSupport cd = new CompositeDataSupport(stRowTypeAggregated, kItemNamesMultiInstanceAggregated, values);
              sup.put(cd);
            }
          }
        }
        return sup;
      }
      return sup;
    }
    return null;
  }

  /**
   * Resets in three steps: first the aggregated holder, then each registered multi-instance cache,
   * then every cache in every group of the cache manager.
   */
  @Override
  public void reset() {

    // reset multi instance cache statistics
    stMultiInstanceCacheData.reset();

    // reset registered multi instance caches
    Set<MultiInstanceCache<?, ?>> keys;
    // The copy holds strong references, so every cache in it stays reachable until its statistics
    // are reset.
    synchronized (stMonitoredCaches) {
      // iterrate over a copy to avoid concurrent modification exceptions
      // caused by the gc
      keys = new HashSet<MultiInstanceCache<?, ?>>(stMonitoredCaches.keySet());
    }
    for (MultiInstanceCache<?, ?> mic : keys) {
      mic.resetStatistics();
    }

    // reset "native" Norvora caches
    Collection<CacheGroup> cacheGroups = CacheManager.getCacheGroups();

    // Without groups, only the multi-instance statistics are reset.
    if (cacheGroups != null && cacheGroups.size() > 0) {
      for (CacheGroup cg : cacheGroups) {

        // reset the statistics of each cache
        Collection<Cache> caches = cg.getCaches();
        for (Cache cache : caches) {
          cache.resetStatistics();

          if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, new StringBuilder("Statistics were reset for cache ")
                .append(cache.getName()).append(" in group ").append(cg.getName()).toString());
          }
        }
      }
    }
  }
}
