package norvora.util.jmx.internal;

import norvora.util.configuration.internal.NorvoraConfigurationManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Collects the data provided by the interceptor and makes it available to the
 * Norvora JMX MBeans.
 *
 */
public class InFlightDataCollector {

  private static final Logger log = Logger.getLogger(InFlightDataCollector.class.getName());

  // this structure will contain the data from all application layers for example
  // the web collected data, the EJB collected data etc.
  // This structure is used by the InFlight MBeans to retrieve the tracking data.
  private Map<ApplicationLayer, Map<UUID, InFlightData>> inFlightData;

  // keeps track of the current UUIDs so the Norvora JMX MBeans do not have to know
  // about them.
  private Map<UUID, ApplicationLayer> uuidToLayer;

  // Initialize with an empty stack for each thread.
  private ThreadLocal<Stack<UUID>> lastUUID = new ThreadLocal<Stack<UUID>>() {

    // Each thread has its own stack of open IDs. Its top becomes the parent of the next
    // interaction started on that thread.
    protected Stack<UUID> initialValue() {
      return new Stack<UUID>();
    };
  };

  // If enabled then the started and ended calls are passed to the tracing data collector
  // Configuration parameter - norvora.jmx.transaction_tracing_enabled
  private volatile boolean tracingEnabled;

  // In flight statistics flag
  // Configuration parameter - norvora.jmx.in_flight_statistics_enabled
  private volatile boolean enabled;

  private TracingDataCollector tracingDataCollector = new TracingDataCollector();

  /**
   *
   * Constructs a new instance.
   *
   */
  public InFlightDataCollector() {
    super();

    setEnabled();
    setTracingEnabled();

    inFlightData = new HashMap<ApplicationLayer, Map<UUID, InFlightData>>();
    uuidToLayer = new ConcurrentHashMap<UUID, ApplicationLayer>();

    // A map is created for every layer up front, so get(layer) in started and getInFlightData
    // never returns null.
    for (ApplicationLayer layer : ApplicationLayer.values()) {
      inFlightData.put(layer, new ConcurrentHashMap<UUID, InFlightData>());
    }

    // Listen for configuration changes.
    NorvoraConfigurationManager.getConfiguration().getObservable().addObserver(new Observer() {

      public void update(Observable o, Object arg) {

        if (NorvoraJMXConfigurationParameters.kJmxTransactionTracingEnabled.equals(arg)) {
          setTracingEnabled();
        } else if (NorvoraJMXConfigurationParameters.kJmxInFlightStatisticsEnabled.equals(arg)) {
          setEnabled();
        }
      }

      @Override
      public String toString() {

        return InFlightDataCollector.this.getClass().getName() + ".Observer";
      }
    });
  }

  private void setTracingEnabled() {
    tracingEnabled = NorvoraConfigurationManager.getConfiguration().getBoolean(
        NorvoraJMXConfigurationParameters.kJmxTransactionTracingEnabled);
  }

  private void setEnabled() {
    enabled = NorvoraConfigurationManager.getConfiguration().getBoolean(
        NorvoraJMXConfigurationParameters.kJmxInFlightStatisticsEnabled);

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Enabled: " + enabled);
    }
  }

  /**
   *
   * @return true if in flight or tracing collection is enabled. Interceptors
   *         should check this flag to quickly disable data collection if no
   *         collection is required.
   */
  public boolean isEnabled() {
    // True when either in-flight statistics or tracing is on.
    if (enabled || tracingEnabled) {
      return true;
    }
    return false;
  }

  /**
   *
   *
   * @param layer
   * @param data
   *
   * @return the unique ID for this collected in flight data.
   */
  public UUID started(ApplicationLayer layer, InFlightData data) {

    // Records the data whatever the flags say, so callers check isEnabled first. Every call must
    // be matched by ended on the same thread, in reverse order.
    UUID id = UUID.randomUUID();

    uuidToLayer.put(id, layer);
    inFlightData.get(layer).put(id, data);

    Stack<UUID> stack = lastUUID.get();

    // Only a nested call gets a parent: the innermost interaction still open on this thread.
    if (stack.size() > 0) {
      UUID parent = stack.peek();
      data.setParent(parent);
    }

    stack.push(id);

    if (tracingEnabled) {
      tracingDataCollector.started(layer, data.getTarget());
    }

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Started: UUID=" + id + ",Layer=" + layer + ",Target=" + data.getTarget()
          + ",Stack size=" + stack.size());
    }

    return id;

  }

  /**
   *
   * @param id the ID of the in flight data.
   */
  public void ended(UUID id) {

    // Pops this thread's top without comparing it to id, which relies on strict nesting. An id
    // that started did not return, or that has already ended, gives a null layer and a
    // NullPointerException.
    ApplicationLayer layer = uuidToLayer.get(id);
    inFlightData.get(layer).remove(id);
    uuidToLayer.remove(id);
    lastUUID.get().pop();

    if (tracingEnabled) {
      tracingDataCollector.ended();
    }

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Ended: UUID=" + id);
    }
  }

  /**
   *
   *
   * @param layer
   * @return an unmodifiable map of the in flight data collected.
   */
  public Map<UUID, InFlightData> getInFlightData(ApplicationLayer layer) {

    // Returns a copy, so later starts and ends do not show in the returned map.
    return Collections.unmodifiableMap(new HashMap<UUID, InFlightData>(
        inFlightData.get(layer)));
  }

  /**
   *
   * @return the tracing data collector.
   */
  public TracingDataCollector getTracingDataCollector() {
    return tracingDataCollector;
  }
}
