/*
 * Runs the IBM agent check with z/OS detection confirmed. The static block fakes the OS name and
 * architecture, requires RuntimeEnvironment to see z/OS, and then restores the real values.
 */
package norvora.util.jmx.internal;

import norvora.util.runtime.RuntimeEnvironment;

/**
 * The JMX agent of vendor IBM on z/OS.
 */
class WebSphereZOSAgentTest extends AgentCheck {

  static {
    vendor("IBM");
    String name = System.getProperty("os.name");
    String arch = System.getProperty("os.arch");
    System.setProperty("os.name", "z/OS");
    System.setProperty("os.arch", "s390");
    if (!RuntimeEnvironment.runningOnZOS()) {
      throw new IllegalStateException("z/OS was not seen");
    }
    System.setProperty("os.name", name);
    System.setProperty("os.arch", arch);
  }
}
