package norvora.util.configuration.internal;

/**
 * The web tier's configuration: the same source as
 * {@link NorvoraConfigurationEJB}, with the application server vendor it was
 * given as the value of {@link NorvoraConfigurationConstants#kAppServerVendor}.
 */
public class NorvoraConfigurationWeb extends NorvoraConfigurationEJB {

  /** The application server vendor. */
  private final String appServerVendor;

  /**
   * Constructor.
   *
   * @param appServerVendor The application server vendor.
   */
  public NorvoraConfigurationWeb(final String appServerVendor) {

    this.appServerVendor = appServerVendor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String readString(final String key) {

    if (NorvoraConfigurationConstants.kAppServerVendor.equals(key)) {
      return appServerVendor;
    }
    return super.readString(key);
  }
}
