package norvora.util.jmx.internal;

/**
 * The JMX agent of vendor IBM.
 */
class WebSphereAgentTest extends AgentCheck {

  static {
    vendor("IBM");
  }
}
