package norvora.util.configuration.internal.mbean;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

/**
 * Management interface for the configuration statistics.
 */
public interface NorvoraConfigurationStatsMBean {
  /**
   * Provides a table with the statistics of all the parameters from the
   * configuration. The statistics can be reset using the method:
   * {@link #reset()}.
   * 
   * @return a table indexed by the parameter name with the name, type, value
   *         and access count of each parameter. If the open types could not be
   *         created a null value is returned
   * @throws OpenDataException
   *           if the data stored in the configuration parameters cannot be
   *           extracted
   */
  public TabularData getConfigurationParameters() throws OpenDataException;

  /**
   * Resets the configuration parameters statistics.
   */
  public void reset();
}
