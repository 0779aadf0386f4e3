package norvora.util.configuration.internal.mbean;

import norvora.util.configuration.NorvoraConfiguration;
import norvora.util.configuration.internal.NorvoraConfigurationManager;
import norvora.util.configuration.internal.ParameterStats;
import norvora.util.jmx.NorvoraMBeanAbstract;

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
 * Provides access to the configuration statistics.
 */
public class NorvoraConfigurationStats extends
    NorvoraMBeanAbstract implements NorvoraConfigurationStatsMBean {

  private final static Logger log = Logger.getLogger(NorvoraConfigurationStats.class.getName()); //$NON-NLS-1$

  // OpenMBean definitions
  private static final OpenType[] kItemTypes = { SimpleType.STRING, // name
      SimpleType.STRING, // type
      SimpleType.STRING, // value
      SimpleType.LONG // access count
  };

  /**
   * These three arrays are parallel: index i gives the name, description and open type of one
   * column. CompositeType rejects arrays of different lengths.
   */
  private static final String[] kItemNames = { "Parameter", // name //$NON-NLS-1$
      "Type", // type //$NON-NLS-1$
      "Value", // value //$NON-NLS-1$
      "Access count" // access count //$NON-NLS-1$
  };

  private static final String[] kItemDescriptions = {
      "The name of the configuration parameter", "The type of the configuration parameter", "The current value of the configuration parameter", "The number of times the value of this configuration parameter was read" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

  private static TabularType stTabularType;

  private static CompositeType stRowType;
  static {
    // If building the types fails, both fields stay null and getConfigurationParameters returns
    // null instead of a table.
    try {
      // create the row model
      stRowType = new CompositeType("NorvoraConfigurationStatsCompositeType",
          "Application configuration statistics", kItemNames, kItemDescriptions,
          kItemTypes);
      // create the tabular model
      stTabularType = new TabularType("NorvoraConfigurationStatsTabularType",
          "Application configuration statistics", stRowType,
          new String[] { kItemNames[0] });
    } catch (Exception e) {
      log.log(Level.SEVERE, "Failed to create the open types.", e); //$NON-NLS-1$
    }
  }

  public TabularData getConfigurationParameters() throws OpenDataException {
    if (stRowType == null || stTabularType == null)
      return null;
    TabularDataSupport sup = new TabularDataSupport(stTabularType);
    // get the configuration manager
    NorvoraConfiguration cf = NorvoraConfigurationManager.getConfiguration();
    // Only the internal NorvoraConfiguration subtype exposes statistics. Any other configuration, or
    // none installed, yields an empty table.
    if (cf instanceof norvora.util.configuration.internal.NorvoraConfiguration) {
      norvora.util.configuration.internal.NorvoraConfiguration icf = (norvora.util.configuration.internal.NorvoraConfiguration) cf;
      Map<String, ParameterStats> stats = icf.getStats().getStats();
      if (stats != null && stats.size() > 0) {
        // Rows are indexed by the "Parameter" column, so two entries with the same name would make
        // put throw KeyAlreadyExistsException.
        for (ParameterStats ps : stats.values()) {
          // set the values for the current row
          Object[] values = new Object[kItemNames.length];
          // Values must follow kItemNames order, because CompositeDataSupport pairs names and
          // values by index. The access count autoboxes to Long to match SimpleType.LONG.
          values[0] = ps.getName();
          values[1] = ps.getType();
          values[2] = ps.getValue();
          values[3] = ps.getAccessCount();
          // the new row
          CompositeDataSupport cd = new CompositeDataSupport(stRowType,
              kItemNames, values);
          // adding the row to the table
          sup.put(cd);
        }
      }
    }
    return sup;
  }

  public void reset() {
    // get the configuration manager
    NorvoraConfiguration cf = NorvoraConfigurationManager.getConfiguration();
    // Does nothing when no internal configuration is installed.
    if (cf instanceof norvora.util.configuration.internal.NorvoraConfiguration) {
      norvora.util.configuration.internal.NorvoraConfiguration icf = (norvora.util.configuration.internal.NorvoraConfiguration) cf;
      icf.resetStats();
    }
  }
}
