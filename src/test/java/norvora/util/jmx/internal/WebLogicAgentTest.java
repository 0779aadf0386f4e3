package norvora.util.jmx.internal;

/**
 * Job 8 on vendor BEA.
 */
class WebLogicAgentTest extends AgentCheck {

  static {
    vendor("BEA");
    System.setProperty("java.naming.factory.initial",
      "norvora.util.stubs.jndi.MBeanServerContextFactory");
  }
}
