/*
 * Drives requests through ExampleClient against /JMXStats.do and checks four things in order. A
 * recorded URL statistic comes back in a zip that holds exactly two entries: the statistics XML
 * and an XSL stylesheet. A reset request removes that statistic. Changing the download username,
 * the download-allowed flag or the monitoring flag each turns the page into a 404. Each property
 * change is followed by NorvoraConfigurationManager.configurationChanged(), and the properties
 * stay set in the JVM afterwards.
 */
package norvora.util.jmx.internal.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.example.ExampleClient;
import norvora.util.configuration.internal.NorvoraConfigurationManager;
import norvora.util.jmx.internal.web.enduser.mbean.NorvoraEndUserStats;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * JMXStats.do downloads and resets the statistics for the configured
 * user only.
 */
class JMXStatsFilterTest {

  static {
    ExampleClient.configure();
  }

  @Test
  void configuredUserDownloadsAndResetsOthersGoDownTheChain() throws Exception {

    ExampleClient client = new ExampleClient();
    try {
      client.get("/index.html");
      NorvoraEndUserStats.addEndUserURLStats("http://h/page", 10, 0, 0);
      ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(client.get("/JMXStats.do")));
      List<String> names = new ArrayList<String>();
      String xml = null;
      // Each entry is read to its end before getNextEntry moves on, because ZipInputStream reads
      // only the current entry's bytes.
      for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
        names.add(e.getName());
        String text = new String(ExampleClient.readAll(zip), "UTF-8");
        if ("JMXStats.xml".equals(e.getName())) {
          xml = text;
        } else {
          // Any entry other than JMXStats.xml must be the stylesheet.
          assertTrue(text.contains("<xsl:stylesheet"));
        }
      }
      assertEquals(200, client.status);
      // Exactly two entries, one of them JMXStats.xsl, means the other must be JMXStats.xml, so
      // xml is set.
      assertEquals(2, names.size(), names.toString());
      assertTrue(names.contains("JMXStats.xsl"));
      assertTrue(xml.contains("<CDITEM NAME='URL'><![CDATA[http://h/page]]>"), xml);

      client.get("/JMXStats.do?action=reset");
      assertEquals(200, client.status);
      assertFalse(new String(client.get("/JMXStats.do"), "ISO-8859-1").contains("http://h/page"));

      System.setProperty("norvora.jmx.download_statistics_username", "someone");
      // Without this call the new property values are not expected to take effect before the next
      // request.
      NorvoraConfigurationManager.configurationChanged();
      client.get("/JMXStats.do");
      assertEquals(404, client.status);
      // Puts the username back to admin, so that only the allowed flag can cause the next 404.
      System.setProperty("norvora.jmx.download_statistics_username", "admin");
      System.setProperty("norvora.jmx.download_statistics_allowed", "false");
      NorvoraConfigurationManager.configurationChanged();
      client.get("/JMXStats.do");
      assertEquals(404, client.status);
      // Re-allows downloads, so that only the monitoring flag can cause the last 404.
      System.setProperty("norvora.jmx.download_statistics_allowed", "true");
      System.setProperty("norvora.jmx.monitoring_enabled", "false");
      NorvoraConfigurationManager.configurationChanged();
      client.get("/JMXStats.do");
      assertEquals(404, client.status);
    } finally {
      // Stops the server even when an assertion fails.
      client.server.stop();
    }
  }
}
