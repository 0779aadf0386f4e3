package norvora.util.jmx.internal;

/**
 * The JMX agent of vendor BEA.
 */
class WebLogicAgentTest extends AgentCheck {

  static {
    vendor("BEA");
    System.setProperty("java.naming.factory.initial",
      "norvora.util.stubs.jndi.MBeanServerContextFactory");
  }
}
