package norvora.util.jmx.internal.web;

import norvora.util.internal.perfinf.web.CompositeServletFilter;
import norvora.util.internal.perfinf.web.PerfInfInit;
import norvora.util.jmx.internal.ApplicationLayer;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.jmx.internal.web.enduser.EndUserStatsFilter;

import java.io.IOException;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A URL filter that collects statistics for invocations by filtering the thread
 * URL. The class is composite in Unified Modeling Language (UML),
 * which means that is a wrapper of its contained filters.
 */
public class URLStatsFilter extends CompositeServletFilter {

  private static final Logger log = Logger.getLogger(URLStatsFilter.class.getName());
  
  /** The init parameter that tells whether the application is secure. */
  private static final String kSecureApplication = "secureApplication";

  /**
   * Listener used to receive invocation statistics notifications.
   */
  public static interface Listener {

    /**
     * Receives invocation statistics.
     * 
     * @param url  The URL invoked.
     * @param username The user that invoked the service.
     * @param elapsedTime The elapsed time for the invocation.
     * @param error Whether the invocation encountered an error. 
     */
    void invocationStats(String url, String username, long elapsedTime, boolean error);
  }
  
  /**
   * The listeners for invocation stats.
   */
  private static Collection<Listener> listeners = new ConcurrentLinkedQueue<Listener>();
  
  /**
   * Registers a listener that will receive invocation statistics.
   * 
   * @param listener The listener to register.
   */
  public static void registerListener(Listener listener) {
    // Listeners are never removed. The concurrent queue allows registration while another request
    // iterates over it.
    listeners.add(listener);
  }
  
  /**
   * Whether the application is configured as secure. 
   * Default is true. 
   */
  private boolean secureApplication = true;

  /**
   * Composes this URL filter with the URL stats filters.
   */
  public URLStatsFilter() {
    super(new Filter[] {
        new JMXStatsFilter(),
        new EndUserStatsFilter()});
  }

  /**
   * Notifies listeners about the statistics of the service invocation.
   * 
   * @param url  The URL invoked.
   * @param username The user that invoked the service.
   * @param elapsedTime The elapsed time for the invocation.
   * @param error Whether the invocation encountered an error. 
   */
  private void fireInvocationStats(String url, String username, long elapsedTime, boolean error) {
    for (Listener listener : listeners) {
      // A listener that throws stops the later listeners for this invocation, but the in-flight
      // record is still ended by the finally block in doDoFilter.
      listener.invocationStats(url, username, elapsedTime, error);
    }
  }
  
  /**
   * {@inheritDoc}
   * <p/>
   * Measures the elapsed time of the request, records in-flight data and
   * notifies the listeners when JMX monitoring is enabled. Requests of
   * unauthenticated users of a secure application are passed on unmeasured.
   */
  @SuppressWarnings("boxing")
  @Override
  protected void doDoFilter(ServletRequest request,
      ServletResponse response, 
      FilterChain chain)
      throws ServletException, IOException {
    
    String username = extractUsername(request);

    // Under Tomcat (catalina.home set) the authentication check is skipped and every request is
    // measured.
    if (secureApplication && !isRunningInTomcat() && !isAuthenticated(username)) {

      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "User is not authenticated. Passing request to filter chain."); 
      }

      chain.doFilter(request, response);

    } else {

      // Configure PerfInf framework as soon as possible. 
      long start = System.currentTimeMillis();

      // The start time is taken before initialisation, so the first request's elapsed time
      // includes it.
      PerfInfInit.get().initIfNeeded();

      String url = extractURL(request);
      
      // In flight statistics UUID.
      UUID uuid = null;
      
      // This is read once, so the start and end bookkeeping agree even if monitoring changes
      // during the request.
      boolean jmxEnabled = (NorvoraJMX.isJmxMonitoringEnabled());
      
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "Started for " + url);
        log.log(Level.FINEST, "JMX enabled: " + jmxEnabled);          
      }
      
      if (jmxEnabled && NorvoraJMX.getInFlightDataCollector().isEnabled()) {
        uuid = NorvoraJMX.getInFlightDataCollector().started(
          ApplicationLayer.web, new InFlightURLStatsData(
            username,
            url,
            request.getRemoteAddr(),
            request.getRemotePort()));
        
        if (log.isLoggable(Level.FINEST)) {
          log.log(Level.FINEST, "Started: UUID=" + uuid);          
        }        
      }

      // The flag stays true when the chain throws, so failed invocations are reported as errors.
      boolean error = true;
      
      try {
      
        chain.doFilter(request, response);
        error = false;
        
      } finally {
        
        // Statistics
        if (jmxEnabled) {
          
          // The inner finally ends the in-flight record even if a listener throws.
          try {
          
            long elapsed = System.currentTimeMillis() - start;
            fireInvocationStats(url, username, elapsed, error);
            
          } finally {
            
            // uuid is null when JMX or in-flight collection was off at the start.
            if (uuid != null) {

              NorvoraJMX.getInFlightDataCollector().ended(uuid);
              
              if (log.isLoggable(Level.FINEST)) {
                log.log(Level.FINEST, "Ended: UUID=" + uuid);          
              }
            }
          }
        }
        
      }
    }
  }

  /**
   * Checks the catalina.home system property to see if we are running in Tomcat.
   * @return true if we are running in tomcat
   */
  private boolean isRunningInTomcat() {

    if ((System.getProperty("catalina.home")) != null) {
      return true;
    }
   
    return false;

  }

  /**
   * Reads whether the application is secure from the filter init parameters.
   *
   * @param config The filter configuration.
   * @throws ServletException Failed to initialize the filter.
   */
  @Override
  public void init(FilterConfig config) throws ServletException {

    super.init(config);

    // An absent parameter keeps the default of true. Any value other than "true", ignoring case,
    // turns the check off.
    String sa = config.getInitParameter(kSecureApplication);
    if (sa != null) {
      this.secureApplication = Boolean.parseBoolean(sa);
    }

  }

  
}
