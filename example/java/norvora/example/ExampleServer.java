package norvora.example;

import norvora.util.cache.Cache;
import norvora.util.cache.CacheManager;
import norvora.util.cache.internal.ShutdownListener;
import norvora.util.internal.perfinf.web.PerfInfInit;
import norvora.util.jmx.internal.web.URLStatsFilter;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;

/**
 * The library's start: a web application in Jetty, on localhost, whose
 * requests {@link URLStatsFilter} measures. The page comes from
 * <code>example/webapp</code>, its user from <code>example/realm.properties</code>;
 * the port is the setting <code>norvora.example.port</code> (8080).
 */
public final class ExampleServer {

  /**
   * Disallow instantiation.
   */
  private ExampleServer() {

  }

  /**
   * Starts the server and waits for it to stop.
   *
   * @param args Not used.
   * @throws Exception The server failed.
   */
  public static void main(String[] args) throws Exception {

    start(Integer.getInteger("norvora.example.port", 8080).intValue()).join();
  }

  /**
   * Starts the server.
   *
   * @param port The port, 0 for a free one.
   * @return The started server.
   * @throws Exception The server failed to start.
   */
  public static Server start(int port) throws Exception {

    // The web application's duty: set up the web configuration.
    PerfInfInit.get().setup(false,
      System.getProperty("norvora.environment.as.vendor"));

    ServletContextHandler context =
      new ServletContextHandler(ServletContextHandler.SECURITY);
    context.setContextPath("/");
    context.setResourceBase("example/webapp");
    context.addEventListener(new ShutdownListener());
    context.addFilter(URLStatsFilter.class, "/*",
      EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(DefaultServlet.class, "/");
    context.addServlet(new ServletHolder(new HttpServlet() {

      private static final long serialVersionUID = 1L;

      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {

        Cache<String, Integer> visits =
          CacheManager.getDefaultCacheGroup().getCache("visits");
        Integer count = visits.get(req.getRemoteUser());
        count = count == null ? 1 : count + 1;
        visits.put(req.getRemoteUser(), count);
        resp.setContentType("text/plain");
        resp.getWriter().println("Visits of " + req.getRemoteUser() + ": " + count);
      }
    }), "/visits");

    Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
    constraint.setAuthenticate(true);
    ConstraintMapping mapping = new ConstraintMapping();
    mapping.setConstraint(constraint);
    mapping.setPathSpec("/*");
    ConstraintSecurityHandler security =
      (ConstraintSecurityHandler) context.getSecurityHandler();
    security.setAuthenticator(new BasicAuthenticator());
    security.setLoginService(
      new HashLoginService("norvora", "example/realm.properties"));
    security.setConstraintMappings(new ConstraintMapping[] {mapping});

    SelectChannelConnector connector = new SelectChannelConnector();
    connector.setHost("localhost");
    connector.setPort(port);
    Server server = new Server();
    server.addConnector(connector);
    server.setHandler(context);
    server.start();
    return server;
  }
}
