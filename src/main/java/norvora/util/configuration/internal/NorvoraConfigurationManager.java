package norvora.util.configuration.internal;

import norvora.util.reflection.ReflectionUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the application configuration. The application configuration is used
 * as it follows: <br>
 * The <b>server</b> application code relies on the EJB implementation of the
 * configuration (NorvoraConfigurationEJB). <br>
 * The <b>client</b> application code uses by default the NorvoraConfigurationEJB
 * but after the configuration is properly set up we switch to the remote
 * configuration (NorvoraConfigurationWeb). <br>
 * A client application is a J2EE application that makes EJB client calls. To
 * properly configure the tracing framework for it, a client must call the
 * method {@link #install(NorvoraConfiguration)} in order to install the remote
 * (web) configuration.
 */
public class NorvoraConfigurationManager {

  private final static Logger log = Logger.getLogger(NorvoraConfigurationManager.class.getName()); //$NON-NLS-1$

  private static final String kDefaultConfigurationClassName = "norvora.util.configuration.internal.NorvoraConfigurationEJB"; //$NON-NLS-1$

  private static final String kRemoteConfigurationClassName = "norvora.util.configuration.internal.NorvoraConfigurationWeb"; //$NON-NLS-1$

  /**
   * Guarded by the class lock. It stays null if the static default cannot be created, and then the
   * first install call takes effect unconditionally.
   */
  private static NorvoraConfiguration stConfig;
  static {
    try {
      // we want to setup the ejb configuration
      stConfig = (NorvoraConfiguration) ReflectionUtils.getClass(
          kDefaultConfigurationClassName).newInstance();
    } catch (Throwable e) {
      // A failed load is logged only at FINEST because this code treats it as expected; stConfig
      // then stays null until install is called.
      if (log.isLoggable(Level.FINEST))
        log
            .log(
                Level.FINEST,
                "The default configuration implementation could not be installed. This could be expected.",
                e); //$NON-NLS-1$
    }
  }

  /**
   * If no configuration is installed then the new configuration will be
   * installed. If the new configuration is remote (web based) then it will be
   * installed as well (<b>force installation </b>). In all other cases the new
   * configuration will not be installed.
   * 
   * @param conf
   *          the configuration to be installed
   */
  public synchronized static void install(NorvoraConfiguration conf) {
    if (log.isLoggable(Level.FINEST))
      log.log(Level.FINEST, "Trying to install new configuration: " + conf); //$NON-NLS-1$
    // An empty slot accepts any configuration. An occupied slot is replaced only by the web class,
    // matched by exact class name, so subclasses of it do not qualify.
    if (stConfig == null) {
      stConfig = conf;
      if (log.isLoggable(Level.FINEST))
        log.log(Level.FINEST, "Installed new configuration: " + conf); //$NON-NLS-1$
    } else if (kRemoteConfigurationClassName.equals(conf.getClass().getName())) {
      // forceInstall takes the class lock that is already held here, which Java monitors allow.
      forceInstall(conf);
      if (log.isLoggable(Level.FINEST))
        log.log(Level.FINEST, "Forcefully installed new remote configuration: " + conf); //$NON-NLS-1$
    } else {
      if (log.isLoggable(Level.FINEST))
        log.log(Level.FINEST, "Couldn't install new configuration: " + conf //$NON-NLS-1$
            + ". Configuration already in place: " + stConfig); //$NON-NLS-1$
    }
  }

  /**
   * Forcefully installs the new configuration. Any previously registered
   * observers are copied to the new configuration.
   * 
   * @param conf
   *          the configuration to be installed
   */
  public synchronized static void forceInstall(NorvoraConfiguration conf) {
    // Observers carry over only when the new configuration extends NorvoraConfigurationAbstract.
    // Otherwise the observers of the previous configuration are not copied.
    if (stConfig != null && conf instanceof NorvoraConfigurationAbstract) {
      ((NorvoraConfigurationAbstract) conf).copyObserversFrom(stConfig);
    }
    stConfig = conf;
    if (log.isLoggable(Level.FINEST))
      log.log(Level.FINEST, "Forcefully installed new configuration: " + conf); //$NON-NLS-1$
  }

  /**
   * Get the configuration.
   * 
   * @return the current configuration
   */
  public synchronized static NorvoraConfiguration getConfiguration() {
    return stConfig;
  }

  /**
   * Notifies the configuration that the configuration has changed.
   */
  public static void configurationChanged() {
    NorvoraConfiguration config = null;
    // The reference is read under the lock, but the notification runs outside it. Observer
    // callbacks therefore never hold the manager lock, and a configuration replaced meanwhile is
    // still the one notified.
    synchronized (NorvoraConfigurationManager.class) {
      checkInitialization();
      config = stConfig;
    }
    if (config != null) {
      config.configurationChanged();
      if (log.isLoggable(Level.FINEST))
        log.log(Level.FINEST, "Configuration changed. Installed configuration notified: " + config); //$NON-NLS-1$
    } else {
      if (log.isLoggable(Level.WARNING))
        log.log(Level.WARNING, "Configuration changed. Installed configuration is null"); //$NON-NLS-1$
    }
  }

  /**
   * Verify that we have an active configuration.
   * 
   * @throws RuntimeException
   *           is thrown if the configuration is null
   */
  private static void checkInitialization() {
    // Reads stConfig without locking, so callers must already hold the class lock.
    if (stConfig == null) {
      throw new RuntimeException("NorvoraConfigurationManager is not initialized"); //$NON-NLS-1$
    }
  }
}
