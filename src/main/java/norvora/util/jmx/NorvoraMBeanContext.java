package norvora.util.jmx;

import norvora.util.configuration.NorvoraConfiguration;

/**
 * A context to be injected for Norvora MBeans (via reflection) by the Norvora JMX
 * subsystem.
 */
public interface NorvoraMBeanContext {

  /**
   * Returns the Norvora configuration object. The caller can then get hold of the
   * configuration observable and install a generic listener.
   * 
   * @return Norvora configuration object.
   */
  NorvoraConfiguration getConfiguration();

}
