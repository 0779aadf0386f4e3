package norvora.util.jmx.internal;

import norvora.util.configuration.internal.NorvoraConfigurationManager;
import norvora.util.jmx.NorvoraMBeanAbstract;
import norvora.util.reflection.ReflectionUtils;
import norvora.util.runtime.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.OperationsException;

import org.apache.commons.lang.StringUtils;

/**
 * This is the main public class for access to data held by the JMX interface.
 * <p>
 * Among other things, this class fetches the statistics MBeans for a server.
 */
public final class NorvoraJMX {
  /**
   * Container or application server types. 
   *
   */
  public enum ContainerType {

    Web, Ejb
  }

  private static final Logger log = Logger.getLogger(NorvoraJMX.class.getName());

  private static final String kNorvoraJMXAgentWAS = "norvora.util.jmx.internal.NorvoraJMXAgentWAS";

  private static final String kNorvoraJMXAgentWASzOS = "norvora.util.jmx.internal.NorvoraJMXAgentWASzOS";

  private static final String kNorvoraJMXAgentWLS = "norvora.util.jmx.internal.NorvoraJMXAgentWLS";

  private static final String kNorvoraJMXAgentSAP = "norvora.util.jmx.internal.NorvoraJMXAgentSAP";

  /**
   * These volatile fields are written by _initialize under the class lock and read without it.
   */
  private static volatile NorvoraJMXAgent stNorvoraJMXAgent;

  private static volatile InFlightDataCollector stInFlightDataCollector;

  /**
   * Set last in _initialize, so a failed attempt leaves it false and the next checkInitialization
   * tries again.
   */
  private static volatile boolean stInited;

  /**
   * Kept current by the configuration observer, so changing norvora.jmx.monitoring_enabled takes
   * effect without a restart.
   */
  private static volatile boolean stJMXEnabled;

  /**
   * Internal tracker of object names of registered MBeans per container, so
   * they can be unregistered later.
   */
  private static Map<ContainerType, List<ObjectName>> stRegisteredObjectNames;

  // Initialization of static fields.
  static {

    // Plain HashMap, touched only from this static block and from synchronized methods.
    stRegisteredObjectNames = new HashMap<ContainerType, List<ObjectName>>();
    resetRegisteredObjectNamesList();

    // Try to initialize.
    // If an exception occurs, log it; initialization is attempted again on
    // later use.
    try {
      // Throwable is caught so that a failure does not escape the static initializer, which would
      // make the class unusable for the rest of the JVM's life.
      _initialize();
    } catch (Throwable e) {
      log.log(Level.SEVERE, "Failed to initialize.", e);
    }

  }

  private static void resetRegisteredObjectNamesList() {

    stRegisteredObjectNames.put(ContainerType.Ejb,
      new LinkedList<ObjectName>());

    stRegisteredObjectNames.put(ContainerType.Web,
      new LinkedList<ObjectName>());

  }

  private NorvoraJMX() {

  }

  /**
   * Checks if JMX monitoring is enabled or not. 
   * 
   * @return boolean  true if JMX monitoring is enabled and false otherwise. 
   */
  public static boolean isJmxMonitoringEnabled() {

    return stJMXEnabled;

  }

  /**
   * Returns the in flight data collector for data gathering. 
   * 
   * @return InFlightDataCollector object.
   */
  public static InFlightDataCollector getInFlightDataCollector() {

    // Null until _initialize has created it.
    return stInFlightDataCollector;

  }

  /**
   * Entry point method for acquiring statistics data. 
   * 
   * @return NorvoraJMXStatistics object containing the statistics data.
   * @throws OperationsException
   * @throws IOException
   * @throws JMException
   */
  public static NorvoraJMXStatistics getStatistics() throws OperationsException,
      IOException, JMException {

    checkInitialization();

    MBeanServerConnection conn = stNorvoraJMXAgent.getMBeanServerConnection();

    if (conn != null) {

      Set<ObjectName> onames = stNorvoraJMXAgent.getNorvoraStatisticsMBeans();

      if ((onames != null) && (onames.size() > 0)) {

        return new NorvoraJMXStatistics(conn, onames);

      }

    }

    // Null when there is no connection or no statistics MBeans; an empty statistics object is
    // never returned.
    return null;

  }

