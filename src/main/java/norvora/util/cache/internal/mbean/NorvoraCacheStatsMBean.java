package norvora.util.cache.internal.mbean;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

/**
 * Interface to NORVORA cache statistics over JMX.
 */
public interface NorvoraCacheStatsMBean {

  /**
   * Returns the Norvora cache statistics
   * 
   * @return A tabular data object containing information for all registered
   *         Norvora caches.
   * @throws OpenDataException If the call to the underlying methods throws an
   *           exception
   */
  public TabularData getGlobalCacheStats() throws OpenDataException;

  /**
   * Returns the multi instance cache statistics. Multi instance cache
   * statistics are collected from all multi instance caches and aggregated
   * according to cache group and cache. The cache instance per process is not
   * taken into account.
   * 
   * @return A tabular data object containing information for all registered
   *         multi instance caches.
   * @throws OpenDataException If the call to the underlying methods throws an
   *           exception
   * @see NorvoraCacheStatsMBean#getMultiInstanceCacheStatsAggregatedWithDifferentiators()
   */
  public TabularData getMultiInstanceCacheStatsAggregated() throws OpenDataException;

  /**
   * Returns a snapshot of the current multi instance cache statistics.
   * 
   * @return A tabular data object containing information for all registered and
   *         not garbage collected multi instance caches.
   * @throws OpenDataException If the call to the underlying methods throws an
   *           exception
   */
  public TabularData getMultiInstanceCacheStatsSnapshot() throws OpenDataException;

  /**
   * Returns the multi instance cache statistics. Multi instance cache
   * statistics are collected from all multi instance caches and aggregated
   * according to cache group and cache. An additional consideration is taken of
   * the statistics differentiator.
   * 
   * @return A tabular data object containing the aggregated statistics per
   *         cache and differentiator.
   * @throws OpenDataException If the call to the underlying methods throws an
   *           exception
   */
  public TabularData getMultiInstanceCacheStatsAggregatedWithDifferentiators() throws OpenDataException;

  /**
   * Resets all statistics counters of all norvora and multi instance cache
   * statistics.
   */
  public void reset();
}
