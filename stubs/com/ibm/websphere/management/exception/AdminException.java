/*
 * Plain stand-in for the WebSphere host program, which is not rebuilt: it
 * lets the WebSphere JMX agents run outside that server.
 */
package com.ibm.websphere.management.exception;

/**
 * An administration call failed.
 */
public class AdminException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param cause The cause.
   */
  public AdminException(Throwable cause) {

    super(cause);
  }
}
