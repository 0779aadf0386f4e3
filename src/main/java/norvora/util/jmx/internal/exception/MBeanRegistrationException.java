package norvora.util.jmx.internal.exception;

/**
 * Failed to register an MBean.
 */
public class MBeanRegistrationException extends Exception {

  private static final long serialVersionUID = 8259467728580400375L;

  /**
   * Create exception.
   * 
   * @param e
   *          Original exception.
   */
  public MBeanRegistrationException(Exception e) {

    // The given exception becomes the cause, so its stack trace is kept.
    super(e);
  }
}
