package norvora.util.cache.internal;

import norvora.util.cache.CacheManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * A servlet context listener that shuts down the {@link CacheManager} when the
 * servlet context is destroyed.
 * 
 */
public class ShutdownListener implements ServletContextListener {

  /**
   * Ties cache shutdown to the end of the web application's servlet context, for example on stop
   * or undeploy.
   */
  public void contextDestroyed(ServletContextEvent event) {

    CacheManager.shutdown();
  }

  public void contextInitialized(ServletContextEvent event) {

    // NOP
  }

}
