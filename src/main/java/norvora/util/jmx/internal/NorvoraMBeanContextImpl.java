package norvora.util.jmx.internal;

import norvora.util.configuration.NorvoraConfiguration;
import norvora.util.jmx.NorvoraMBeanContext;

/**
 *
 * Contains data and access methods from within Norvora MBeans.
 *
 */
public class NorvoraMBeanContextImpl implements NorvoraMBeanContext {

  private NorvoraConfiguration config;

  /**
   * Keeps the given configuration as is, including null.
   */
  public NorvoraMBeanContextImpl(NorvoraConfiguration config) {
    this.config = config;

  }

  public NorvoraConfiguration getConfiguration() {
    return config;
  }

}
