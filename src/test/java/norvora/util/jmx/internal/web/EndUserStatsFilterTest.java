/*
 * Serves a page through the example client's servlet and checks the end-user statistics filter.
 * HTML pages get a head script with the URL and upload delay, a display div after the body tag and
 * a closing script. Pages named logon.html and test.html and a .js resource come back unchanged.
 * Configuration changes turn the display off and limit instrumenting by user filter. An
 * EndUserStats.do request carries render times that then appear in the streamed statistics.
 */
package norvora.util.jmx.internal.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.example.ExampleClient;
import norvora.util.configuration.internal.NorvoraConfigurationManager;
import norvora.util.jmx.internal.NorvoraJMX;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * HTML pages get the timing scripts and the browser's upload lands
 * in the end-user statistics MBean.
 */
class EndUserStatsFilterTest {

  static {
    ExampleClient.configure();
    System.setProperty("norvora.jmx.end_user_statistics_display_enabled", "true");
    // A delay of 2 seconds shows up as 2000 in the page script.
    System.setProperty("norvora.jmx.end_user_statistics_upload_delay", "2");
  }

  /** The page of the example, served by a servlet under other names. */
  private static final String kPage = "<html>\n<head>\n<title>t</title>\n</head>\n"
    + "<body class='x'>\n<p>text</p>\n</body>\n</html>\n";

  @Test
  void pagesAreInstrumentedForMatchingUsersAndUploadsLandInTheMBean() throws Exception {

    ExampleClient client = new ExampleClient();
    client.add("/pages/*", new HttpServlet() {

      private static final long serialVersionUID = 1L;

      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        resp.setContentType("text/html");
        resp.getWriter().write(kPage);
      }
    });
    try {
      String page = new String(client.get("/pages/a.html"), "UTF-8");
      String url = client.url("/pages/a.html");
      assertTrue(page.startsWith("<html>\n<head><script type=\"text/javascript\">"), page);
      // Slashes in the URL are escaped as "\/" inside the script string.
      assertTrue(page.contains("{url: '" + url.replace("/", "\\/") + "', delay: 2000,"), page);
      assertTrue(page.contains("norvoraEUS.upload = function"), page);
      assertTrue(page.contains("<body class='x'><div id=\"norvoraEUSDisplay\"></div>"), page);
      assertTrue(page.contains("</body><script type=\"text/javascript\">"), page);
      assertTrue(page.endsWith("</html>\n"), page);
      // Pages named logon.html or test.html are passed through untouched.
      assertEquals(kPage, new String(client.get("/pages/logon.html"), "UTF-8"));
      assertEquals(kPage, new String(client.get("/pages/test.html"), "UTF-8"));
      // Non-HTML resources are not instrumented.
      assertEquals(kPage, new String(client.get("/pages/a.js"), "UTF-8"));

      System.setProperty("norvora.jmx.end_user_statistics_display_enabled", "false");
      System.setProperty("norvora.jmx.end_user_statistics_user_filter", "adm");
      NorvoraConfigurationManager.configurationChanged();
      // With display off, the upload script stays but the display div is gone.
      page = new String(client.get("/pages/a.html"), "UTF-8");
      assertTrue(page.contains("norvoraEUS.upload"));
      assertFalse(page.contains("norvoraEUSDisplay\">"));
      // A filter the client's user does not match leaves the page untouched.
      System.setProperty("norvora.jmx.end_user_statistics_user_filter", "nobody");
      NorvoraConfigurationManager.configurationChanged();
      assertEquals(kPage, new String(client.get("/pages/a.html"), "UTF-8"));

      // No URL row exists before the first upload.
      assertFalse(statistics().contains("RenderTime1"));
      // The URL travels encoded as a query parameter, and rt1 to rt3 become the three render
      // times.
      client.get("/pages/EndUserStats.do?url=" + URLEncoder.encode(url, "UTF-8")
        + "&rt1=120&rt2=30&rt3=5");
      assertEquals(200, client.status);
      assertTrue(statistics().contains("<CD><CDITEM NAME='Invocations'><![CDATA[1]]></CDITEM>"
        + "<CDITEM NAME='RenderTime1(ms)'><![CDATA[120]]></CDITEM>"
        + "<CDITEM NAME='RenderTime2(ms)'><![CDATA[30]]></CDITEM>"
        + "<CDITEM NAME='RenderTime3(ms)'><![CDATA[5]]></CDITEM>"
        + "<CDITEM NAME='URL'><![CDATA[" + url + "]]></CDITEM></CD>"));
    } finally {
      // Stopped in finally so the server does not keep running after a failed assertion.
      client.server.stop();
    }
  }

  /**
   * @return The registered statistics MBeans as XML.
   * @throws Exception The statistics failed.
   */
  private static String statistics() throws Exception {

    // Streams every registered statistics MBean as XML.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    NorvoraJMX.getStatistics().stream(out);
    return out.toString("UTF-8");
  }
}
