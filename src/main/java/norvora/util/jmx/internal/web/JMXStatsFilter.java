package norvora.util.jmx.internal.web;

import norvora.util.configuration.NorvoraConfigurationUtil;
import norvora.util.internal.perfinf.web.PerfInfServletFilter;
import norvora.util.jmx.internal.NorvoraJMX;
import norvora.util.jmx.internal.NorvoraJMXStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.JMException;
import javax.management.OperationsException;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Filters URLs which contain JMXStats.do and provides the data that has been
 * generated during the application lifecycle.
 */
public class JMXStatsFilter extends PerfInfServletFilter {
  private static final Logger log = Logger.getLogger(JMXStatsFilter.class.getName());

  /** The string that an URL contains, to trigger the filter. */
  private static String URL_FOR_STATS_SUFFIX = "/JMXStats.do"; // case sensitive

  /** The parameter to be used in the URL to carry out some action. */
  private static String URL_ACTION_PARAMETER = "action";

  /**
   * Name of file to be provided to be downloaded.
   */
  private static String DOWNLOAD_FILE_NAME = "JMXStats.zip";

  /**
   * Name of file which is contained in the ZIP file and contains the JMX
   * statistics in XML format.
   */
  private static String STATISTICS_FILE_NAME = "JMXStats.xml";
  
  /**
   * XSL file for rendering numbers in a table.
   */
  private static String STATISTICS_XSL_FILE_NAME = "JMXStats.xsl";
  
  /**
   * valueOf matches these names case-sensitively, so the action parameter must be exactly
   * "download" or "reset".
   */
  private enum UrlAction {
    download, reset;
  }
  
  /**
   * Generate and stream statistics as a ZIP file.
   * 
   * @param response The servlet response.
   * @throws OperationsException
   *           The class MBeans instances were not found.
   * @throws JMException
   *           Error raised calling to the application JVM. 
   * @throws IOException
   *           Error when streaming data.
   */
  private void streamStatistics(ServletResponse response)
      throws OperationsException,
      JMException, IOException  {

    NorvoraJMXStatistics stats = NorvoraJMX.getStatistics();
    // Closing in the finally block also closes the response output stream, so nothing can be
    // written to the response afterwards.
    ZipOutputStream zipOut =
        new ZipOutputStream(response.getOutputStream());
    try {

      // The XML entry is written first. The stylesheet is optional and its absence is only logged,
      // so the ZIP still holds the statistics.
      zipOut.putNextEntry(new ZipEntry(STATISTICS_FILE_NAME));      
      stats.stream(zipOut);
      zipOut.closeEntry();
      
      InputStream is = getClass().getResourceAsStream("/" + STATISTICS_XSL_FILE_NAME);
      if (is != null) {
        try {
          zipOut.putNextEntry(new ZipEntry(STATISTICS_XSL_FILE_NAME));
          byte [] buff = new byte [4096];
          int read;
          // read returns -1 at end of stream, which ends the copy.
          while ((read = is.read(buff)) > 0) {
            zipOut.write(buff, 0, read);
          }
          zipOut.closeEntry();          
        } finally {
          is.close();
        }
      } else {
        log.severe("Resource " + STATISTICS_XSL_FILE_NAME + " was not found.");
      }
    } finally {
      zipOut.flush();
      zipOut.close();
    }
  }

