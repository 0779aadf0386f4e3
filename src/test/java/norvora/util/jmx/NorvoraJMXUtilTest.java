/*
 * Tests runAndRecord and extension-point timing. runAndRecord keeps an in-flight record for the
 * custom layer only while its callable runs. A nested call's record points to its caller's record
 * by parent id. Checked exceptions are wrapped in CallableException, unchecked ones pass through,
 * and records are removed after failures too. Extension points run under an ejb in-flight record
 * whose target is prefixed "[EP]", and the extension-point MBean counts their invocations and
 * errors. The static block switches on the in-flight collection that the assertions read.
 */
package norvora.util.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.jmx.extpoints.ExtensionPointMonitoring;
import norvora.util.jmx.internal.ApplicationLayer;
import norvora.util.jmx.internal.InFlightData;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.jmx.internal.extpoints.mbean.NorvoraExtensionPointsStats;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import javax.management.openmbean.CompositeData;

import org.junit.jupiter.api.Test;

/**
 * In-flight records and extension-point timings.
 */
class NorvoraJMXUtilTest {

  static {
    System.setProperty("norvora.jmx.monitoring_enabled", "true");
    System.setProperty("norvora.jmx.in_flight_statistics_enabled", "true");
  }

  /**
   * Returns the collector's records for one layer, keyed by record id.
   */
  private static Map<UUID, InFlightData> inFlight(ApplicationLayer layer) {

    return NorvoraJMX.getInFlightDataCollector().getInFlightData(layer);
  }

  @Test
  void runAndRecordKeepsNestedInFlightRecordsWhileTheCallRuns() throws Exception {

    String result = NorvoraJMXUtil.runAndRecord(() -> {
      Map<UUID, InFlightData> outer = inFlight(ApplicationLayer.custom);
      // Inside the outer call exactly one record exists, carrying the given user and target and no
      // parent.
      assertEquals(1, outer.size());
      InFlightData data = outer.values().iterator().next();
      assertEquals("user", data.getUsername());
      assertEquals("outer", data.getTarget());
      assertNull(data.getParent());
      return NorvoraJMXUtil.runAndRecord(() -> {
        Map<UUID, InFlightData> both = inFlight(ApplicationLayer.custom);
        for (InFlightData d : both.values()) {
          if ("inner".equals(d.getTarget())) {
            // The inner record's parent must be the key of the outer record.
            assertTrue(outer.containsKey(d.getParent()));
            return "done";
          }
        }
        // Returned only if no inner record was found, which makes the result assertion fail.
        return "no inner record";
      }, "inner", "user");
    }, "outer", "user");
    assertEquals("done", result);
    // Both records are gone once the calls return.
    assertTrue(inFlight(ApplicationLayer.custom).isEmpty());

    IOException checked = new IOException("checked");
    NorvoraJMXUtil.CallableException e = assertThrows(NorvoraJMXUtil.CallableException.class,
      () -> NorvoraJMXUtil.runAndRecord(() -> {
        throw checked;
      }, "failing", "user"));
    // The checked exception is wrapped as the same instance, not a copy.
    assertSame(checked, e.getCause());
    IllegalStateException unchecked = new IllegalStateException();
    assertSame(unchecked, assertThrows(IllegalStateException.class,
      () -> NorvoraJMXUtil.runAndRecord(() -> {
        throw unchecked;
      }, "failing", "user")));
    // Records are removed even when the callable throws.
    assertTrue(inFlight(ApplicationLayer.custom).isEmpty());
  }

  @Test
  void extensionPointsAreTimedAndTheirErrorsCounted() throws Exception {

    // Created before the calls so its table holds both the successful and the failing invocation.
    NorvoraExtensionPointsStats mbean = new NorvoraExtensionPointsStats();
    ExtensionPointMonitoring.executeExtensionPoint("ep", () -> {
      assertEquals("[EP]ep", inFlight(ApplicationLayer.ejb).values().iterator().next().getTarget());
    });
    assertThrows(IllegalStateException.class,
      () -> ExtensionPointMonitoring.executeExtensionPoint("ep", () -> {
        throw new IllegalStateException();
      }));
    assertTrue(inFlight(ApplicationLayer.ejb).isEmpty());
    CompositeData row = mbean.getExtensionPointsStats().get(new Object[] {"ep"});
    // Two invocations including the failing one, and one error.
    assertEquals(2L, row.get("Invocations"));
    assertEquals(1L, row.get("Errors"));
  }
}
