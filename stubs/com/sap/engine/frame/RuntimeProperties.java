/*
 * Plain stand-in for the SAP NetWeaver host program, which is not rebuilt:
 * it lets NorvoraJMXAgentSAP run outside that server.
 */
package com.sap.engine.frame;

import java.lang.management.ManagementFactory;

/**
 * The runtime properties of the server node. This stand-in runs as a single
 * node and answers every property with the name of this JVM.
 */
public final class RuntimeProperties {

  /**
   * Disallow instantiation.
   */
  private RuntimeProperties() {

  }

  /**
   * @param property The property number.
   * @return The property value.
   */
  public static String get(int property) {

    return ManagementFactory.getRuntimeMXBean().getName();
  }
}
