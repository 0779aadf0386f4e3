package norvora.util.configuration.internal;

/**
 * Provides a way of obtaining properties file values, given a parameter key.
 *
 * The kinds of supported values are:
 * <ul>
 *   <li>Strings
 *   <li>Integer
 *   <li>Long
 *   <li>Boolean
 * </ul>
 *
 * The <code>NorvoraConfiguration</code> interface is provided automatically by
 * ${@link NorvoraConfigurationUtil#getConfiguration() NorvoraConfigurationUtil}.
 *
 *
 */
public interface NorvoraConfiguration extends
  norvora.util.configuration.NorvoraConfiguration {

  /**
   * Let implementation finish any configuration changes (refresh configuration
   * cache, update stats.. etc) that might be required as a result.
   */
  void configurationChanged();

  /**
   * Gets stats about all parameters from the configuration
   *
   * @return
   */
  ConfigurationStats getStats();

  /**
   * Resets stats
   */
  void resetStats();
}
