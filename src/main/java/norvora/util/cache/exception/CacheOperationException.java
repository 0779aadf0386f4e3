package norvora.util.cache.exception;

/**
 * This exception signals that an error occurred while trying to operate ( add,
 * modify, evict etc..) on a cache entry for the specified entry key.
 */
public class CacheOperationException extends RuntimeException {

  /**
   * Default constructor for the exception.
   * 
   * @param key
   *          The key of the cache entry affected by the error.
   * @param cause
   *          The exception that caused this exception (if any).
   */
  public CacheOperationException(Object key, Exception cause) {

    // The key is rendered through string concatenation, so its toString() appears in the message;
    // cause may be null.
    super("Error occurred while trying to operate on key: " + key, cause);
  }

  /**
   * 
   * Default constructor for the exception.
   * 
   * @param cause
   *          The exception that caused this exception.
   */
  public CacheOperationException(Exception cause) {

    // With no message given, Throwable takes its message from cause.toString(), or has none if
    // cause is null.
    super(cause);
  }
}
