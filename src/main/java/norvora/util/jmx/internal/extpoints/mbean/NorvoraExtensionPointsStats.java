package norvora.util.jmx.internal.extpoints.mbean;

import norvora.util.jmx.NorvoraMBeanAbstract;
import norvora.util.jmx.NumericCounterStatistics;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * MBean that exposes invocation statistics per extension point.
 */
public final class NorvoraExtensionPointsStats extends NorvoraMBeanAbstract implements
  NorvoraExtensionPointsStatsMBean {
  
  private static final Logger log = Logger.getLogger(NorvoraExtensionPointsStats.class.getName());
  
  /**
   * Names of the items (composite type).
   */
  private static final String[] kItemNames =
    {
      "Extension point",
      "Invocations",
      "Elapsed time(ms)",
      "Std deviation elapsed time(ms)",
      "Min elapsed time(ms)",
      "Max elapsed time(ms)",
      "Errors" };
  
  /**
   * Descriptions of the items (composite type).
   */
  private static final String[] kItemDescriptions =
    {
      "The name of the extension point",
      "The number of invocations",
      "The average elapsed time in milliseconds for an invocation",
      "The standard deviation of the elapsed time in milliseconds",
      "The minimum elapsed time in milliseconds",
      "The maximum elapsed time in milliseconds",
      "The number of times the invocation failed" };
  
  /**
   * Item types (composite type).
   */
  private static final OpenType[] kItemTypes =
    {
      SimpleType.STRING,
      SimpleType.LONG,
      SimpleType.LONG,
      SimpleType.LONG,
      SimpleType.LONG,
      SimpleType.LONG,
      SimpleType.LONG };
  
  /**
   * The tabular type that models the tabular data.
   */
  private static TabularType stTabularType;
  
  /**
   * The composite type that models each row.
   */
  private static CompositeType stRowType;
  
  static {
    // If building either type fails, it stays null and getExtensionPointsStats returns null
    // instead of failing.
    try {
      
      stRowType =
          new CompositeType(
              "ExtensionPointsStatsCompositeType",
              "Extension points statistics",
              kItemNames,
              kItemDescriptions,
              kItemTypes);
      
      // Rows are indexed by the first item, the extension point name. Names are unique map keys,
      // so put never meets a duplicate index.
      stTabularType =
          new TabularType(
              "ExtensionPointsStatsTabularType",
              "Extension points statistics",
              stRowType, new String[] {kItemNames[0]});

    } catch (Exception e) {
      log.log(Level.SEVERE, "Failed to create the open types.", e);
    }
  }
  
  /**
   * MBean instance.
   */
  private static volatile NorvoraExtensionPointsStats instance;
  
  /** Extension points statistics. */
  private final ExtensionPointsStatsData stats = new ExtensionPointsStatsData();
  
  /**
   * Default constructor.
   */
  public NorvoraExtensionPointsStats() {
      // The static addExtensionPointStats feeds whichever instance was constructed last.
      instance = this;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public TabularData getExtensionPointsStats() throws OpenDataException {

    // The types are null only when the static initializer failed; callers then get null rather
    // than an exception.
    if (stTabularType == null || stRowType == null) {
      return null;
    }

    TabularDataSupport sup = new TabularDataSupport(stTabularType);

    for (Map.Entry<String, ExtensionPointsStatsData.Stats> entry : stats.getStats().entrySet()) {

      // The indices must follow the order of kItemNames, kItemDescriptions and kItemTypes, and all
      // four arrays must keep the same length.
      Object[] values = new Object[kItemNames.length];
      values[0] = entry.getKey();

      ExtensionPointsStatsData.Stats st = entry.getValue();
      values[1] = st.getInvocations();

      NumericCounterStatistics ncst = st.getElapsedTimeStats();
      // Casting truncates the double, so an average of 12.9 ms is reported as 12. Every slot after
      // the name must hold a Long to match SimpleType.LONG, or CompositeDataSupport throws
      // OpenDataException.
      values[2] = (long) ncst.getAverage();
      values[3] = (long) ncst.getStandardDeviation();
      values[4] = ncst.getMin();
      values[5] = ncst.getMax();
      values[6] = st.getErrors();

      CompositeDataSupport cd = new CompositeDataSupport(stRowType, kItemNames,
        values);
      sup.put(cd);
    }

    return sup;
  }
  
  /**
   * To be used to add elapsed time statistics per extension point.
   * 
   * @param extensionPoint
   *          The path name of the extension point.
   * @param elapsedTime
   *          The elapsed time of the invocation (not negative).
   * @param error
   *          Whether the invocation resulted in an error.
   */
  private void _addExtensionPointStats(String extensionPoint,
   long elapsedTime, boolean error) {
    stats.add(extensionPoint, elapsedTime, error);
  }
  
  /**
   * To be used to add elapsed time statistics per extension point.
   * 
   * @param extensionPoint
   *          The extension point name.
   * @param elapsedTime
   *          The elapsed time of the invocation (not negative).
   * @param error
   *          Whether the invocation resulted in error.
   */
  public static void addExtensionPointStats(String extensionPoint,
   long elapsedTime, boolean error) {
    
    // Before any instance exists, samples are silently dropped.
    if (instance != null) {
      instance._addExtensionPointStats(extensionPoint, elapsedTime, error);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset() {
    stats.reset();
    
    if (log.isLoggable(Level.FINEST)) {
      log.log(Level.FINEST, "Statistics were reset."); 
    }
  }
}
