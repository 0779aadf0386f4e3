package norvora.util.configuration.internal;

/**
 * The server (EJB) configuration, the default one. It answers from the JVM's
 * system properties, so a key is set with <code>-Dkey=value</code>; after a
 * change call {@link NorvoraConfigurationManager#configurationChanged()}.
 */
public class NorvoraConfigurationEJB extends NorvoraConfigurationAbstract {

  /**
   * Constructor.
   */
  public NorvoraConfigurationEJB() {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String readString(final String key) {

    return System.getProperty(key);
  }
}
