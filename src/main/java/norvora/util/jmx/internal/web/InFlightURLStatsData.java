package norvora.util.jmx.internal.web;

import norvora.util.jmx.internal.InFlightData;

/**
 * Stores additional information related to in-flight URL invocation statistics.
 * Note that this is in UML a association class.
 */
public class InFlightURLStatsData extends InFlightData {

  /** The string representation of the remote address. */
  private String remoteAddress;

  /** The remote port. */
  private int remotePort;

  /**
   * Default constructor.
   * 
   * @param username The username of the principal.
   * @param url The application local URL for the service.
   * @param remoteAddress The string representation of the remote address.
   * @param remotePort The remote port.
   */
  public InFlightURLStatsData(String username, String url,
    String remoteAddress, int remotePort) {
    // Username and URL go to the shared in-flight record. The remote address and port are the
    // web-specific extras kept by this class.
    super(username, url);
    this.remoteAddress = remoteAddress;
    this.remotePort = remotePort;
  }

  /**
   * Retrieves the remote address.
   * 
   * @return The string representation of the remote address.
   */
  public String getRemoteAddress() {
    return remoteAddress;
  }

  /**
   * Retrieves the remote port.
   * 
   * @return The remote port.
   */
  public int getRemotePort() {
    return remotePort;
  }

}
