/*
 * Plain stand-in for the WebSphere host program, which is not rebuilt: it
 * lets the WebSphere JMX agents run outside that server.
 */
package com.ibm.websphere.management;

/**
 * Relays an MBean to the server.
 */
public class RuntimeCollaborator {

  /** The bean relayed. */
  private final Object bean;

  /**
   * @param bean The bean relayed.
   */
  protected RuntimeCollaborator(Object bean) {

    this.bean = bean;
  }

  /**
   * @return The bean relayed.
   */
  Object getBean() {

    return bean;
  }
}