  /**
   * Synchronized on the class and guarded by stInited, so concurrent first callers initialize only
   * once.
   */
  private static synchronized void _initialize() {

    if (stInited) {
      return;
    }

    // Check if we are enabled to obtain statistics data.
    stJMXEnabled = NorvoraConfigurationManager.getConfiguration().getBoolean(
      "norvora.jmx.monitoring_enabled");

    NorvoraConfigurationManager.getConfiguration().getObservable().addObserver(
      new Observer() {

        @Override
        public void update(Observable o, Object arg) {

          // Reacts only to the monitoring flag; other keys are ignored.
          if ("norvora.jmx.monitoring_enabled".equals(arg)) {

            stJMXEnabled = NorvoraConfigurationManager.getConfiguration()
              .getBoolean("norvora.jmx.monitoring_enabled");

          }

        }

        public String toString() {

          return NorvoraJMX.class.getName() + ".Observer";

        }

      });

    // Create our in flight data collector.
    stInFlightDataCollector = new InFlightDataCollector();

    // The vendor is matched case-insensitively; a missing or unknown vendor selects the default
    // agent.
    String vendor = NorvoraConfigurationManager.getConfiguration().getString(
      "norvora.environment.as.vendor");

    // Determine the JMX agent by the application server.
    boolean defaultAgentInstalled = false;
    String jmxAgentClassName;
    if ("IBM".equalsIgnoreCase(vendor)) {

      if (RuntimeEnvironment.runningOnZOS()) { //  WAS on z/OS
        jmxAgentClassName = kNorvoraJMXAgentWASzOS;
      } else {

        jmxAgentClassName = kNorvoraJMXAgentWAS;

      }

    } else

    if ("BEA".equalsIgnoreCase(vendor)) {

      jmxAgentClassName = kNorvoraJMXAgentWLS;

    } else

    if ("SAP".equalsIgnoreCase(vendor)) {

      jmxAgentClassName = kNorvoraJMXAgentSAP;

    } else {

      // no such adaptor avaialable
      jmxAgentClassName = NorvoraJMXAgentDefault.class.getName();

      defaultAgentInstalled = true;

    }

    if (log.isLoggable(Level.FINEST)) {

      log.log(
        Level.FINEST,
        "Installing JMX agent " + jmxAgentClassName
            + " for application server " + vendor);

    }

    // Instantiate the JMX agent.
    try {

      // Loaded by name, so a vendor agent class is needed only when it is selected.
      Class<?> jmxAgentClass = ReflectionUtils.getClass(jmxAgentClassName);
      stNorvoraJMXAgent = (NorvoraJMXAgent) jmxAgentClass.newInstance();

    } catch (Throwable e) {

      // The default agent has no fallback, so its failure aborts initialization and stInited stays
      // false.
      if (defaultAgentInstalled) { // this has to succeed otherwise we are in trouble
        throw new RuntimeException(e);
      }

      // A vendor agent failure is logged and the default agent is used instead.
      log.log(
        Level.SEVERE,
        "Failed to install JMX agent " + jmxAgentClassName
            + " for application server " + vendor
            + ". Installing default JMX agent.", e);

      // Fall back to the default agent.
      stNorvoraJMXAgent = new NorvoraJMXAgentDefault();

    }

    // Set only after an agent is installed, so stNorvoraJMXAgent is non-null whenever this is true.
    stInited = true;

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Initialization completed.");
    }

  }

  /**
   * Unsynchronized fast path; _initialize checks the flag again under the lock.
   */
  private static void checkInitialization() {

    if (!stInited) {
      _initialize();
    }

  }

  /**
   * A public method to register all configured MBeans. MBeans are registered
   * with a certain app server. When the server is shutting down, the
   * unregisterMBeans must be called to unregister all the configured MBeans.
   * 
   * @param container
   *          is the application server that you are installing MBeans to.
   */
  public static synchronized void registerMBeans(ContainerType container) {

    checkInitialization();

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Registering MBeans for container " + container);
    }

    // Get the list of configured MBeans.
    String configMBeans = null;
    // Any other container leaves configMBeans null and returns below.
    if (container == ContainerType.Ejb) {
      configMBeans = NorvoraConfigurationManager.getConfiguration().getString(
        "norvora.jmx.configured_mbeans_ejb");
    } else if (container == ContainerType.Web) {
      configMBeans = NorvoraConfigurationManager.getConfiguration().getString(
        "norvora.jmx.configured_mbeans_web");
    }

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "List of configured MBeans: " + configMBeans);
    }

    if (StringUtils.isEmpty(configMBeans)) {
      return;
    }

    // Tokenise the key value by white space and commas.
    StringTokenizer tok = new StringTokenizer(configMBeans, " ,");

    // A list of string arrays: Element 0 = mbean impl, Element 1 = mbean intf.
    List<String[]> mbeans = new LinkedList<String[]>();

    // Entries are "Impl" or "Impl#Intf", separated by spaces or commas. For example, "p.Stats,
    // p.A#p.AIntf" gives (p.Stats, p.StatsMBean) and (p.A, p.AIntf).
    while (tok.hasMoreTokens()) {

      String token = tok.nextToken().trim();

      int idx = token.indexOf('#');

      String[] parts = new String[2];

      if (idx >= 0) {

        // split drops trailing empty strings, so "p.A#" yields one part and is logged and skipped
        // here.
        parts = token.split("#");
        if ((parts == null) || (parts.length != 2)) {

          log.log(Level.SEVERE,
            "Failed to load configured mbean. Token: " + token);

          continue;

        }

        parts[0] = parts[0].trim();
        parts[1] = parts[1].trim();

        if (parts[0].length() == 0) {

          log.log(Level.SEVERE,
            "Failed to load configured mbean. Token: " + token);

          continue;

        }

        if (parts[1].length() == 0) {

          // was just simply given an #

          parts[1] = parts[0] + "MBean";

        }

      } else { // idx < 0

        // Just one token, just a class name of the MBean implementation.
        parts[0] = token;
        // The default interface name is the implementation name plus "MBean".
        parts[1] = token + "MBean";

      }

      mbeans.add(parts);

    }

    // Sanity check.
    if (mbeans.size() == 0) {
      return;
    }

    // Processed everything, now try to install all the MBeans.
    for (String[] mbean : mbeans) {

      String mbeanIntfClass = mbean[1];
      String mbeanImplClass = mbean[0];

      // Try to register this MBean.
      try {

        Class<?> mbeanIntf = ReflectionUtils.getClass(mbeanIntfClass);
        Class<?> mbeanImpl = ReflectionUtils.getClass(mbeanImplClass);

        // Needs a public no-argument constructor. The context is set before registration, so the
        // bean is configured by the time JMX clients can reach it.
        Object mbeanInstance = mbeanImpl.newInstance();

        // If we have specialised MBean then set up the context.
        if (mbeanInstance instanceof NorvoraMBeanAbstract) {

          ((NorvoraMBeanAbstract) mbeanInstance)
            .setContext(new NorvoraMBeanContextImpl(NorvoraConfigurationManager
              .getConfiguration()));

        }

        ObjectName objectName = stNorvoraJMXAgent.registerMBean(mbeanIntf,
          mbeanInstance);

        if (log.isLoggable(Level.FINEST)) {

          log.log(Level.FINEST, "Registered MBean " + mbeanIntfClass + "/"
              + mbeanImplClass + ". Object name: " + objectName);

        }

        // All gone ok.
        // Keep hold of object names of registered MBeans.
        List<ObjectName> lst = stRegisteredObjectNames.get(container);
        // Only successfully registered names are kept, so unregisterMBeans touches only these.
        lst.add(objectName);

      } catch (Throwable e) {
        // A failure is logged and the remaining MBeans are still registered.
        log.log(Level.SEVERE, "Failed to register MBean " + mbeanImplClass, e);
      }

    }

  }

  /**
   * Unregisters the configured mbeans previously registered by calls to
   * registerMBeans.
   * 
   * @param container  Indicates if the MBeans were registered for EJB or web.
   */
  public static synchronized void unregisterMBeans(ContainerType container) {

    checkInitialization();

    List<ObjectName> lst = stRegisteredObjectNames.get(container);

    if (lst != null) {

      // The finally clears this container's list only; the other container's names are kept.
      try {

        for (ObjectName objectName : lst) {

          try {

            stNorvoraJMXAgent.unregisterMBean(objectName);

            if (log.isLoggable(Level.FINEST)) {
              log.log(Level.FINEST, "Unregistered MBean " + objectName);
            }

          } catch (Throwable e) {

            // A failure is logged per name so the rest are still unregistered.
            log.log(Level.SEVERE,
              "Failed to unregister MBean with object name " + objectName, e);

          }

        }

      } finally {

        // Reset.
        lst.clear();

      }

    }

  }

}
