/*
 * Plain stand-in for the WebSphere host program, which is not rebuilt: it
 * lets the WebSphere JMX agents run outside that server.
 */
package com.ibm.websphere.management;

import com.ibm.websphere.management.exception.AdminException;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Activates MBeans in the server's MBean server, here the platform one.
 */
public class MBeanFactory {

  /**
   * @return The server's MBean server.
   */
  public MBeanServer getMBeanServer() {

    return ManagementFactory.getPlatformMBeanServer();
  }

  /**
   * Registers the collaborator's bean as <code>WebSphere:type=type,name=id</code>.
   *
   * @param type The MBean type.
   * @param collaborator Relays the bean.
   * @param id The MBean identifier.
   * @param descriptor The MBean descriptor file, not read here.
   * @return The name registered.
   * @throws AdminException The registration failed.
   */
  public ObjectName activateMBean(String type, RuntimeCollaborator collaborator,
    String id, String descriptor) throws AdminException {

    try {
      ObjectName name = new ObjectName("WebSphere:type=" + type + ",name=" + id);
      return getMBeanServer().registerMBean(collaborator.getBean(), name)
        .getObjectName();
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Unregisters an MBean activated before.
   *
   * @param name Its name.
   * @throws AdminException The call failed.
   */
  public void deactivateMBean(ObjectName name) throws AdminException {

    try {
      getMBeanServer().unregisterMBean(name);
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }
}
