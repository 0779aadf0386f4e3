package norvora.util.jmx.internal;

import com.ibm.websphere.management.AdminServiceFactory;

import javax.management.MBeanServer;

/**
 *
 * Norvora JMX agent implementation for the IBM Websphere Application Server.
 *
 */
public class NorvoraJMXAgentWAS extends NorvoraJMXAgentDefault {

  public NorvoraJMXAgentWAS() throws RuntimeException {

    super();

  }

  /**
   * Returns the MBean server held by the WebSphere admin service factory.
   */
  protected MBeanServer createMBeanServer() {

    return AdminServiceFactory.getMBeanFactory().getMBeanServer();

  }

}
