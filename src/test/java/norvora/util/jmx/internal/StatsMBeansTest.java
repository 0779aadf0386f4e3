/*
 * Reads the open-data tables of the statistics MBeans after driving the code they observe. For
 * caches it covers the global group, a live snapshot of a thread-local multi-instance cache, and
 * aggregated rows left by a garbage-collected multi-instance cache once another cache purges.
 * Reset empties the aggregated rows and zeroes the hits. The other tables give per-key access
 * counts, extension-point counts with average and maximum times, and per-URL averaged render
 * times.
 */
package norvora.util.jmx.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.cache.Cache;
import norvora.util.cache.CacheManager;
import norvora.util.cache.internal.impl.MultiInstanceCache;
import norvora.util.cache.internal.impl.ThreadLocalCacheGroup;
import norvora.util.cache.internal.mbean.NorvoraCacheStats;
import norvora.util.configuration.NorvoraConfigurationUtil;
import norvora.util.configuration.internal.mbean.NorvoraConfigurationStats;
import norvora.util.jmx.internal.extpoints.mbean.NorvoraExtensionPointsStats;
import norvora.util.jmx.internal.web.enduser.mbean.NorvoraEndUserStats;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.jupiter.api.Test;

/**
 * The tables of the statistics MBeans.
 */
class StatsMBeansTest {

  static {
    System.setProperty("norvora.jmx.monitoring_enabled", "true");
    System.setProperty("counted.key", "v");
  }

  @Test
  void cacheStatisticsTables() throws Exception {

    NorvoraCacheStats mbean = new NorvoraCacheStats();
    Cache<String, String> global = CacheManager.getDefaultCacheGroup().getCache("global");
    global.put("a", "1");
    global.get("a");
    TabularData rows = mbean.getGlobalCacheStats();
    // The cache has three rows, keyed by group, cache and a row kind, one of them "overall".
    assertEquals(3, rows.size());
    CompositeData overall = rows.get(new Object[] {"norvora-group", "global", "overall"});
    // One hit from the get, and size 1 from the put.
    assertEquals(1L, overall.get("Hits"));
    assertEquals(1L, overall.get("Size"));

    // The thread-local group hands out a MultiInstanceCache, whose instance name keys its snapshot
    // row.
    MultiInstanceCache<String, String> live = (MultiInstanceCache<String, String>)
      CacheManager.getThreadLocalCacheGroup().<String, String> getCache("local");
    live.put("a", "1");
    live.get("a");
    CompositeData snapshot = mbean.getMultiInstanceCacheStatsSnapshot().get(new Object[] {
      ThreadLocalCacheGroup.CACHE_GROUP_NAME, "local", live.getInstanceName(), "overall"});
    assertEquals(1L, snapshot.get("Hits"));

    // A cache that is collected hands its statistics on when another cache purges.
    collected();
    // Up to 100 rounds of 20 ms each. Every round requests a collection and puts into the live
    // cache so it purges, and the loop stops once an aggregated row appears.
    for (int i = 0; i < 100 && mbean.getMultiInstanceCacheStatsAggregated().isEmpty(); i++) {
      System.gc();
      Thread.sleep(20);
      live.put("b", "2");
    }
    CompositeData aggregated = mbean.getMultiInstanceCacheStatsAggregated().get(
      new Object[] {"group", "collected", "overall"});
    // Two misses from the collected cache's two gets, contributed by one sample.
    assertEquals(2L, aggregated.get("Misses"));
    assertEquals(1L, aggregated.get("Sample count"));
    // With differentiators, the cache name and differentiator are joined with '#'.
    assertEquals(2L, mbean.getMultiInstanceCacheStatsAggregatedWithDifferentiators()
      .get(new Object[] {"group", "collected#diff", "overall"}).get("Misses"));

    mbean.reset();
    // Reset empties the aggregated rows and zeroes the global hits, but keeps the global row.
    assertTrue(mbean.getMultiInstanceCacheStatsAggregated().isEmpty());
    assertEquals(0L, mbean.getGlobalCacheStats()
      .get(new Object[] {"norvora-group", "global", "overall"}).get("Hits"));
  }

  /**
   * Makes a multi-instance cache with a differentiator and two misses, and
   * lets it go.
   */
  private static void collected() {

    // The group is named "group", the cache "collected", the instance "instance" and the
    // differentiator "diff". These names form the aggregated row keys.
    MultiInstanceCache<String, String> cache = new MultiInstanceCache<String, String>(
      new ThreadLocalCacheGroup() {
        @Override
        public String getName() {
          return "group";
        }
      }, "collected", "instance", "diff");
    // Two gets of absent keys with no loader give two misses.
    cache.get("x");
    cache.get("y");
  }

  @Test
  void configurationExtensionPointAndEndUserTables() throws Exception {

    NorvoraConfigurationUtil.getConfiguration().getString("counted.key");
    NorvoraConfigurationUtil.getConfiguration().getString("counted.key");
    NorvoraConfigurationStats conf = new NorvoraConfigurationStats();
    CompositeData row = conf.getConfigurationParameters().get(new Object[] {"counted.key"});
    assertEquals("v", row.get("Value"));
    assertEquals("string", row.get("Type"));
    // Two reads give an access count of 2, with type "string".
    assertEquals(2L, row.get("Access count"));
    conf.reset();
    // Reset zeroes the count but keeps the row.
    assertEquals(0L, conf.getConfigurationParameters().get(new Object[] {"counted.key"})
      .get("Access count"));

    NorvoraExtensionPointsStats eps = new NorvoraExtensionPointsStats();
    // Times of 10 and 30 ms, with only the second marked as an error.
    NorvoraExtensionPointsStats.addExtensionPointStats("ep", 10, false);
    NorvoraExtensionPointsStats.addExtensionPointStats("ep", 30, true);
    CompositeData ep = eps.getExtensionPointsStats().get(new Object[] {"ep"});
    assertEquals(2L, ep.get("Invocations"));
    assertEquals(1L, ep.get("Errors"));
    // The elapsed time is the average (10+30)/2 = 20, and the maximum is 30.
    assertEquals(20L, ep.get("Elapsed time(ms)"));
    assertEquals(30L, ep.get("Max elapsed time(ms)"));

    NorvoraEndUserStats eus = new NorvoraEndUserStats();
    NorvoraEndUserStats.addEndUserURLStats("http://h/p", 100, 20, 0);
    NorvoraEndUserStats.addEndUserURLStats("http://h/p", 300, 40, 0);
    CompositeData url = eus.getURLStats().get(new Object[] {"http://h/p"});
    assertEquals(2L, url.get("Invocations"));
    // Each render time is averaged: (100+300)/2 = 200, (20+40)/2 = 30, and 0.
    assertEquals(200L, url.get("RenderTime1(ms)"));
    assertEquals(30L, url.get("RenderTime2(ms)"));
    assertEquals(0L, url.get("RenderTime3(ms)"));
    eus.reset();
    // Unlike the configuration table, reset removes the URL rows entirely.
    assertTrue(eus.getURLStats().isEmpty());
  }
}
