package norvora.util.internal.perfinf.ejb;

import norvora.util.configuration.internal.NorvoraConfiguration;
import norvora.util.configuration.internal.NorvoraConfigurationManager;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.reflection.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PerfInf initializer for the server (EJB) environment.
 */
public final class PerfInfInit {

  private final static Logger log = Logger.getLogger(PerfInfInit.class.getName()); //$NON-NLS-1$

  private static final String kConfigurationEjbClass = "norvora.util.configuration.internal.NorvoraConfigurationEJB"; //$NON-NLS-1$

  /**
   * Initialization status.
   */
  private boolean inited;

  /**
   * Eagerly created singleton; its state is guarded by the instance monitor.
   */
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
   * Verifies if there is a need to initialize or not.
   * 
   * @return false means that there is a possibility that the initialization was
   *         not performed but it could have as well because some other thread
   *         took the initiative prior to this check. true means that PerfInf
   *         was certainly initialized.
   */
  public synchronized boolean isInitialised() {
    // The synchronized read blocks while initIfNeeded runs on another thread, so a true result
    // means initialisation has fully completed.
    return inited;
  }

  /**
   * {@link #isInitialised()} doesn't offer the guarantee that the class was
   * initialized because the initialization is performed by another thread while
   * the method is called. This method ensures that the configuration was
   * initialized. <br>
   * The initialization process comprises the following steps: <br>
   * - instantiate the ejb configuration <br>
   * - install the ejb configuration <br>
   * - register server MBeans
   */
  public synchronized void initIfNeeded() {
    // The flag is set only after both steps succeed. Any failure leaves it false, and the next
    // call repeats both install and MBean registration. Checked reflection exceptions are wrapped
    // in RuntimeException; runtime ones are rethrown unchanged.
    if (!inited) {
      try {
        // the first step we need is to setup the configuration for
        // the EJB tier because we initiate it as an EJB tier
        // we need the class
        Class<?> cc = ReflectionUtils.getClass(kConfigurationEjbClass);
        // and its constructor without parameters
        Constructor<?> cons = cc.getConstructor();
        // create the instance
        NorvoraConfiguration configuration = (NorvoraConfiguration) cons.newInstance();
        // install it
        if (log.isLoggable(Level.FINEST)) log.finest("Installing the server configuration..."); //$NON-NLS-1$
        // install keeps an existing configuration unless the new one is the web class. This EJB
        // instance therefore takes effect only when the manager's slot is still empty.
        NorvoraConfigurationManager.install(configuration);
        // register the server MBeans
        if (log.isLoggable(Level.FINEST)) log.finest("Registering server MBeans..."); //$NON-NLS-1$;
        NorvoraJMX.registerMBeans(NorvoraJMX.ContainerType.Ejb);
        
        // everything went fine, set the initialized flag to true
        inited = true;
        
        if (log.isLoggable(Level.FINEST)) log.finest("PerfInf was initialised in the server application"); //$NON-NLS-1$
      } catch (RuntimeException e) {
        // we don't wrap these
        throw e;
      } catch (Exception e) {
        // these are wrapped
        throw new RuntimeException(e);
      }
    }
  }

}
