package norvora.util.internal.perfinf.web;

import norvora.util.configuration.internal.NorvoraConfiguration;
import norvora.util.configuration.internal.NorvoraConfigurationAbstract;
import norvora.util.configuration.internal.NorvoraConfigurationManager;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.reflection.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PerfInf initializer for the web environment.
 */
public final class PerfInfInit {

  private final static Logger log = Logger.getLogger(PerfInfInit.class.getName()); //$NON-NLS-1$

  private static final String kConfigurationWebClass = "norvora.util.configuration.internal.NorvoraConfigurationWeb"; //$NON-NLS-1$

  /**
   * Initialization status.
   * 
   * Multiple threads in the servlet container will be accessing it.
   */
  private volatile boolean inited;

  /**
   * Written by setup without locking. initIfNeeded reads it under the class lock and throws while
   * it is still null.
   */
  private SetupData setupData;

  private static class SetupData {

    boolean mockConfigurationRequired;

    String appServerVendor;

    public SetupData(boolean mockConfigurationRequired, String appServerVendor) {
      this.mockConfigurationRequired = mockConfigurationRequired;
      this.appServerVendor = appServerVendor;
    }

    @Override
    public String toString() {
      return "mockConfigurationRequired: " + mockConfigurationRequired //$NON-NLS-1$
          + ",appServerVendor: " + appServerVendor; //$NON-NLS-1$
    }
  }

  /**
   * Has no behaviour of its own. Because its class name is not the web class, install keeps any
   * configuration already present instead of this one.
   */
  private static class NorvoraConfigurationMock extends
      NorvoraConfigurationAbstract {

    public NorvoraConfigurationMock() {
    }

  }

  private static PerfInfInit instance = new PerfInfInit();

  /**
   * The instance.
   * 
   * @return the instance
   */
  public static PerfInfInit get() {
    return instance;
  }

  /**
   * Marks the configuration as setup. 
   * @param mockConfigurationRequired whether a mock configuration is installed
   * @param appServerVendor the application server vendor passed to the client configuration
   * 
   * @see PerfInfInit#initIfNeeded()
   */
  public void setup(boolean mockConfigurationRequired, String appServerVendor) {
    // A second call replaces the data, but it has no effect once inited is true.
    setupData = new SetupData(mockConfigurationRequired, appServerVendor);
    if (log.isLoggable(Level.FINEST)) log.finest("PerfInf was setup: " + setupData); //$NON-NLS-1$
  }

  /**
   * Tells whether the initialization was performed.
   * If the configuration was marked as setup but the {@link #initIfNeeded()} method
   * wasn't called then the method will return <b>false</b>.
   * 
   * @return false in the case the initialization still needs to be performed and
   *         true if the initialization was performed.
   * @see PerfInfInit#initIfNeeded()
   */
  public boolean isInitialised() {
    // A lock-free volatile read, made for every request through PerfInfServletFilter.
    return inited;
  }

  /**
   * Performs the configuration initialization.
   * The performing of the initialization before the method setup() is called will generate an exception.
   * <br>The initialization process comprises the following steps: <br>
   * - setup the configuration<br>
   * - register client MBeans<br>
   * - mark PerfInf as initialized<br>
   * If this method is called from multiple threads, only the first one will perform
   * the initialization and the others will wait. Once initialization is performed all
   * threads will simply continue controlled by the method {@link #isInitialised()}.
   */
  public void initIfNeeded() {
    // Double-checked locking: the unlocked volatile check keeps the per-request path free of
    // locks. The second check, inside the lock, stops threads that were waiting from initialising
    // again.
    if (!inited) {
      synchronized (PerfInfInit.class) {
        // we check again
        if (!inited) {
          if (setupData == null) {
            throw new RuntimeException("PerfInf was not setup"); //$NON-NLS-1$
          }

          // Any exception leaves inited false, so a later call retries from the start. Checked
          // exceptions are wrapped in RuntimeException.
          try {
            // The web configuration always replaces an installed one through install. The mock is
            // kept only if no configuration is installed yet.
            NorvoraConfiguration configuration;

            // In mock mode the web class is never loaded, and appServerVendor is not used.
            if (setupData.mockConfigurationRequired) {
              // we create a mock as a temporary configuration
              // a real one will be set later on
              configuration = new NorvoraConfigurationMock();

              if (log.isLoggable(Level.FINEST)) log.finest("Installing a mock configuration..."); //$NON-NLS-1$
            } else {

              // we want to setup the remote configuration
              // we need the class
              Class<?> cc = ReflectionUtils.getClass(kConfigurationWebClass);
              // and its constructor taking the app server vendor
              Constructor<?> cons = cc.getConstructor(String.class);
              // create the instance
              configuration = (NorvoraConfiguration) cons.newInstance(setupData.appServerVendor);

              if (log.isLoggable(Level.FINEST)) log.finest("Installing the client configuration..."); //$NON-NLS-1$
            }

            // install it
            NorvoraConfigurationManager.install(configuration);

            // register the client MBeans
            if (log.isLoggable(Level.FINEST)) log.finest("Registering client MBeans..."); //$NON-NLS-1$
            NorvoraJMX.registerMBeans(NorvoraJMX.ContainerType.Web);

            // this has to be the last step
            inited = true;

            if (log.isLoggable(Level.FINEST)) log.finest("PerfInf was initialised in the client application"); //$NON-NLS-1$
          } catch (RuntimeException e) {
            // we don't wrap these
            throw e;
          } catch (Exception e) {
            // these are wrapped
            throw new RuntimeException(e);
          }
        } // double checked locking - check 2
      } // synchronized
    }// double checked locking - check 1
  }

}
