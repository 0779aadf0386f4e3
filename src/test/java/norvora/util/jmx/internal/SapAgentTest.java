package norvora.util.jmx.internal;

/**
 * Job 8 on vendor SAP.
 */
class SapAgentTest extends AgentCheck {

  static {
    vendor("SAP");
    System.setProperty("java.naming.factory.initial",
      "norvora.util.stubs.jndi.MBeanServerContextFactory");
  }
}
