/*
 * Checks the installed configuration as read from system properties. Values are trimmed, hex and
 * long values are parsed, "YES" counts as true, and missing keys give null or false. The runtime
 * flags follow from the vendor property. It then tests observer notification of changed keys.
 * install keeps an installed configuration of the same kind but replaces it with a web one, while
 * forceInstall puts a new EJB one in place.
 */
package norvora.util.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.configuration.internal.NorvoraConfigurationEJB;
import norvora.util.configuration.internal.NorvoraConfigurationManager;
import norvora.util.configuration.internal.NorvoraConfigurationWeb;
import norvora.util.runtime.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The installed configuration, its observers and the runtime flags.
 */
class ConfigurationTest {

  static {
    // A vendor value makes runningInAppServer true.
    System.setProperty("norvora.environment.as.vendor", "sap");
    System.setProperty("test.string", " text ");
    // Hex notation parsed by getInt: 0x1F gives 31.
    System.setProperty("test.int", "0x1F");
    // Beyond int range, so it is read with getLong.
    System.setProperty("test.long", "5000000000");
    System.setProperty("test.bool", "YES");
  }

  @Test
  void gettersObserversAndInstallation() {

    NorvoraConfiguration conf = NorvoraConfigurationUtil.getConfiguration();
    assertTrue(conf instanceof NorvoraConfigurationEJB);
    assertEquals("text", conf.getString("test.string"));
    assertEquals(Integer.valueOf(31), conf.getInt("test.int"));
    assertEquals(Long.valueOf(5000000000L), conf.getLong("test.long"));
    assertTrue(conf.getBoolean("test.bool"));
    // A missing key gives false from getBoolean and null from getInt.
    assertFalse(conf.getBoolean("test.missing"));
    assertNull(conf.getInt("test.missing"));
    assertTrue(RuntimeEnvironment.runningInAppServer());
    assertFalse(RuntimeEnvironment.runningOnZOS());

    List<Object> changed = new ArrayList<Object>();
    // The observer gets the changed key as the update argument.
    conf.getObservable().addObserver((o, key) -> changed.add(key));
    System.setProperty("test.int", "7");
    System.setProperty("test.string", "other");
    // Rereads the watched keys. Only test.int and test.string changed, so exactly two
    // notifications come.
    NorvoraConfigurationManager.configurationChanged();
    assertEquals(Integer.valueOf(7), conf.getInt("test.int"));
    assertTrue(changed.containsAll(Arrays.asList("test.int", "test.string")));
    assertEquals(2, changed.size());

    // Installing another EJB configuration keeps the one already installed.
    NorvoraConfigurationManager.install(new NorvoraConfigurationEJB());
    assertSame(conf, NorvoraConfigurationUtil.getConfiguration());
    // A web configuration does replace it, and its constructor's vendor wins over the system
    // property.
    NorvoraConfigurationManager.install(new NorvoraConfigurationWeb("IBM"));
    NorvoraConfiguration web = NorvoraConfigurationUtil.getConfiguration();
    assertTrue(web instanceof NorvoraConfigurationWeb);
    assertEquals("IBM", web.getString("norvora.environment.as.vendor"));
    NorvoraConfigurationEJB forced = new NorvoraConfigurationEJB();
    NorvoraConfigurationManager.forceInstall(forced);
    assertSame(forced, NorvoraConfigurationUtil.getConfiguration());
    // Reading test.int through the forced configuration makes it watched there.
    forced.getInt("test.int");
    System.setProperty("test.string", " other ");
    // Trimmed, the new value equals the old "other", so it does not count as a change.
    assertEquals("other", forced.getString("test.string"));
    System.setProperty("test.int", "8");
    changed.clear();
    NorvoraConfigurationManager.configurationChanged();
    // The observer added to the first configuration still hears changes after forceInstall, and
    // only test.int changed.
    assertEquals(Arrays.asList("test.int"), changed);
  }
}
