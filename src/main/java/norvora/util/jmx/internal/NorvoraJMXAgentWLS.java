package norvora.util.jmx.internal;

import javax.management.MBeanServer;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * WebLogic extension of NorvoraJMXAgentDefault. Uses the runtime MBean server
 * that WebLogic provides in JNDI.
 */
public class NorvoraJMXAgentWLS extends NorvoraJMXAgentDefault {

  /**
   * Looks the runtime MBean server up under the JNDI name
   * "java:comp/env/jmx/runtime". A naming failure is rethrown unchecked.
   */
  protected MBeanServer createMBeanServer() {

    try {
      InitialContext ctx = new InitialContext();
      return (MBeanServer) ctx.lookup("java:comp/env/jmx/runtime");
    } catch (NamingException e) {
      throw new RuntimeException(e);
    }
  }
}
