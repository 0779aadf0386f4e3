/*
 * Checks which requests URLStatsFilter measures, through a listener that records each measured
 * URL, user, whether elapsed is non-negative, and the error flag. The probe servlet echoes the
 * in-flight web targets that exist while it runs, so its response body shows whether the filter
 * recorded the request. The first part sends authenticated requests through ExampleClient. The
 * second part starts a separate Jetty server with two contexts that differ only in the
 * secureApplication init parameter and sends requests without authentication.
 */
package norvora.util.jmx.internal.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import norvora.example.ExampleClient;
import norvora.util.jmx.internal.ApplicationLayer;
import norvora.util.jmx.internal.InFlightData;
import norvora.util.jmx.internal.NorvoraJMX;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

/**
 * URLStatsFilter measures authenticated requests.
 */
class URLStatsFilterTest {

  static {
    ExampleClient.configure();
  }

  /** What the listener heard. */
  private final List<String> heard = new CopyOnWriteArrayList<String>();

  /** Answers with the target of the request's in-flight record, or fails. */
  private final HttpServlet probe = new HttpServlet() {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException {

      // A URI ending in "fail" throws, which gives a 500 and makes the listener report error as
      // true.
      if (req.getRequestURI().endsWith("fail")) {
        throw new ServletException("failed");
      }
      // Prints the target of every in-flight web record. The body is empty when the filter
      // recorded nothing for this request.
      for (InFlightData d : NorvoraJMX.getInFlightDataCollector()
        .getInFlightData(ApplicationLayer.web).values()) {
        resp.getWriter().print(d.getTarget());
      }
    }
  };

  @Test
  void authenticatedRequestsAreMeasuredOthersPassThrough() throws Exception {

    // Each entry is formatted like "<url> admin true false", so tests compare whole strings.
    URLStatsFilter.registerListener((url, user, elapsed, error) ->
      heard.add(url + " " + user + " " + (elapsed >= 0) + " " + error));
    ExampleClient client = new ExampleClient();
    client.add("/probe/*", probe);
    try {
      String url = client.url("/probe/x");
      // The body equals the full request URL, so the in-flight target is that URL.
      assertEquals(url, new String(client.get("/probe/x"), "UTF-8"));
      client.get("/probe/fail");
      assertEquals(500, client.status);
      assertEquals(url + " admin true false", heard.get(0));
      assertEquals(client.url("/probe/fail") + " admin true true", heard.get(1));
      // Both records are gone once the requests end, including the one whose servlet threw.
      assertTrue(NorvoraJMX.getInFlightDataCollector()
        .getInFlightData(ApplicationLayer.web).isEmpty());
    } finally {
      client.server.stop();
    }

    // Without authentication: measured only where the application is not secure.
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    contexts.addHandler(context("/secure", "true"));
    contexts.addHandler(context("/open", "false"));
    // Port 0 lets Jetty pick a free port, which is read back from the first connector.
    Server server = new Server(0);
    server.setHandler(contexts);
    server.start();
    try {
      int port = ((Connector) server.getConnectors()[0]).getLocalPort();
      // Clears the authenticated entries, so heard.get(0) refers to the /open request.
      heard.clear();
      // An empty body shows that no in-flight record existed for the secure application.
      assertEquals("", get("http://localhost:" + port + "/secure/probe"));
      assertTrue(heard.isEmpty());
      String open = "http://localhost:" + port + "/open/probe";
      assertEquals(open, get(open));
      // An unauthenticated request is reported with the user "_".
      assertEquals(open + " _ true false", heard.get(0));
    } finally {
      server.stop();
    }
  }

  /**
   * Maps the filter to all paths, for REQUEST dispatch only, and puts the shared probe servlet at
   * /probe.
   */
  private ServletContextHandler context(String path, String secure) {

    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath(path);
    FilterHolder filter = new FilterHolder(URLStatsFilter.class);
    filter.setInitParameter("secureApplication", secure);
    context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder(probe), "/probe");
    return context;
  }

  private static String get(String url) throws Exception {

    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    // Asserts a 200 before reading, so an error status fails here instead of in getInputStream.
    assertEquals(200, con.getResponseCode());
    return new String(ExampleClient.readAll(con.getInputStream()), "UTF-8");
  }
}