  /**
   * {@inheritDoc}
   * <p/>
   * URL's that contain /JMXStats.do will trigger the downloading of statistics
   * if: <ol> <li> The assocated property is set to <code>true</code> in the
   * deployment xml. <li> The username of the request is the same as the
   * username that is associated in the deployment xml. <li> The http request is
   * filtered before any other filter that modifies the content of the response.
   * </ol>
   * 
   * URL request string to trigger the downloading of JMX statistics. <br/> Note
   * that servletName,applicationServerName, username and password settings must
   * be configured in the deployment xml.
   * http://[servletName]:[port]/[applicationServerName]/servlet/[servletName].servlet
   * ?userName=[username]&password=[password]&URL=/JMXStats.do
   */
  @Override
  protected void doFilterWhenPerfInfInited(ServletRequest request,
      ServletResponse response,
      FilterChain chain)
      throws IOException, ServletException {

    String url = extractURL(request);
    
    boolean forwardToChain = true;
    
    // The marker may appear anywhere in the URL, not only at its end, and the match is
    // case-sensitive.
    if (url.contains(URL_FOR_STATS_SUFFIX)) {  

      // Headers and the ZIP body cannot be set once the response is committed, so this fails fast
      // instead of sending a broken download.
      if (response.isCommitted()) {
        throw new ServletException(
            "Response is committed. URLStatsFilter must be before any filter that commits the response.");
      }

      String username = extractUsername(request);

      boolean jmxEnabled = (NorvoraJMX.isJmxMonitoringEnabled());
      if (!jmxEnabled) {
        if (log.isLoggable(Level.FINEST)) {
          log.log(Level.FINEST, "The JMX infrastructure is not enabled.");
        }
      } else {
        
        // Default action.
        UrlAction action = UrlAction.download;

        // Retrieve action from request.
        String actionParam = request.getParameter(URL_ACTION_PARAMETER);
        if (actionParam != null) {
          try {
            // An unknown value leaves the action as download.
            action = UrlAction.valueOf(actionParam);            
          } catch(IllegalArgumentException e) {
            log.log(Level.SEVERE,
              "The specified JMXStats.do action is invalid: "
                +  actionParam
                + ". Username: " + username
                + ". Going ahead with the default action: " + action);
          }
        }
        if (log.isLoggable(Level.FINEST)) {
          log.log(Level.FINEST, "JMXStats.do action is " + action);          
        }

        boolean downloadAllowed =
          NorvoraConfigurationUtil.getConfiguration()
          .getBoolean("norvora.jmx.download_statistics_allowed");

        if (!downloadAllowed) {
          if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, "Downloading JMX statistics is not allowed.");
          }
        } else {

          // A username is required
          String downloadUsername =
            NorvoraConfigurationUtil.getConfiguration()
              .getString("norvora.jmx.download_statistics_username");

          // Both the allowed username and the request username must be present. Otherwise the
          // request simply continues down the chain.
          if (downloadUsername == null) {

            if (log.isLoggable(Level.FINEST)) {
              log.log(Level.FINEST, "No username is setup to download JMX statistics.");
            }

          } else if (username == null){

            if (log.isLoggable(Level.FINEST)) {
              log.log(Level.FINEST, "The request has no username associated to it.");              
            }
          } else {

            if (log.isLoggable(Level.FINEST)) {
              log.log(Level.FINEST, "Username " + username + " invoked JMXStats action " + action);
            }

            // Authenticate user
            if (!username.equalsIgnoreCase(downloadUsername)) {

              if (log.isLoggable(Level.WARNING)) {
                log.log(Level.WARNING, "Username " + username + " attempted unsuccessfully to " + action + " JMX statistics");              
              }

            } else {

              // The authenticated user has successfully invoked an action related
              // to the JMXStats;
              forwardToChain  = false;

              // This is reached only when the names match ignoring case. Here the request is
              // answered by this filter and not passed on.
              switch(action) {
                case download:
                  actionDownloadStats(response);
                  break;
                case reset:
                  actionResetStats(response);
                  break;
                default:
                  break;
              }
            }

          }
        }
      }
    }
    
    // Every request that is not a permitted stats action proceeds normally. This includes stats
    // URLs when JMX is off, downloads are disallowed or the user does not match.
    if (forwardToChain) {
      
      if (log.isLoggable(Level.FINEST)) {
        log.log(Level.FINEST, "The request is forwarded to the next filter in the chain.");        
      }
      chain.doFilter(request, response);
    }
  }

  /**
   * Reset all statistics.
   *  
   * @param response The servlet response.
   * @throws ServletException Failed to reset statistics.
   */
  private void actionResetStats(ServletResponse response) throws ServletException {

    // Add no-cache headers.
    if (response instanceof HttpServletResponse) {    
      HttpServletResponse httpResponse = (HttpServletResponse) response;
      addNoCacheHeaders(httpResponse);
    }

    // Any failure is wrapped so that callers only see ServletException.
    try {
      NorvoraJMXStatistics stats = NorvoraJMX.getStatistics();
      stats.reset();
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * Sets the download headers and streams the statistics to the response.
   * 
   * @param response The servlet response.
   * @throws ServletException Failed to stream the statistics.
   */
  private void actionDownloadStats(ServletResponse response)
      throws ServletException { 

    // Add download headers
    response.setContentType("application/zip");
    // The content type and headers are set before streaming, because the response may commit once
    // body bytes are written.
    if (response instanceof HttpServletResponse) {
      HttpServletResponse httpResponse = (HttpServletResponse) response;
      httpResponse.addHeader("Content-disposition",
        "attachment; filename=" + DOWNLOAD_FILE_NAME);
      addNoCacheHeaders(httpResponse);
    }

    try {

      streamStatistics(response);

    } catch (Exception e) {
      throw new ServletException(e); 
    }
  }

  /**
   * Adds headers that instruct the clients that the page should not be cached.
   * 
   * @param httpResponse
   *          The http response.
   */
  private void addNoCacheHeaders(HttpServletResponse httpResponse) {
    
    // must-revalidate with max-age=0 makes HTTP 1.1 caches re-check every time. A past Expires
    // date does the same for HTTP 1.0 caches.
    httpResponse.addHeader("Cache-Control", "must-revalidate, max-age=0"); // HTTP 1.1
    httpResponse.addHeader("Expires", "Tue, 01 Jan 2001 00:00:00 GMT"); // HTTP 1.0
  }
}
