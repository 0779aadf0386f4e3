/*
 * Plain stand-in for the WebSphere host program, which is not rebuilt: it
 * lets the WebSphere JMX agents run outside that server.
 */
package com.ibm.websphere.management;

/**
 * Relays a user MBean to the server.
 */
public class UserMBeanCollaborator extends RuntimeCollaborator {

  /**
   * @param bean The user MBean.
   */
  public UserMBeanCollaborator(Object bean) {

    super(bean);
  }
}
