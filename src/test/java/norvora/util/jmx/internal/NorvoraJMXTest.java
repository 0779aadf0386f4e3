/*
 * Registers the MBeans configured for the ejb and web containers, streams their statistics as XML,
 * resets them and unregisters one container at a time. The ejb list mixes a class with an
 * interface named after '#', an entry starting with '#', and a cache MBean. The stream counts show
 * that two ejb entries plus the single web entry become MBeans.
 */
package norvora.util.jmx.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.configuration.NorvoraConfigurationUtil;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The default JMX agent: configured MBeans, statistics stream,
 * reset and unregistration per container.
 */
class NorvoraJMXTest {

  static {
    System.setProperty("norvora.jmx.monitoring_enabled", "true");
    System.setProperty("norvora.jmx.configured_mbeans_ejb",
      "norvora.util.configuration.internal.mbean.NorvoraConfigurationStats#"
      + "norvora.util.configuration.internal.mbean.NorvoraConfigurationStatsMBean, #x "
      + "no.such.Stats,norvora.util.cache.internal.mbean.NorvoraCacheStats");
    System.setProperty("norvora.jmx.configured_mbeans_web",
      "norvora.util.jmx.internal.extpoints.mbean.NorvoraExtensionPointsStats");
    System.setProperty("some.key", "value");
  }

  @Test
  void configuredMBeansAreRegisteredStreamedResetAndUnregistered() throws Exception {

    // Nothing has been registered yet, so there are no statistics.
    assertNull(NorvoraJMX.getStatistics());
    NorvoraJMX.registerMBeans(NorvoraJMX.ContainerType.Ejb);
    NorvoraJMX.registerMBeans(NorvoraJMX.ContainerType.Web);
    // One read gives some.key an access count of 1 in the configuration table.
    NorvoraConfigurationUtil.getConfiguration().getString("some.key");

    // Three MBeans: two from the ejb list and one from the web list.
    String xml = stream(3);
    assertTrue(xml.startsWith("<?xml version='1.0' encoding='UTF-8'?>"), xml);
    assertTrue(xml.contains("<MBEAN NAME='norvora.util.configuration.internal.mbean"
      + ".NorvoraConfigurationStats'><ATTR NAME='ConfigurationParameters'"), xml);
    assertTrue(xml.contains("<MBEAN NAME='norvora.util.cache.internal.mbean"
      + ".NorvoraCacheStats'>"), xml);
    assertTrue(xml.contains("<CD><CDITEM NAME='Access count'><![CDATA[1]]></CDITEM>"
      + "<CDITEM NAME='Parameter'><![CDATA[some.key]]></CDITEM>"), xml);
    assertTrue(xml.endsWith("</STATS>"));

    // Reset sets the count back to 0, but the some.key row remains.
    NorvoraJMX.getStatistics().reset();
    assertTrue(stream(3).contains("<CD><CDITEM NAME='Access count'><![CDATA[0]]></CDITEM>"
      + "<CDITEM NAME='Parameter'><![CDATA[some.key]]></CDITEM>"));

    NorvoraJMX.unregisterMBeans(NorvoraJMX.ContainerType.Web);
    // Two MBeans remain after the web container is removed.
    stream(2);
    NorvoraJMX.unregisterMBeans(NorvoraJMX.ContainerType.Ejb);
    // With both containers unregistered, no statistics remain.
    assertNull(NorvoraJMX.getStatistics());
  }

  private static String stream(int mbeans) throws Exception {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    NorvoraJMX.getStatistics().stream(out);
    String xml = out.toString("UTF-8");
    // Splitting on the element start gives one part more than there are MBEAN elements.
    assertEquals(mbeans, xml.split("<MBEAN ").length - 1);
    return xml;
  }
}
