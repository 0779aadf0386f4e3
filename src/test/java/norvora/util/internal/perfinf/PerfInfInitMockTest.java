/*
 * Runs the web start-up with the mock flag and vendor IBM, and checks that it initialises while
 * leaving the configuration installed before it in place. PerfInfInitTest shows the non-mock run
 * installing a web configuration instead.
 */
package norvora.util.internal.perfinf;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.util.configuration.NorvoraConfiguration;
import norvora.util.configuration.NorvoraConfigurationUtil;
import norvora.util.internal.perfinf.web.PerfInfInit;

import org.junit.jupiter.api.Test;

/**
 * The web start-up with a mock configuration keeps the installed one.
 */
class PerfInfInitMockTest {

  @Test
  void mockSetupKeepsTheInstalledConfiguration() {

    NorvoraConfiguration installed = NorvoraConfigurationUtil.getConfiguration();
    PerfInfInit.get().setup(true, "IBM");
    PerfInfInit.get().initIfNeeded();
    assertTrue(PerfInfInit.get().isInitialised());
    assertSame(installed, NorvoraConfigurationUtil.getConfiguration());
  }
}
