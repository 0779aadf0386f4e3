package norvora.util.jmx.internal;

/**
 * Location for all of the configuration parameters.
 */
public interface NorvoraJMXConfigurationParameters {

  /**
   * Enables/Disables JMX monitoring.
   *
   * <br>
   * Environment parameter name - norvora.jmx.monitoring_enabled<br>
   */
  static final String kJmxMonitoringEnabled = "norvora.jmx.monitoring_enabled"; //$NON-NLS-1$

  /**
   *
   * Comma separated lists of classes representing the names of the MBeans that
   * will be served to Monitoring Clients.
   *
   * Environment parameter name - norvora.jmx.configured_mbeans_ejb <br>
   */
  static final String kJmxConfiguredMbeansEjb = "norvora.jmx.configured_mbeans_ejb"; //$NON-NLS-1$


  /**
   *
   * Comma separated lists of classes representing the names of the MBeans that
   * will be served to Monitoring Clients.
   *
   * Environment parameter name - norvora.jmx.configured_mbeans_web <br>
   */
  static final String kJmxConfiguredMbeansWeb = "norvora.jmx.configured_mbeans_web"; //$NON-NLS-1$

  /**
   *
   * Some statistics are collected per user. This parameter specifies the list
   * of usernames to collect statistics for. Usernames are separated by a comma
   * (,).
   *
   * Example: 'user1,user2,user3'
   *
   *
   * Environment parameter name - norvora.jmx.per_user_statistics_filter <br>
   */
  static final String kJmxPerUserStatisticsFilter = "norvora.jmx.per_user_statistics_filter"; //$NON-NLS-1$

  /**
   * true/ false.
   *
   * Environment parameter name - norvora.jmx.in_flight_statistics_enabled <br>
   */
  static final String kJmxInFlightStatisticsEnabled = "norvora.jmx.in_flight_statistics_enabled"; //$NON-NLS-1$

  /**
   * true/ false.
   *
   * Environment parameter name - norvora.jmx.transaction_tracing_enabled <br>
   */
  static final String kJmxTransactionTracingEnabled = "norvora.jmx.transaction_tracing_enabled"; //$NON-NLS-1$


  /**
   * A regular expression to specify what URLs to track.
   *
   * Environment parameter name - norvora.jmx.transaction_tracing_url_filter<br>
   */
  static final String kJmxTransactionTracingURLFilter = "norvora.jmx.transaction_tracing_url_filter"; //$NON-NLS-1$

  /**
   * The maximum number of thread data to collect.
   *
   * Environment parameter name -
   * norvora.jmx.transaction_tracing_max_recorded_threads<br>
   */
  static final String kJmxTransactionTracingMaxRecordedThreads = "norvora.jmx.transaction_tracing_max_recorded_threads"; //$NON-NLS-1$

  /**
   * The maximum thread idle time in seconds for transaction tracing.
   *
   * Environment parameter name -
   * norvora.jmx.transaction_tracing_max_thread_idle_time<br>
   */
  static final String kJmxTransactionTracingMaxThreadIdleTime = "norvora.jmx.transaction_tracing_max_thread_idle_time"; //$NON-NLS-1$


  /**
   * The period in seconds to run the thread to purge idle recorded threads.
   *
   * Environment parameter name -
   * norvora.jmx.transaction_tracing_purge_period<br>
   */
  static final String kJmxTransactionTracingPurgePeriod = "norvora.jmx.transaction_tracing_purge_period"; //$NON-NLS-1$

  /**
   * The list of usernames that are allowed to download statistics.
   *
   * Environment parameter name - norvora.jmx.download_statistics_username<br>
   */
  static final String kJmxDownloadStatisticsUsername = "norvora.jmx.download_statistics_username"; //$NON-NLS-1$

  /**
   * true/ false.
   *
   * Environment parameter name - norvora.jmx.download_statistics_allowed<br>
   */
  static final String kJmxDownloadStatisticsAllowed = "norvora.jmx.download_statistics_allowed"; //$NON-NLS-1$

  /**
   * true/ false.
   *
   * Environment parameter name - norvora.jmx.end_user_statistics_enabled<br>
   */
  static final String kJmxEndUserStatisticsEnabled = "norvora.jmx.end_user_statistics_enabled"; //$NON-NLS-1$

  /**
   * true/ false.
   *
   * Environment parameter name - norvora.jmx.end_user_statistics_display_enabled
   * <br>
   */
  static final String kJmxEndUserStatisticsDisplayEnabled = "norvora.jmx.end_user_statistics_display_enabled"; //$NON-NLS-1$

  /**
   * The delay between each upload of statistics.
   *
   * Environment parameter name - norvora.jmx.end_user_statistics_upload_delay <br>
   */
  static final String kJmxEndUserStatisticsUploadDelay = "norvora.jmx.end_user_statistics_upload_delay"; //$NON-NLS-1$

  /**
   * The usernames for which statistics should be collected for end-user-
   * statistics reporting purposes.
   *
   * Environment parameter name - norvora.jmx.end_user_statistics_user_filter <br>
   */
  static final String kJmxEndUserStatisticsUserFilter = "norvora.jmx.end_user_statistics_user_filter"; //$NON-NLS-1$
}
