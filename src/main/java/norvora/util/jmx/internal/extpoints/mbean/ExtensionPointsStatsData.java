package norvora.util.jmx.internal.extpoints.mbean;

import norvora.util.jmx.NumericCounterStatistics;
import norvora.util.jmx.NumericCounterStatisticsAggregator;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stores information for all extension points.
 */
class ExtensionPointsStatsData {

  /** The statistics per extension point. */
  private final Map<String, Stats> epStats;

  /**
   * Stores statistics for one extension point.
   */
  static class Stats {
    private NumericCounterStatisticsAggregator elapsedTimeStats =
        new NumericCounterStatisticsAggregator();

    private AtomicLong errors = new AtomicLong(0);

    /**
     * @see ExtensionPointsStatsData#add(String, long, boolean)
     * 
     * @param et
     *          The elapsed time.
     * @param error
     *          Whether the invocation was an error.
     */
    void add(long et, boolean error) {

      // Whenever the aggregator's add returns true, the error count is zeroed with it. An error is
      // counted only when add returns false.
      if (elapsedTimeStats.add(et)) {
        errors.set(0);
      } else {
        if (error) {
          // If the count wraps past Long.MAX_VALUE to a negative value, the elapsed-time aggregate
          // is reset as well.
          if (errors.incrementAndGet() < 0) {
            elapsedTimeStats.reset();
          }
        }
      }
    }

    /**
     * The statistics for the elapsed time of the extension point.
     * 
     * @return The aggregated statistics.
     */
    NumericCounterStatistics getElapsedTimeStats() {
      return elapsedTimeStats.getAll();
    }

    /**
     * The number of invocations.
     * 
     * @return The number of invocations.
     */
    long getInvocations() {
      return elapsedTimeStats.getNumberOfSamples();
    }

    /**
     * The number of errors.
     * 
     * @return The number of errors.
     */
    long getErrors() {
      return errors.get();
    }
  }

  /**
   * Default constructor.
   */
  public ExtensionPointsStatsData() {
    // A concurrent map lets rows be exported while invocations add entries, without a
    // ConcurrentModificationException.
    this.epStats = new ConcurrentHashMap<String, Stats>();
  }

  /**
   * Retrieves the statistics mapped by extension point name.
   * 
   * @return A read-only map of the stats.
   */
  Map<String, Stats> getStats() {
    // The view is live: later additions and resets show through it, and the Stats values are not
    // copies.
    return Collections.unmodifiableMap(this.epStats);
  }

  /**
   * Adds statistics for an extension point.
   * 
   * @param extensionPoint
   *          The name of the extension point.
   * @param elapsedTime
   *          The elapsed time of the invocation in milliseconds (not
   *          negative).
   * @param error
   *          Whether the invocation resulted in an error.
   */
  void add(String extensionPoint, long elapsedTime, boolean error) {

    Stats data = getStatsForExtensionPoint(extensionPoint);
    data.add(elapsedTime, error);
  }

  /**
   * Retrieves the statistics for an extension point.
   * 
   * @param extensionPoint
   *          The path name of the extension point.
   * @return The stats for the extension point.
   */
  private Stats getStatsForExtensionPoint(String extensionPoint) {

    // Each name gets one Stats object the first time it is seen. A null name makes
    // ConcurrentHashMap throw NullPointerException.
    Stats data = this.epStats.get(extensionPoint);

    if (data == null) {
      data = this.epStats.computeIfAbsent(extensionPoint, k -> new Stats());
    }
    return data;
  }

  /**
   * Removes all data and statistics.
   */
  void reset() {
    this.epStats.clear();
  }
}
