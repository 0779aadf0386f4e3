/*
 * Drives the start-up order. The web start-up fails before the server (EJB) one has run. The
 * server start-up installs an EJB configuration and registers the ejb-container MBeans, then the
 * web start-up installs a web configuration with its own vendor. An observer added to the server
 * configuration still receives changes read through the web one. MBeans are unregistered per
 * container at the end.
 */
package norvora.util.internal.perfinf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.configuration.NorvoraConfiguration;
import norvora.util.configuration.NorvoraConfigurationUtil;
import norvora.util.configuration.internal.NorvoraConfigurationEJB;
import norvora.util.configuration.internal.NorvoraConfigurationManager;
import norvora.util.configuration.internal.NorvoraConfigurationWeb;
import norvora.util.internal.perfinf.web.PerfInfInit;
import norvora.util.jmx.internal.NorvoraJMX;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The server start-up, then the web one with the web configuration.
 */
class PerfInfInitTest {

  static {
    // Monitoring must be on for getStatistics to return a value. The two lists name one MBean per
    // container.
    System.setProperty("norvora.jmx.monitoring_enabled", "true");
    System.setProperty("norvora.jmx.configured_mbeans_ejb",
      "norvora.util.configuration.internal.mbean.NorvoraConfigurationStats");
    System.setProperty("norvora.jmx.configured_mbeans_web",
      "norvora.util.jmx.internal.web.enduser.mbean.NorvoraEndUserStats");
    System.setProperty("web.key", "1");
  }

  @Test
  void serverThenWebStartUp() throws Exception {

    // The web start-up throws while the server start-up has not run.
    assertThrows(RuntimeException.class, () -> PerfInfInit.get().initIfNeeded());

    norvora.util.internal.perfinf.ejb.PerfInfInit.get().initIfNeeded();
    assertTrue(norvora.util.internal.perfinf.ejb.PerfInfInit.get().isInitialised());
    NorvoraConfiguration server = NorvoraConfigurationUtil.getConfiguration();
    assertTrue(server instanceof NorvoraConfigurationEJB);
    assertNotNull(NorvoraJMX.getStatistics());
    List<Object> changed = new ArrayList<Object>();
    server.getObservable().addObserver((o, key) -> changed.add(key));

    // Non-mock setup with vendor BEA, which the installed web configuration then reports.
    PerfInfInit.get().setup(false, "BEA");
    PerfInfInit.get().initIfNeeded();
    assertTrue(PerfInfInit.get().isInitialised());
    NorvoraConfiguration web = NorvoraConfigurationUtil.getConfiguration();
    assertTrue(web instanceof NorvoraConfigurationWeb);
    assertEquals("BEA", web.getString("norvora.environment.as.vendor"));
    // Reading web.key makes it watched, so the change below is reported.
    web.getString("web.key");
    System.setProperty("web.key", "2");
    NorvoraConfigurationManager.configurationChanged();
    assertTrue(changed.contains("web.key"));
    NorvoraJMX.unregisterMBeans(NorvoraJMX.ContainerType.Ejb);
    // Statistics stay available while the web container's MBean is still registered.
    assertNotNull(NorvoraJMX.getStatistics());
    NorvoraJMX.unregisterMBeans(NorvoraJMX.ContainerType.Web);
  }
}
