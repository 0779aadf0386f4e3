package norvora.util.configuration;

import norvora.util.configuration.internal.NorvoraConfigurationManager;

/**
 * A utility class which manages the obtaining of
 * ${@link NorvoraConfiguration}. The class that provides configuration
 * operations varies depending on the environment in which the code is being
 * run.
 */
public class NorvoraConfigurationUtil {

  /**
   * Constructor.
   */
  private NorvoraConfigurationUtil() {
  }

  /**
   * Get local configuration interface.
   */
  public static NorvoraConfiguration getConfiguration() {
    // The implementation returned comes from NorvoraConfigurationManager; this class adds no logic
    // of its own.
    return NorvoraConfigurationManager.getConfiguration();
  }

}
