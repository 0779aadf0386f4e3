/*
 * Accumulates cache statistics samples in a concurrent three-level map: cache group, then cache,
 * then differentiator, then Stats. add records each CacheStatistics sample under its
 * differentiator and, when one is given, again under "-", so the "-" entry gathers every sample
 * for that cache. The two getters build fresh HashMap trees over the same live Stats objects, one
 * holding only the "-" entries and the other everything else. reset drops all entries.
 */
package norvora.util.cache.internal.mbean;

import norvora.util.cache.CacheStatistics;
import norvora.util.jmx.NorvoraMBeanUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class MultiInstanceCacheStatsData {

  /**
   * A null differentiator is stored under this key, which also serves as the aggregate over all
   * differentiators of a cache.
   */
  private final static String kNoDifferentiator = "-";

  private final Map<String, Map<String, Map<String, Stats>>> cacheStats =
      new ConcurrentHashMap<>();

  /**
   * Keeps running sums of each sample's overall hits, misses, size, evictions and average get
   * time, plus the sample count; each getter passes one sum and the count to
   * NorvoraMBeanUtil.calculateAvg and casts the result to long.
   */
  public static class Stats {

    private AtomicLong count = new AtomicLong();
    private AtomicLong hitsSum = new AtomicLong();
    private AtomicLong missesSum = new AtomicLong();
    private AtomicLong sizeSum = new AtomicLong();
    private AtomicLong evictionsSum = new AtomicLong();
    private AtomicLong averageGetTimeSum = new AtomicLong();

    /**
     * These five sum counters, without count, are passed to every increment call together with
     * kResetValues.
     */
    private AtomicLong[] all = {hitsSum, missesSum, sizeSum, evictionsSum,
      averageGetTimeSum};

    private final static long[] kResetValues = new long[5];

    public long getHits() {
      return (long) NorvoraMBeanUtil.calculateAvg(hitsSum, count);
    }

    public long getMisses() {
      return (long) NorvoraMBeanUtil.calculateAvg(missesSum, count);
    }

    public long getSize() {
      return (long) NorvoraMBeanUtil.calculateAvg(sizeSum, count);
    }

    public long getEvictions() {
      return (long) NorvoraMBeanUtil.calculateAvg(evictionsSum, count);
    }

    public long getAverageGetTime() {
      return (long) NorvoraMBeanUtil.calculateAvg(averageGetTimeSum, count);
    }

    public long getSampleCount() {
      return count.get();
    }

    /**
     * The six increments are separate atomic steps, so a concurrent reader can see count already
     * raised while some sums still lack this sample.
     */
    public void add(CacheStatistics stats) {
      NorvoraMBeanUtil.increment(count, 1L, all, kResetValues);
      NorvoraMBeanUtil.increment(hitsSum, stats.getOverallStatistics().getHits(),
          all, kResetValues);
      NorvoraMBeanUtil.increment(missesSum,
          stats.getOverallStatistics().getMisses(), all, kResetValues);
      NorvoraMBeanUtil.increment(sizeSum, stats.getOverallStatistics().getSize(),
          all, kResetValues);
      NorvoraMBeanUtil.increment(evictionsSum,
          stats.getOverallStatistics().getEvictions(), all, kResetValues);
      // The average get time is truncated before summing, so 2.7 adds 2.
      NorvoraMBeanUtil.increment(averageGetTimeSum,
          (long) stats.getOverallStatistics().getGetTimeStats().getAverage(),
          all, kResetValues);
    }
  }

  public MultiInstanceCacheStatsData() {
  }

  /**
   * A plain get serves the common case of an existing entry; computeIfAbsent runs only on a miss,
   * so threads creating the same level at once end up sharing one map or Stats.
   */
  private Stats getStats(final String cacheGroup, final String cache,
      final String differentiator) {

    String myDifferentiator = differentiator;
    if (myDifferentiator == null) {
      myDifferentiator = kNoDifferentiator;
    }

    Map<String, Map<String, Stats>> perCacheStats =
        cacheStats.get(cacheGroup);
    if (perCacheStats == null) {
      perCacheStats = cacheStats.computeIfAbsent(cacheGroup,
          k -> new ConcurrentHashMap<>());
    }

    Map<String, Stats> perDiffStats =
        perCacheStats.get(cache);
    if (perDiffStats == null) {
      perDiffStats = perCacheStats.computeIfAbsent(cache,
          k -> new ConcurrentHashMap<>());
    }

    Stats stats = perDiffStats.get(myDifferentiator);

    if (stats == null) {
      stats = perDiffStats.computeIfAbsent(myDifferentiator, k -> new Stats());
    }
    return stats;
  }

  /**
   * Because add always records into the "-" entry, each cache normally maps to a Stats here; the
   * maps are new, but the Stats are live and keep changing.
   */
  public Map<String, Map<String, Stats>> getStatsWithoutDifferentiator() {

    Map<String, Map<String, Stats>> ret =
        new HashMap<>();

    for(Map.Entry<String, Map<String, Map<String, Stats>>> me : cacheStats
        .entrySet()) {

      String cacheGroup = me.getKey();
      // This local shadows the cacheStats field inside the loop.
      Map<String, Stats> cacheStats = new HashMap<>();
      ret.put(cacheGroup, cacheStats);

      for(Map.Entry<String, Map<String, Stats>> me2 : me.getValue().entrySet()) {
        String cache = me2.getKey();
        Stats stats = me2.getValue().get(kNoDifferentiator);
        cacheStats.put(cache, stats);
      }
    }

    return ret;
  }

  public Map<String, Map<String, Map<String, Stats>>>
      getStatsWithDifferentiator() {

    Map<String, Map<String, Map<String, Stats>>> ret =
        new HashMap<>();

    for(Map.Entry<String, Map<String, Map<String, Stats>>> me : cacheStats
        .entrySet()) {

      String cacheGroup = me.getKey();
      Map<String, Map<String, Stats>> cacheStats = new HashMap<>();
      ret.put(cacheGroup, cacheStats);

      for(Map.Entry<String, Map<String, Stats>> me2 : me.getValue().entrySet()) {

        String cache = me2.getKey();
        Map<String, Stats> diffStats = new HashMap<>();
        cacheStats.put(cache, diffStats);

        // A cache seen only without a differentiator ends up with an empty map here.
        for(Map.Entry<String, Stats> me3 : me2.getValue().entrySet()) {
          if (!me3.getKey().equals(kNoDifferentiator)) {
            diffStats.put(me3.getKey(), me3.getValue());
          }
        }

      }
    }

    return ret;
  }

  public void add(final String cacheGroup, final String cache,
      final String diff, final CacheStatistics stats) {
    Stats data = getStats(cacheGroup, cache, diff);
    data.add(stats);

    // Also update diff-agnostic data
    if (diff != null) {
      data = getStats(cacheGroup, cache, kNoDifferentiator);
      data.add(stats);
    }
  }

  /**
   * Stats already returned by the getters keep their values but receive no further samples.
   */
  public void reset() {
    cacheStats.clear();
  }
}
