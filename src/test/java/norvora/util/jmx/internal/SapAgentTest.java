package norvora.util.jmx.internal;

/**
 * The JMX agent of vendor SAP.
 */
class SapAgentTest extends AgentCheck {

  static {
    vendor("SAP");
    System.setProperty("java.naming.factory.initial",
      "norvora.util.stubs.jndi.MBeanServerContextFactory");
  }
}
