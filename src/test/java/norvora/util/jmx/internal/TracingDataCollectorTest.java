/*
 * Turns on transaction tracing and records interactions through the in-flight collector's started
 * and ended calls, then reads the trace as XML. A nested ejb call shows up as its own node beside
 * the web node, each with a count. After a URL filter is set and the configuration changes, a web
 * entry must match the filter while ejb entries are kept, and the earlier non-matching entry is
 * gone from the trace.
 */
package norvora.util.jmx.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.configuration.internal.NorvoraConfigurationManager;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Transaction tracing through the in-flight collector.
 */
class TracingDataCollectorTest {

  static {
    System.setProperty("norvora.jmx.transaction_tracing_enabled", "true");
  }

  private static void interaction(ApplicationLayer layer, String target, Runnable nested) {

    InFlightDataCollector collector = NorvoraJMX.getInFlightDataCollector();
    // started returns the id that ended must receive. The nested work runs in between, so it is
    // recorded inside this interaction.
    UUID id = collector.started(layer, new InFlightData("user", target));
    nested.run();
    collector.ended(id);
  }

  @Test
  void tracedInteractionsComeBackAsXmlAndTheUrlFilterKeepsMatchingWebEntries() {

    InFlightDataCollector collector = NorvoraJMX.getInFlightDataCollector();
    assertTrue(collector.isEnabled());
    interaction(ApplicationLayer.web, "http://h/keep", () -> interaction(
      ApplicationLayer.ejb, "save", () -> { }));
    interaction(ApplicationLayer.web, "http://h/drop", () -> { });
    String xml = collector.getTracingDataCollector().getTracingDataAsXML();
    // One web interaction with a nested ejb call gives count 1 on each node.
    assertTrue(xml.contains("<NODE CLASS='web' METHOD='http://h/keep' COUNT='1'"), xml);
    assertTrue(xml.contains("<NODE CLASS='ejb' METHOD='save' COUNT='1'"), xml);
    assertTrue(xml.contains("METHOD='http://h/drop'"), xml);
    assertTrue(xml.endsWith("</NORVORA_TRANSACTION_TRACE>"));

    System.setProperty("norvora.jmx.transaction_tracing_url_filter", ".*keep");
    // The change notification makes the collector apply the new filter.
    NorvoraConfigurationManager.configurationChanged();
    interaction(ApplicationLayer.web, "http://h/keep", () -> { });
    interaction(ApplicationLayer.web, "http://h/drop", () -> { });
    interaction(ApplicationLayer.ejb, "other", () -> { });
    xml = collector.getTracingDataCollector().getTracingDataAsXML();
    assertTrue(xml.contains("METHOD='http://h/keep'"), xml);
    assertTrue(xml.contains("METHOD='other'"), xml);
    // Neither the new nor the earlier non-matching URL appears in the trace.
    assertFalse(xml.contains("drop"), xml);
  }
}
