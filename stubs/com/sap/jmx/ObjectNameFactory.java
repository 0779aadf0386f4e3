/*
 * Plain stand-in for the SAP NetWeaver host program, which is not rebuilt:
 * it lets NorvoraJMXAgentSAP run outside that server.
 */
package com.sap.jmx;

import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Builds the object names of server resources.
 */
public final class ObjectNameFactory {

  /**
   * Disallow instantiation.
   */
  private ObjectNameFactory() {

  }

  /**
   * Builds the name of an application resource on one node, from the values
   * given.
   *
   * @param name The resource name.
   * @param node The node.
   * @param application The application.
   * @param cluster The cluster.
   * @return The object name.
   * @throws MalformedObjectNameException A value can't stand in a name.
   */
  public static ObjectName getNameForApplicationResourcePerNode(String name,
    String node, String application, String cluster)
    throws MalformedObjectNameException {

    Hashtable<String, String> keys = new Hashtable<String, String>();
    keys.put("j2eeType", "SAP_ApplicationResourcePerNode");
    keys.put("name", name);
    keys.put("node", node);
    keys.put("application", application);
    keys.put("cluster", cluster);
    return new ObjectName("com.sap.default", keys);
  }
}
