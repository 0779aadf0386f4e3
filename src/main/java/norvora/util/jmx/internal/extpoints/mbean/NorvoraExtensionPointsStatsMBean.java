package norvora.util.jmx.internal.extpoints.mbean;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

/**
 * Management interface for the extension point statistics.
 */
public interface NorvoraExtensionPointsStatsMBean {
  
  /**
   * Retrieves the extension point statistics.
   * 
   * @return The extension point statistics.
   * @throws OpenDataException
   *           Conversion error from the extension point model.
   */
  TabularData getExtensionPointsStats() throws OpenDataException;
  
  /**
   * Removes all existing statistics and data.
   */
  void reset();
}
