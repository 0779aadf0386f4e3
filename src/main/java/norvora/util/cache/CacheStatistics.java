package norvora.util.cache;

import norvora.util.jmx.NumericCounterStatistics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Statistics for a cache.
 */
public class CacheStatistics {

  /**
   * The possible accuracy levels. The more accurate the data is, the more
   * consistent it gets with a small performance hit.
   */
  public enum Accuracy {

    /** No statistics are collected by the cache. */
    none,

    /**
     * Best-effort statistics are collected. This means that the statistics are
     * a maybe wrong. In most cases, the statistics are correct, though.
     */
    bestEffort,

    /**
     * Accurate statistics are collected. This provides one with accurate
     * statistics, which are, to the best of the ability of the cache group, a
     * simple increment by one. Note that any measurements relating to time,
     * only apply if {@link #bestEffort} or more accuracy is used - otherwise
     * the time is zero.
     */
    guaranteed
  }

  /**
   * Statistics. May reflect one of the levels in the cache or the cache group
   * as a whole.
   */
  public static class Statistics {

    /** The number of entries found in the cache. */
    private long hits;

    /** The number of entries which were not found in the cache. */
    private long misses;

    /** The approximate current size of the cache. */
    private long size;

    /** The number of entries which were evicted. */
    private long evictions;

    /** Statistics for entries found in the cache. */
    private NumericCounterStatistics getTimeStats;

    /** The time entries were accessed last. */
    private long lastAccessTime;

    /**
     * Constructor.
     *
     * @param hits Entries found in the cache.
     * @param misses Entries not found in the cache.
     * @param size Approximate current cache size.
     * @param evictions The number of evictions.
     * @param getStats Statistics for get
     * @param lastAccessTime The time the cache last accesed.
     */
    public Statistics(long hits, long misses, long size, long evictions,
      NumericCounterStatistics getStats, long lastAccessTime) {

      this.hits = hits;
      this.misses = misses;
      this.size = size;
      this.evictions = evictions;
      this.getTimeStats = getStats;
      this.lastAccessTime = lastAccessTime;
    }

    /**
     * @return The number of cache hits, ie. number of found entries. The number
     *         is only accurate, if the cache collects statistics with {@link
     *         Accuracy#bestEffort} or higher level statistics are collected.
     */
    public long getHits() {

      return hits;
    }

    /**
     * @return The number of cache misses, ie. number of unfound entries. The
     *         number is only accurate, if the cache collects statistics with
     *         {@link Accuracy#bestEffort} or higher level statistics are
     *         collected.
     */
    public long getMisses() {

      return misses;
    }

    /**
     * @return Tries to determine the size of the cache. The returned value may
     *         not be accurate, in particular, if a cache load is used. Only if
     *         statistics with {@link Accuracy#guaranteed} are collected is
     *         this figure guaranteed to be correct.
     */
    public long getSize() {

      return size;
    }

    /**
     * @return The number of evictions from the cache. The number is only
     *         accurate, if the cache collects statistics with {@link
     *         Accuracy#bestEffort} or higher level statistics are collected.
     */
    public long getEvictions() {

      return evictions;
    }

    /**
     * Get statistics for cached entries found in the cache. The time is
     * measured in nanoseconds.
     *
     * @return Statistics of nanoseconds taken for finding entries in the cache.
     *         This is only collected, if the cache collects statistics with
     *         {@link Accuracy#bestEffort} or higher level statistics are
     *         collected.
     */
    public NumericCounterStatistics getGetTimeStats() {

      return getTimeStats;
    }

    /**
     * Obtain the time the cache was last accessed in milliseconds elapsed from
     * the January 1 1970.
     *
     * @return The last access time.
     */
    public long getLastAccessTime() {

      return lastAccessTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {

      return "Size: " + size + ", Hits: " + hits + ", Misses: " + misses
        + ", Evictions: " + evictions + ", GetTimeStats: " + getTimeStats
        + ", LastAccessTime: " + lastAccessTime;
    }
  }

  /** Statistics for all layers. */
  private Statistics overall;

  /** Statistics for each of the layers. */
  private Map<String, Statistics> layers;

  /** The accuracy of the statistics. */
  private Accuracy accuracy;

  /**
   * Constructor.
   *
   * @param overallStats Statistics across all layers in the cache.
   * @param layerStatistics Statistics for each of the layers in the cache. Can
   *        be null.
   * @param accuracy The accuracy of the statistics.
   */
  public CacheStatistics(Statistics overallStats,
    Map<String, Statistics> layerStatistics, Accuracy accuracy) {

    overall = overallStats;
    this.accuracy = accuracy;
    if (layerStatistics != null) {
      layers = new HashMap<String, Statistics>(layerStatistics);
    }
  }

  /**
   * @return The accuracy level of the statistics.
   */
  public Accuracy getAccuracy() {

    return accuracy;
  }

  /**
   * @return Statistics gathered across all layers in the cache.
   */
  public Statistics getOverallStatistics() {

    return overall;
  }

  /**
   * @return An unmodifiable map of statistics objects for each of the layers in
   *         the cache or null, if no layers exist. The key of the map is the name
   *         of the layer and the value is its Statistics object.
   */
  public Map<String, Statistics> getLayerStatistics() {

    return layers != null ? Collections.unmodifiableMap(layers) : null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {

    return "Overall: " + overall + " Layers: " + layers;
  }
}
