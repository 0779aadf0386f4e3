package norvora.util.cache.exception;

/**
 * This exception is thrown when a cache group cannot be created with the
 * specified name because an existing cache group is already registered with the
 * specified name.
 */
public class CacheGroupNameAlreadyExists extends RuntimeException {

  /**
   * Generated version identifier.
   */
  private static final long serialVersionUID = -8251966381958327399L;

  /**
   * Default constructor for the exception.
   * 
   * @param groupName
   *          The name of the cache group attempted to be created.
   */
  public CacheGroupNameAlreadyExists(String groupName) {

    // A null name still builds a message, shown as the text "null"; the message is the only place
    // the conflicting name is kept.
    super("Cache group with name " + groupName + " already exists.");
  }
}
