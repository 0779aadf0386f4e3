package norvora.util.jmx;

import norvora.util.jmx.internal.ApplicationLayer;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.jmx.internal.InFlightData;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Utility methods for Norvora JMX support.
 */
public class NorvoraJMXUtil {

  /**
   * Checked wrapper used only by runAndRecord for checked exceptions thrown by the Callable;
   * runtime exceptions are never wrapped in it.
   */
  public static class CallableException extends Exception {

    private static final long serialVersionUID = 610530188162986906L;

    public CallableException(Exception e) {
      super(e);  
    }

  }

  /**
   * Disallow direct construction.
   * 
   */
  private NorvoraJMXUtil() {

  }

  /**
   * Checks if JMX monitoring is enabled or not.
   * 
   * @return true if JMX monitoring is enabled.
   */
  public static boolean isJmxMonitoringEnabled() {

    return NorvoraJMX.isJmxMonitoringEnabled();

  }

  /**
   * Runs the specified 'worker' code and records the code statistics (e.g.
   * response time, execution status) inside the JMX MBean as part
   * of appropriate calling context.
   * 
   * @param run
   *          the Callable object whose call method is to be executed and
   *          the result returned will be recorded in a JMX MBean.
   * @param callingContext
   *          can be any custom string indicating the context (e.g. Task Page ID) that
   *          will be recorded by JMX.
   * @param username
   * @return result returned by the call method of the Callable object.
   * @throws CallableException
   *           wrapping any checked exception thrown by the call method
   */
  public static <T> T runAndRecord(Callable<T> run, String callingContext, String username) throws CallableException {

    T o; // result retured by the call method

    boolean jmxEnabled = isJmxMonitoringEnabled();
    // Stays null unless both monitoring and the collector are enabled; only a non-null id is ended
    // in the finally block below.
    UUID uuid = null; // recorded call identifier

    try {

      if (jmxEnabled) {

        // Order of the checking in the following if statement is important
        // (i.e. isEnabled() not checked if isJmxMonitoringEnabled() returns
        // false).
        if (NorvoraJMX.getInFlightDataCollector().isEnabled()) {

          uuid = NorvoraJMX.getInFlightDataCollector().started(
            ApplicationLayer.custom, new InFlightData(username, callingContext));

        }
      }

      // Runtime exceptions propagate with their original type; only checked exceptions are wrapped
      // so the method can declare a single exception type.
      try {
        o = run.call();
      } catch (RuntimeException e) {
        throw e; //rethrow
      } catch (Exception e) {
        throw new CallableException(e);
      }

    } finally {
      // Runs on success and on failure, so an in-flight entry is closed even when the call throws.
      if (uuid != null) {
        NorvoraJMX.getInFlightDataCollector().ended(uuid);
      }

    }

    return o;

  }

}
