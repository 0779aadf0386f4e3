package norvora.util.jmx.extpoints;

import norvora.util.jmx.internal.ApplicationLayer;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.jmx.internal.InFlightData;
import norvora.util.jmx.internal.extpoints.mbean.NorvoraExtensionPointsStats;

import java.util.UUID;

/**
 * A public class that provides methods enabling external clients (i.e. using
 * the API) to inject JMX monitoring of their extension points.
 */
public final class ExtensionPointMonitoring {

  private ExtensionPointMonitoring() {

  }

  /**
   * Executes an internal method related to an extension point and provides
   * timings via JMX.
   * 
   * @param extensionPoint
   *          a String representing the extension point being called
   * @param run
   *          a Runnable object whose run method is to be executed. Use of
   *          runnable rather than Callable in order to not force methods to be
   *          declaring an exception to be thrown.
   * @throws RuntimeException
   *           any Runtime exception thrown by run is being rethrown to the
   *           caller
   */
  public static void executeExtensionPoint(String extensionPoint, Runnable run) {

    boolean jmxEnabled = NorvoraJMX.isJmxMonitoringEnabled();

    UUID uuid = null; // in-flight call identifier

    try {

      if (jmxEnabled) {

        // Order of the checking in the following if statement is important
        // (i.e. isEnabled() not checked if isJmxMonitoringEnabled() returns
        // false).
        if (NorvoraJMX.getInFlightDataCollector().isEnabled()) {

          // Recorded in the ejb layer under the generic "-" user, with "[EP]" prefixed to mark the
          // context as an extension point.
          uuid = NorvoraJMX.getInFlightDataCollector().started(
            ApplicationLayer.ejb,
            new InFlightData("-", "[EP]" + extensionPoint));

        }
      }

      // Timing and statistics are recorded even when monitoring is off; only the in-flight record
      // depends on the flags.
      long start = System.currentTimeMillis();

      boolean error = false;

      try {

        // Only runtime exceptions set the error flag. An Error is still timed but is recorded with
        // error false.
        run.run();

      } catch (RuntimeException e) {

        error = true;
        throw e; // rethrow

      } finally {

        // Wall-clock milliseconds, so a system clock change during the call skews the value.
        long elapsedTime = System.currentTimeMillis() - start;

        NorvoraExtensionPointsStats.addExtensionPointStats(extensionPoint,
          elapsedTime, error);

      }

    } finally {
      
      // The inner finally has already recorded statistics by the time the in-flight entry is
      // ended.
      if (uuid != null) {
        NorvoraJMX.getInFlightDataCollector().ended(uuid);
      }

    }

  }

}
