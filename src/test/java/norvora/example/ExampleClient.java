package norvora.example;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Runs the example on a free port and sends it requests, for the tests.
 */
public class ExampleClient {

  /** The monitoring settings of the example, as its README gives them. */
  public static void configure() {

    System.setProperty("norvora.jmx.monitoring_enabled", "true");
    System.setProperty("norvora.jmx.in_flight_statistics_enabled", "true");
    System.setProperty("norvora.jmx.configured_mbeans_web",
      "norvora.util.cache.internal.mbean.NorvoraCacheStats,"
      + "norvora.util.jmx.internal.web.enduser.mbean.NorvoraEndUserStats");
    System.setProperty("norvora.jmx.download_statistics_allowed", "true");
    System.setProperty("norvora.jmx.download_statistics_username", "admin");
    System.setProperty("norvora.jmx.end_user_statistics_enabled", "true");
  }

  /** The running example. */
  public final Server server;

  /** The HTTP status of the last request. */
  public int status;

  /**
   * Starts the example.
   *
   * @throws Exception The example failed to start.
   */
  public ExampleClient() throws Exception {

    server = ExampleServer.start(0);
  }

  /**
   * Adds a servlet to the running example.
   *
   * @param path Its path.
   * @param servlet The servlet.
   */
  public void add(String path, HttpServlet servlet) {

    ((ServletContextHandler) server.getHandler()).addServlet(new ServletHolder(servlet), path);
  }

  /**
   * @param path The path and query.
   * @return The URL of the path on the example.
   */
  public String url(String path) {

    return "http://localhost:" + ((Connector) server.getConnectors()[0]).getLocalPort() + path;
  }

  /**
   * Sends a GET request as admin.
   *
   * @param path The path and query.
   * @return The body.
   * @throws Exception The request failed.
   */
  public byte[] get(String path) throws Exception {

    return get(path, true);
  }

  /**
   * Sends a GET request.
   *
   * @param path The path and query.
   * @param admin Whether to authenticate as admin.
   * @return The body.
   * @throws Exception The request failed.
   */
  public byte[] get(String path, boolean admin) throws Exception {

    HttpURLConnection con = (HttpURLConnection) new URL(url(path)).openConnection();
    if (admin) {
      con.setRequestProperty("Authorization",
        "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
    }
    status = con.getResponseCode();
    try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
      return in == null ? new byte[0] : readAll(in);
    }
  }

  /**
   * @param in A stream.
   * @return All that is left in the stream.
   * @throws Exception The read failed.
   */
  public static byte[] readAll(InputStream in) throws Exception {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buff = new byte[4096];
    for (int n; (n = in.read(buff)) > 0;) {
      out.write(buff, 0, n);
    }
    return out.toByteArray();
  }
}
