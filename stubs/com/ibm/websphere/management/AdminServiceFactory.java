/*
 * Plain stand-in for the WebSphere host program, which is not rebuilt: it
 * lets the WebSphere JMX agents run outside that server.
 */
package com.ibm.websphere.management;

/**
 * Gives the server's administration services.
 */
public final class AdminServiceFactory {

  /** The one MBean factory. */
  private static final MBeanFactory stMBeanFactory = new MBeanFactory();

  /**
   * Disallow instantiation.
   */
  private AdminServiceFactory() {

  }

  /**
   * @return The MBean factory.
   */
  public static MBeanFactory getMBeanFactory() {

    return stMBeanFactory;
  }
}
