package norvora.util.trace;

/**
 * Class that will generate a name for tracing code that is not unique to the FQN
 * of the class that the point declaration is in.
 *
 */
public interface InvocationDifferentiator {

  /**
   * Determine if the implementor understands what the target of this invocation
   * is and should be considering in an advice method.
   *
   * @param invocationTarget
   *                         the target to be advised
   * @param parameters
   *                         the parameters passed to the invocationTarget
   * @return the differentiator or null if the invocation should not be advised
   *     to
   */
  String createDifferentiator(String invocationTarget, Object... parameters);
}
