package norvora.util.jmx.internal.web.enduser.mbean;

import norvora.util.jmx.NorvoraMBeanAbstract;
import norvora.util.jmx.NumericCounterStatistics;
import norvora.util.jmx.NumericCounterStatisticsAggregator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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

public class NorvoraEndUserStats extends NorvoraMBeanAbstract implements NorvoraEndUserStatsMBean
{

  /**
   * Statistics for one end user URL
   */
  static class URLData
  {

    /**
     * Each aggregator collects samples for one render phase; a value that is zero or negative is
     * never added.
     */
    private NumericCounterStatisticsAggregator renderTime1 = new NumericCounterStatisticsAggregator();
    private NumericCounterStatisticsAggregator renderTime2 = new NumericCounterStatisticsAggregator();
    private NumericCounterStatisticsAggregator renderTime3 = new NumericCounterStatisticsAggregator();


    long getInvocations()
    {

      // Counts only samples that had a positive render time 1, so a request reporting rt1 <= 0 is
      // not counted.
      return renderTime1.getNumberOfSamples();
    }


    NumericCounterStatistics getRenderTime1()
    {

      return renderTime1.getAll();
    }


    NumericCounterStatistics getRenderTime2()
    {

      return renderTime2.getAll();
    }


    NumericCounterStatistics getRenderTime3()
    {

      return renderTime3.getAll();
    }


    void addStats(long rt1, long rt2, long rt3)
    {

      // Holds the result of the last add that ran; when it is true, all three aggregators are
      // reset together so they cover the same period.
      boolean reset = false;
      if (rt1 > 0) // invoke add only if the value is larger than 0
        reset = renderTime1.add(rt1);

      if (rt2 > 0)
        reset = renderTime2.add(rt2);

      if (rt3 > 0)
        reset = renderTime3.add(rt3);

      if (reset)
      {
        renderTime1.reset();
        renderTime2.reset();
        renderTime3.reset();
      }
    }
  }


  private static final Logger             log           = Logger
                                                            .getLogger(NorvoraEndUserStats.class
                                                                .getName());

  /**
   * Holds one entry per distinct URL; entries are removed only by reset().
   */
  private final Map<String, URLData>      urlStats      = new ConcurrentHashMap<String, URLData>();

  private static final String[]           URL_ITEM_NAMES =
                                                             {
      "URL", "Invocations",
      "RenderTime1(ms)",
      "RenderTime2(ms)",
      "RenderTime3(ms)"

                                                             };

  private static final String[]           URL_ITEM_DESCRIPTIONS =
                                                                    {
      "The URL",
      "The number of invocations",

      "Render time 1 in milliseconds - this is the time between the browser receiving the &lt;head&gt; tag and the browser receiving the &lt;/body&gt; tag. It is an approximation of the time it takes to transfer the HTML document",
      "Render time 2 in milliseconds - this is the time between render timestamp 1 and the time Dojo finished loading. This is an approximation of the time needed by Dojo initialization.",
      "Render time 3 in milliseconds - this is the time between render timestamp 2 and the time the last Dojo widget on the page finished loading."

                                                                    };

  private static final OpenType[]         URL_ITEM_TYPES =
                                                             {
      SimpleType.STRING,

      SimpleType.LONG, SimpleType.LONG,

      SimpleType.LONG, SimpleType.LONG

                                                             };

  private static CompositeType            URL_ROW_TYPE;                  // Type of one row

  private static TabularType              URL_TABULAR_TYPE;

  /**
   * Static stats calls go to the most recently constructed instance; before one exists they are
   * dropped.
   */
  private static volatile NorvoraEndUserStats instance;

  static
  {

    try
    {

      URL_ROW_TYPE = new CompositeType("EndUserURLStatsType",
        "End user URL statistics", URL_ITEM_NAMES, URL_ITEM_DESCRIPTIONS,
        URL_ITEM_TYPES);

      // Rows are keyed by the URL column, so each URL appears once in the table.
      URL_TABULAR_TYPE = new TabularType("EndUserURLStats",
        "End user URL statistics", URL_ROW_TYPE, new String[]
          { URL_ITEM_NAMES[0] });

    } catch (Exception e)
    {
      log.log(Level.SEVERE, "Failed to initialize NorvoraEndUserStats", e);
    }
  }


  public NorvoraEndUserStats()
  {

    instance = this;
  }

  public TabularData getURLStats()
    throws OpenDataException
  {

    // Both types are null only if the static block failed; in that case no table is returned.
    if (URL_ROW_TYPE == null || URL_TABULAR_TYPE == null)
      return null;

    TabularDataSupport sup = new TabularDataSupport(URL_TABULAR_TYPE);

    for (Map.Entry<String, URLData> entry : urlStats.entrySet())
    {

      Object[] values =
        {
          entry.getKey(), null, null, null, null
        };

      URLData data = entry.getValue();

      if (data == null)
        continue;

      values[1] = data.getInvocations();

      /** Average render time 1 */
      values[2] = (long) data.getRenderTime1().getAverage();
      values[3] = (long) data.getRenderTime2().getAverage();
      values[4] = (long) data.getRenderTime3().getAverage();

      CompositeDataSupport cd = new CompositeDataSupport(URL_ROW_TYPE,
        URL_ITEM_NAMES, values);

      sup.put(cd);
    }

    return sup;
  }

  /**
   * Adds end user statistics for the details of one page.
   * @param url
   *          The URL of the page
   * @param rt1
   *        Render time 1 in ms - this is the time between the browser receiving
   *        the &lt;head&gt; tag and the browser receiving the &lt;/body&gt; tag.
   *        It is an approximation of the time it takes to transfer the HTML document
   *
   * @param rt2
   *        Render time 2 in ms - this is the time between render timestamp 1 and the
   *        time Dojo finished loading. This is an approximation of the time needed
   *        by Dojo initialisation.
   *
   * @param rt3  Render time 3 in ms - this is the time between render timestamp 2 and the
   *        time the last dijit widget on the page finished loading.
   */
  private void _addEndUserURLStats(String url, long rt1, long rt2, long rt3)
  {

    URLData data = urlStats.get(url);
    // A URL seen for the first time gets a new, empty record before its sample is added.
    if (data == null)
    {
      data = urlStats.computeIfAbsent(url, k -> new URLData());
    }

    data.addStats(rt1, rt2, rt3);
  }

  public static void addEndUserURLStats(String url, long rt1, long rt2,
      long rt3)
  {

    if (instance != null)
    {
      instance._addEndUserURLStats(url, rt1, rt2, rt3);
    }
  }

  public void reset()
  {

    urlStats.clear();
    if (log.isLoggable(Level.FINEST))
      log.log(Level.FINEST, "Statistics were reset.");

  }
}
