package norvora.util.cache.exception;

/**
 * This exception signifies that the specified cache group name is not
 * recognised/valid.
 */
public class InvalidCacheGroupName extends RuntimeException {

  /**
   * Generated version identifier.
   */
  private static final long serialVersionUID = -8441966381958327399L;

  /**
   * Default constructor for the exception.
   * 
   * @param cgName
   *          The name of the cache group.
   */
  public InvalidCacheGroupName(String cgName) {

    // A null name still builds a message, shown as the text "null".
    super("Invalid cache group name: " + cgName + ".");
  }
}
