package norvora.util.jmx.internal;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * For one application server vendor, the agent that the vendor selects
 * registers an MBean and finds it again among the statistics MBeans. Each
 * subclass names its vendor, in a JVM of its own.
 */
abstract class AgentCheck {

  /** What NorvoraJMX logs as severe, such as a failed agent. */
  static final List<LogRecord> stSevere = new ArrayList<LogRecord>();

  static {
    Logger.getLogger("norvora.util.jmx.internal.NorvoraJMX").addHandler(new Handler() {

      @Override
      public void publish(LogRecord record) {
        if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
          stSevere.add(record);
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    System.setProperty("norvora.jmx.configured_mbeans_ejb",
      "norvora.util.jmx.internal.extpoints.mbean.NorvoraExtensionPointsStats");
  }

  /**
   * Selects the vendor.
   *
   * @param vendor The value of norvora.environment.as.vendor.
   */
  static void vendor(String vendor) {

    System.setProperty("norvora.environment.as.vendor", vendor);
  }

  @Test
  void selectedAgentRegistersAndFindsTheMBean() throws Exception {

    NorvoraJMX.registerMBeans(NorvoraJMX.ContainerType.Ejb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    NorvoraJMX.getStatistics().stream(out);
    assertTrue(out.toString("UTF-8").contains("<MBEAN NAME='norvora.util.jmx.internal"
      + ".extpoints.mbean.NorvoraExtensionPointsStats'><ATTR NAME='ExtensionPointsStats'"));
    assertTrue(stSevere.isEmpty(), () -> stSevere.get(0).getMessage());
    NorvoraJMX.unregisterMBeans(NorvoraJMX.ContainerType.Ejb);
    assertNull(NorvoraJMX.getStatistics());
  }
}
