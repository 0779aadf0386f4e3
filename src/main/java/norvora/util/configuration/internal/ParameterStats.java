package norvora.util.configuration.internal;

/**
 * Holds access statistics for a NorvoraParameter.
 */
public class ParameterStats {

  /**
   * All fields are set once in the constructor and have no setters, so an instance is a fixed
   * snapshot that later parameter reads do not change.
   */
  private String name;

  private String value;

  private String type;

  private long accessCount;

  /**
   * Creates the statistics of a parameter.
   *
   * @param name the parameter name
   * @param value the parameter value
   * @param type the parameter type
   * @param accessCount the number of times the parameter was read
   */
  public ParameterStats(String name, String value, String type, long accessCount) {
    super();
    this.name = name;
    this.value = value;
    this.type = type;
    this.accessCount = accessCount;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the value
   */
  public String getValue() {
    return value;
  }

  /**
   * @return the parameter type (int, String, etc. )
   */
  public String getType() {
    return type;
  }

  /**
   * @return the accessCount
   */
  public long getAccessCount() {
    return accessCount;
  }
}
