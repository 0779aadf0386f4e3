package norvora.util.runtime;

import norvora.util.configuration.NorvoraConfigurationUtil;

/**
 * Common place to store global variables regarding what runtime environment the
 * application is running in. Can be used to determine if particular
 * configuration parameters should be set when starting up the application.
 *
 */
public class RuntimeEnvironment {

  /**
   * Do we believe the code is running in an application server context?
   */
  private static boolean runningInAppServer;

  /**
   * Do we believe the code is running in a ZOS context?
   */
  private static boolean runningOnZOS;

  // Only need to do the check once, do it in the static block
  static {
    // Runs once when the class loads, so both flags stay fixed and later configuration changes are
    // not seen. A failing configuration lookup fails class initialisation.
    setup();
  }

  /**
   * Uses the an application configuration parameter to determine if the code is
   * running in an app server environment and also looks at the OS to determine
   * if the app server is running on ZOS.
   */
  private static void setup() {

    final String vendor = NorvoraConfigurationUtil.getConfiguration().getString(
        "norvora.environment.as.vendor");

    // Case-insensitive match; an unset or null vendor gives false.
    if ("BEA".equalsIgnoreCase(vendor) || "IBM".equalsIgnoreCase(vendor)
        || "SAP".equalsIgnoreCase(vendor)) {
      runningInAppServer = true;
    } else {
      runningInAppServer = false;
    }

    final String osName = System.getProperty("os.name");
    final String osArch = System.getProperty("os.arch");

    // Both values must match exactly and case-sensitively. The flag is only ever set to true here
    // and otherwise keeps its default of false.
    if ("z/OS".equals(osName) && "s390".equals(osArch)) {
      runningOnZOS = true;
    }

  }

  /**
   * Utility / Convenience method to check if we are running in an app server
   * environment or not.
   *
   * @return true if we believe the code is running in an app server
   */
  public static boolean runningInAppServer() {
    return runningInAppServer;
  }

  /**
   * Utility / Convenience method that can be used to determine if a Java app
   * server is running on the ZOS operating system. This is based on OS name and
   * architecture.
   *
   * @return true if we believe the code is running on ZOS
   */
  public static boolean runningOnZOS() {
    return runningOnZOS;
  }
}
