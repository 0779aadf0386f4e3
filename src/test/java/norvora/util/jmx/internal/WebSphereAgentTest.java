package norvora.util.jmx.internal;

/**
 * Job 8 on vendor IBM.
 */
class WebSphereAgentTest extends AgentCheck {

  static {
    vendor("IBM");
  }
}
