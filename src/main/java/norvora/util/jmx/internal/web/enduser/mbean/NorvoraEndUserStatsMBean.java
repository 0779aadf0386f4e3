package norvora.util.jmx.internal.web.enduser.mbean;

import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

/**
 * Exposes the statistics that were gathered by the end users.
 * These are statistics gathered by the browser. These include the transfer times and
 * initialization times. To gather these statistics the HTML documents are
 * instrumented to include scripts that gather the necessary statistics and upload them
 * to the application server.
 *
 * Note that instrumentation of the HTML documents needs to be enabled on the application server.
 */

public interface NorvoraEndUserStatsMBean
{

  /**
   * Returns browser gathered statistics per URL
   */

  TabularData getURLStats()
    throws OpenDataException;


  /**
   * Resets the statistics.
   */

  void reset();
}
