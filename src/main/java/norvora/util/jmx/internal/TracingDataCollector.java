/*
 * Wraps a ProfilerSkeleton that records nested enter and exit calls. started and ended forward
 * them as layer name and target. The profiler settings (thread limit, idle time, purge period and
 * an optional URL regex filter) are read at construction and read again whenever the configuration
 * reports a change to a tracing key. Each reconfiguration ends with clear. getTracingDataAsXML
 * wraps the profiler's XML in a NORVORA_TRANSACTION_TRACE root and applies the filter when one is
 * set. InFlightDataCollector calls started and ended in matching pairs, following each thread's
 * stack.
 */
package norvora.util.jmx.internal;

import com.curamsoftware.bktoolkit.profiler.ProfilerNode;
import com.curamsoftware.bktoolkit.profiler.ProfilerNodeElement;
import com.curamsoftware.bktoolkit.profiler.ProfilerNodeFilter;
import com.curamsoftware.bktoolkit.profiler.ProfilerNodeFilterRegex;
import com.curamsoftware.bktoolkit.profiler.ProfilerSkeleton;

import norvora.util.configuration.internal.NorvoraConfigurationManager;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

/**
 * Collects transaction tracing data through a profiler.
 *
 * Configuration parameter - norvora.jmx.transaction_tracing_url_filter
 *
 */
public class TracingDataCollector {

  private static final Logger log = Logger.getLogger(TracingDataCollector.class.getName());

  /**
   * Narrows only the web layer. A node whose element class name equals the web layer name goes
   * through the regex check of the superclass, and every other node is kept.
   */
  private static class URLProfilerNodeFilter extends ProfilerNodeFilterRegex {

    /**
     *
     * Constructs a new instance.
     *
     */
    public URLProfilerNodeFilter(String urlRegex) {
      // The web layer name and the URL regex from configuration are passed to the regex filter
      // base.
      super(ApplicationLayer.web.name(), urlRegex);
    }

    @Override
    public boolean accept(ProfilerNode pn) {

      // accept all but web entries
      if (!ApplicationLayer.web.name().equals(
          ((ProfilerNodeElement) pn.getValue()).getClassName())) {
        return true;
      }

      return super.accept(pn);
    }

  }


  /**
   * One profiler is shared by all threads. Configuration, clear and reading are synchronized on
   * this collector, while started and ended are not.
   */
  private ProfilerSkeleton profiler = new ProfilerSkeleton();

  /**
   * Null when the URL filter setting is blank. It is replaced under the lock in
   * setProfilerConfiguration and read under the same lock in getTracingDataAsXML.
   */
  private ProfilerNodeFilter filter;

  public TracingDataCollector() {
    super();
    // Configuration is applied before the observer is registered, so the profiler is set up before
    // any change notification can arrive.
    setProfilerConfiguration();

    // reconfigure the profiler when tracing parameters change
    NorvoraConfigurationManager.getConfiguration().getObservable().addObserver(new Observer() {

      public void update(Observable o, Object arg) {

        // The enabled key is included so that toggling tracing reaches clear, which re-reads that
        // flag and applies it to the profiler.
        if (NorvoraJMXConfigurationParameters.kJmxTransactionTracingURLFilter.equals(arg)
            || NorvoraJMXConfigurationParameters.kJmxTransactionTracingMaxRecordedThreads.equals(arg)
            || NorvoraJMXConfigurationParameters.kJmxTransactionTracingPurgePeriod.equals(arg)
            || NorvoraJMXConfigurationParameters.kJmxTransactionTracingEnabled.equals(arg)
            || NorvoraJMXConfigurationParameters.kJmxTransactionTracingMaxThreadIdleTime.equals(arg)) {
          setProfilerConfiguration();
        }
      }

      @Override
      public String toString() {

        return TracingDataCollector.this.getClass().getName() + ".Observer";
      }
    });
  }

