package norvora.util.configuration.internal;

/**
 * Configuration Manager constants
 *
 */
public interface NorvoraConfigurationConstants {

  /**
   * Key of the parameter holding the vendor of the Application Server.
   */
  public final static String kAppServerVendor =
    "norvora.environment.as.vendor";

  /**
   * IBM vendor string.
   */
  public final static String kIBM = "IBM";

  /**
   * BEA vendor string.
   */
  public final static String kBEA = "BEA";

  /**
   * SAP vendor string.
   */
  public final static String kSAP = "SAP";

}