  /**
   *
   * @param layer the application layer.
   * @param target the traced target.
   */
  public void started(ApplicationLayer layer, String target) {
    // The layer enum's name is the first argument to enter, and the third argument is passed as
    // null.
    profiler.enter(layer.name(), target, null);
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Started: Layer=" + layer + ",Target=" + target);
    }
  }

  /**
   *
   * Marks the end of the current traced interaction.
   */
  public void ended() {
    profiler.exit();
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Ended");
    }
  }

  /**
   *
   *
   * Retrieve the collected data.
   *
   * @return the collected data as XML.
   */
  public synchronized String getTracingDataAsXML() {

    StringWriter writer = new StringWriter();

    writer.write("<?xml version='1.0' encoding='UTF-8'?>");
    writer.write("<NORVORA_TRANSACTION_TRACE>");

    try {

      // Without a filter, all recorded data is streamed.
      if (filter != null) {
        profiler.streamDataAsXML(writer, filter);
      } else {
        profiler.streamDataAsXML(writer);
      }
    } catch (IOException e) {
      // Callers receive an unchecked exception instead of a checked IOException.
      throw new RuntimeException(e);
    }

    writer.write("</NORVORA_TRANSACTION_TRACE>");

    return writer.toString();
  }

  /**
   *
   * Clears collected data
   */
  public synchronized void clear() {

    // need to clear and reset tracing enabled
    profiler.setEnabled(false);

    // The flag is read fresh from configuration, so clear also applies a changed tracing setting;
    // if tracing is off, the profiler stays disabled.
    boolean tracingEnabled = NorvoraConfigurationManager.getConfiguration().getBoolean(
        NorvoraJMXConfigurationParameters.kJmxTransactionTracingEnabled);

    profiler.setEnabled(tracingEnabled);

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Profiler enabled: " + tracingEnabled);
    }
  }

  // ------------------------------------------------------------------------------------------------
  //
  // INTERNAL
  //
  // ------------------------------------------------------------------------------------------------

  private synchronized void setProfilerConfiguration() {

    // number of threads recorded
    Integer maxRecordedThreads = NorvoraConfigurationManager.getConfiguration().getInt(
        NorvoraJMXConfigurationParameters.kJmxTransactionTracingMaxRecordedThreads);

    // When not configured, a default of 5 recorded threads is used.
    if (maxRecordedThreads == null) {
      maxRecordedThreads = 5;
    }

    profiler.setMaxThreadsRecorded(maxRecordedThreads.intValue());

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST,
              "Profiler configured with maxThreadsRecorded: " + maxRecordedThreads.intValue());
    }

    // idle time is in seconds in config but in milliseconds in
    // tracing.
    Integer maxThreadIdleTime = NorvoraConfigurationManager.getConfiguration().getInt(
        NorvoraJMXConfigurationParameters.kJmxTransactionTracingMaxThreadIdleTime);

    if (maxThreadIdleTime != null) {
      // Example: a configured 30 becomes 30000 ms. When unset, the profiler's idle time is not
      // changed.
      maxThreadIdleTime = maxThreadIdleTime * 1000;
      profiler.setMaxThreadIdleTime(maxThreadIdleTime);
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST,
                "Profiler configured with maxThreadIdleTime: " + maxThreadIdleTime.intValue());
      }
    }

    // period is in seconds in config but in milliseconds in
    // tracing.
    Integer purgePeriod = NorvoraConfigurationManager.getConfiguration().getInt(
        NorvoraJMXConfigurationParameters.kJmxTransactionTracingPurgePeriod);

    if (purgePeriod != null) {
      // Example: a configured 60 becomes 60000 ms. When unset, the purge period is left as it was.
      purgePeriod = purgePeriod * 1000;
      profiler.setPurgePeriod(purgePeriod);
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST,
                "Profiler configured with purgePeriod: " + purgePeriod.intValue());
      }
    }


    // add filter to reduce volume
    String regexp = NorvoraConfigurationManager.getConfiguration().getString(
        NorvoraJMXConfigurationParameters.kJmxTransactionTracingURLFilter);

    // A null, empty or whitespace-only value removes the filter, so the next XML read is
    // unfiltered.
    if (StringUtils.isNotBlank(regexp)) {
      filter = new URLProfilerNodeFilter(regexp);
    } else {
      filter = null;
    }

    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Profiler filter: " + filter);
    }

    // Every reconfiguration ends here. clear is also synchronized, and since Java locks are
    // reentrant, this nested call does not block.
    clear();
  }

}
